package com.solvevo.app.cordova;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.solvevo.app.hybrid.GUpdate;
import com.solvevo.app.hybrid.helper.GnTelServiceHelper;
import com.solvevo.app.hybrid.util.GLog;
import com.solvevo.app.hybrid.util.PrefUtils;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;

/*
 * app의 main entry point가 되는 activity, cordova framework인 CordovaActivity를 상속
 * */
public class MainActivity extends CordovaActivity {
    /* activity instance */
    public static MainActivity instance;

    private GnTelServiceHelper mGnTelServiceHelper;
    private CordovaPlugin plugin;
    // 어플 시작시 최초 1회 업데이트 체크 여부
    boolean isFirstUpdateCheck = false;

    private String[] requiredPermissions = {
            Manifest.permission.WAKE_LOCK
            ,Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            ,Manifest.permission.READ_CONTACTS  // 연락처 권한
            ,Manifest.permission.POST_NOTIFICATIONS // 알림 권한
            ,Manifest.permission.READ_PHONE_NUMBERS // 전화 번호 권한
            ,Manifest.permission.READ_PHONE_STATE   // 전화 정보 조회 권한
            ,Manifest.permission.READ_CALL_LOG // 통화기록 권한
            ,Manifest.permission.CALL_PHONE // 전화걸기 권한
            ,Manifest.permission.ACCESS_NETWORK_STATE
            ,Manifest.permission.INTERNET
            ,Manifest.permission.BIND_SCREENING_SERVICE // 스팸처리 또는 통화 스크린 권한
            ,Manifest.permission.FOREGROUND_SERVICE
            ,Manifest.permission.SYSTEM_ALERT_WINDOW        // 팝업 권한
            ,Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    /**
     * 어플리케이션 사작시, 클라이언트 업그레이드 정책에 따라, 업그레이드 필요 시, 업그레이드 후 Static Web 리로딩.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static reference to the most recently created activity. It is never cleared here.
        instance = this;

        //화면 캡처 방지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        checkPermission();
        // 초기화 작업
        initMain();

        PrefUtils.getInstance().setPref("call.myNumber", "021234567");
    }

    private void checkPermission(){
        GnTelServiceHelper helper = new GnTelServiceHelper(MainActivity.this);

        // Permission setup runs only when the stored flag is exactly "Y".
        if(PrefUtils.getInstance().getPermissionCheckYN().equals("Y")) {
            helper.initPermission();
        }
    }

    /**
     * app초기화 작업 (url-scheme 확인, cordova webview 실행, 업데이트 등)
     */
    private void initMain(){
        /* activity가 호출된 intent 내용 체크 -> url-scheme 내용 확인 */
        checkScheme(getIntent(), false);

        /* 백그라운드 시작 요청 시 task를 뒤로 보냄 */
        Bundle extras = getIntent().getExtras();
        // The task goes to the background, but the steps below still run and load the page.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // app 내에서 사용하는 preference 값 초기화
        initData();
        /* 최초 실행 시 cordova webview에 launchUrl 로드 */
        loadUrl(launchUrl);

        /* 모듈 업데이트 및 index.html 리로드 작업 */
        runUpdate();
    }

    /* activity가 호출된 intent 내용 체크 -> url-scheme 내용 확인(static web에서 송신한 값을 가져옴(ex: 전화번호 등록시 url-scheme파라미터로 전화번호값 송신) */
    private void checkScheme(Intent  intent, boolean isMainLoading){
        // The stored scheme data is cleared first, so a number from an earlier intent is not
        // reused when the new intent has none.
        PrefUtils.getInstance().setSchemeData("");

        Uri uri = intent.getData();
        if(uri != null){
            GLog.i(uri.toString());
            String tellNum = uri.getQueryParameter("number");
            if(!TextUtils.isEmpty(tellNum)) {
                GLog.i("scheme parse tellNum : "+tellNum);
                PrefUtils.getInstance().setSchemeData(tellNum);

                /* static web이 이미 로딩된 상태라면 javascript callback 콜 */
                if(appView != null && isMainLoading) {
                    appView.loadUrl("javascript:setSchemeData('');");
                }
            }
        }
    }

    /* 기존 실행중인 activity가 있을시, 메소드 호출 -> checkScheme호출 */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() still returns the launch intent. The new
        // intent's data reaches only checkScheme.
        super.onNewIntent(intent);
        checkScheme(intent, true);
    }

    /**
     * updateOnlyFirst runs before super.onResume. It does nothing until the startup update has
     * reported back, so the first resume during launch does not start a second check.
     */
    @Override
    protected void onResume() {
        /* 최초 업데이트 체크 이후 resume 시 contents 업데이트 재확인 */
        updateOnlyFirst();

        super.onResume();
    }

