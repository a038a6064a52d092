/*
 * Keeps one process-wide SharedPreferences handle on a private preferences file and exposes string
 * getters and setters for fixed keys, plus a generic key/value pair. init(Context) must run before
 * getInstance(), which otherwise throws IllegalStateException. After that, every accessor works
 * through the same instance. Writes use apply(), which updates the in-memory values at once and
 * saves them to disk in the background.
 */
package com.solvevo.app.hybrid.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 유틸리티
 * 
 * - Application Context 기반 싱글톤 패턴
 * - SharedPreferences 인스턴스 재사용
 * - apply() 사용 (비동기 저장)
 */
public class PrefUtils {
    private static final String PREFERENCES_FILE_NAME = "gntel_app_prefs";
    private static final String KEY_SCHEME_DATA = "pref_scheme_data";
    private static final String KEY_PERMISSION_YN = "key_permission_yn";
    private static final String KEY_OUT_GOING_NUMBER = "key_out_going_number";
    private static final String KEY_PERMISSION_BATTERY="key_permission_battery";
    private static final String KEY_PERMISSION_ACCESSIBILITY="key_permission_accessibility";

    /**
     * Assigned only by init; getInstance reads it without locking.
     */
    private static PrefUtils instance;
    private final SharedPreferences sharedPreferences;

    private PrefUtils(final Context context) {
        // Application context 사용으로 메모리 누수 방지
        this.sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 싱글톤 인스턴스 반환
     * 주의: init(Context)를 먼저 호출해야 함
     */
    public static PrefUtils getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "AppPreferences가 초기화되지 않았습니다. Application 클래스에서 init(Context)을 먼저 호출해주세요.");
        }
        return instance;
    }

    /**
     * 애플리케이션 시작 시 한 번만 호출
     * @param context Application context
     */
    public static synchronized  void init(final Context context) {
        // Repeated init calls keep the first instance, so a later Context has no effect;
        // synchronized stops two threads from each creating one.
        if (instance == null) {
            instance = new PrefUtils(context);
        }
    }

    // ========== scheme 관련 ==========

    public String getSchemeData() {
        // An unset key returns "", so callers can't tell never-set from stored empty.
        return sharedPreferences.getString(KEY_SCHEME_DATA, "");
    }

    public void setSchemeData(final String schemeData) {
        sharedPreferences.edit()
                .putString(KEY_SCHEME_DATA, schemeData)
                .apply();
    }

    // ========== 권한 체크 관련 ==========

    public String getPermissionCheckYN() {
        // Defaults to "N", while the battery and accessibility flags below default to "Y".
        return sharedPreferences.getString(KEY_PERMISSION_YN, "N");
    }

    public void setPermissionCheckYN(final String permissionYN) {
        sharedPreferences.edit()
                .putString(KEY_PERMISSION_YN, permissionYN)
                .apply();
    }

    // ========== 발신번호 관련 ========
    public String getOutgoingNumber() {
        return sharedPreferences.getString(KEY_OUT_GOING_NUMBER, "");
    }

    public void setOutgoingNumber(final String phoneNumber) {
        sharedPreferences.edit()
                .putString(KEY_OUT_GOING_NUMBER, phoneNumber)
                .apply();
    }

    // ========== 배터리 세팅 관련 ========
    public String getPermissionBatteryYN() {
        return sharedPreferences.getString(KEY_PERMISSION_BATTERY, "Y");
    }

    public void setPermissionBatteryYN(final String permissionYN) {
        sharedPreferences.edit()
                .putString(KEY_PERMISSION_BATTERY, permissionYN)
                .apply();
    }

    // ========== 손쉬운 사용 권한 관련 =========
    public String getKeyPermissionAccessibilityYN() {
        return sharedPreferences.getString(KEY_PERMISSION_ACCESSIBILITY, "Y");
    }

    public void setKeyPermissionAccessibilityYN(final String permissionYN) {
        sharedPreferences.edit()
                .putString(KEY_PERMISSION_ACCESSIBILITY, permissionYN)
                .apply();
    }

    /**
     * 일반적인 문자열 preference 설정
     */
    public void setPref(final String key, final String value) {
        // Raw keys share the same file, so passing a key such as "pref_scheme_data" overwrites the
        // value behind setSchemeData.
        sharedPreferences.edit()
                .putString(key, value)
                .apply();
    }

    /**
     * 일반적인 문자열 preference 가져오기 (기본값: "")
     */
    public String getStringPref(final String key) {
        // If the key holds a non-string value, SharedPreferences.getString throws
        // ClassCastException.
        return sharedPreferences.getString(key, "");
    }

}