    /**
     * 보이는 ARS 팝업
     */
    private void showVisibleARSPopup(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setCancelable(false)
                .setTitle("\ubcf4\uc774\ub294 ARS \uc571 \uc124\uce58")
                .setMessage("\uc571 \ud65c\uc6a9\uc744 \uc704\ud55c\n\ubcf4\uc774\ub294 ARS\ub97c \uc124\uce58\ud558\uc138\uc694.")
                .setPositiveButton("\uc124\uce58"
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.callgate.ars"));
                                startActivity(i);
                            }
                        })
                .setNeutralButton("\ub2e4\uc74c\uc5d0"
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        })
                .setNegativeButton("\ub2e4\uc74c\uc5d0(\ubb3b\uc9c0\uc54a\uae30)"
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Stores "true" under callgate_ignore so the choice outlives this
                                // dialog.
                                GUpdate.setPreferencesString(MainActivity.this, "callgate_ignore", "true");
                            }
                        })
                .show();
    }

    /* cordova app 구동시 app내에서 사용하는 preference 변수 초기화 */
    private void initData() {
        try {
            // These flags are reset to their defaults on every launch.
            SharedPreferences _Prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
            SharedPreferences.Editor _PrefEd = _Prefs.edit();
            _PrefEd.putString("FCM_remoteMessage", "N");
            _PrefEd.putString("FCM_removePopup", "N");
            _PrefEd.putString("EXTRA_STATE_OFFHOOK", "N");
            _PrefEd.putString("EXTRA_STATE_RINGING", "N");
            _PrefEd.putString("NameCard_Style", "1");
            _PrefEd.putString("strNameCard", "Y");
            _PrefEd.putString("strBanner", "Y");
            _PrefEd.apply();

            // JSON_IS_MAKED is "Y" only when output.json exists. It is written with commit, which
            // blocks until saved.
            if(GnTelServiceHelper.isUserMapFileExists(this.getApplicationContext(), "output.json"))
            {
                _PrefEd.putString("JSON_IS_MAKED", "Y");
                _PrefEd.commit();
            }else{
                _PrefEd.putString("JSON_IS_MAKED", "N");
                _PrefEd.commit();
            }
        }catch (Exception e){
            GLog.e(e.getMessage());
        }
    }

    /**
     * webview에서 JS를 실행하고 실행 결과를 로그로 남기는 메소드
     */
    public void executeJavaScript( final String _strData )
    {
        Log.i("BROADCAST_ACTION_CALL_JAVASCRIPT", "executeJavaScript : "+ _strData);
        if (appView != null) {
            // Posting to the WebView keeps evaluateJavascript on the UI thread, so callers may
            // come from any thread. If appView is null the script is dropped without a log.
            appView.getEngine().getView().post(() -> {
                ((WebView)appView.getEngine().getView()).evaluateJavascript(_strData, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.i("BROADCAST_ACTION_CALL_JAVASCRIPT", "onReceive : "+ s);
                    }
                });
            });
        }

    }
    /**
     * 어플리케이션 시작 직후(10ms), 클라이언트 업데이트 요청.
     */
    private void runUpdate() {
        Handler handler = new Handler();
        // The Handler is created on the main thread in onCreate, so this runs on the main thread
        // about 10 ms later, after onCreate has returned.
        handler.postDelayed(() -> {
            // callgate
            checkVisibleARS();

            // With an empty CONTENTS_UPDATE_URL no check runs, loadUpdateUrl is never called, and
            // isFirstUpdateCheck stays false for the life of the activity.
            if( !TextUtils.isEmpty(BuildConfig.CONTENTS_UPDATE_URL) ) {
                GUpdate gUpdate = new GUpdate();
                // Both outcomes reload index.html from the files directory, so the launchUrl page
                // is replaced whether or not anything was updated.
                gUpdate.update(MainActivity.this, true, new GUpdate.OnUpdateListener() {
                    @Override
                    public void onUpdate() {
                        loadUpdateUrl();
                    }

                    @Override
                    public void onNext() {
                        loadUpdateUrl();
                    }
                });
            }
        }, 10);
    }

    private void checkVisibleARS() {
        try {
            getPackageManager().getPackageInfo("com.callgate.ars", 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (!GUpdate.getPreferencesString(MainActivity.this, "callgate_ignore").equals("true")) showVisibleARSPopup();
        }
    }

    private void loadUpdateUrl() {
        try
        {
            loadIndexHtml();
        }
        catch ( Exception e )
        {
            Log.w(TAG, "Exception OCCURRED", e);
        }
        // The flag is set even when loading index.html throws, so later resumes still re-check
        // contents after a failed reload.
        isFirstUpdateCheck = true;
    }

    private void loadIndexHtml(){
        loadUrl("file://" + getFilesDir().getAbsolutePath() + "/www/index.html");
    }

    private void updateOnlyFirst(){
        try{
            /* 최초 업데이트 체크가 끝난 뒤에만 처리 */
            if(isFirstUpdateCheck){
                GUpdate gUpdate = new GUpdate();
                // Unlike startup, onNext does nothing here, so the page reloads only when an
                // update was applied.
                gUpdate.update(MainActivity.this, false, new GUpdate.OnUpdateListener() {
                    @Override
                    public void onUpdate() {
                        loadIndexHtml();
                    }

                    @Override
                    public void onNext() {
                    }
                });
            }
        }catch (Exception e){
            GLog.e(e.getMessage());
        }
    }
}
