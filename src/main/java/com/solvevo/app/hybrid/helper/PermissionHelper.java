package com.solvevo.app.hybrid.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * APP 권한에 대해 해당 class 로 구현
 * <p>
 * 동기화를 추가 
 */
public class PermissionHelper {
    /**
     * volatile so that double-checked locking never hands out a partly constructed instance.
     */
    private static volatile PermissionHelper instance = null;
    private final Map<Integer, PermissionResultCallback> callbackMap = new HashMap<>();
    private int nextRequestCode = 1000;

    private PermissionHelper() {
        // Blocks a second construction once the single instance exists.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static PermissionHelper getInstance() {
        if (instance == null) {
            synchronized (PermissionHelper.class) {
                if (instance == null) {
                    instance = new PermissionHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 개별 권한 요청 처리
     *
     * @param activity 현재 액티비티
     * @param permission 요청할 권한 (ex. Manifest.permission.READ_CONTACTS)
     * @param callback 권한 결과 콜백
     */
    public void requestPermission(Activity activity, String permission, PermissionResultCallback callback) {
        requestPermissions(activity, new String[]{permission}, callback);
    }
    public void requestRequiredPermissions(Activity activity, PermissionResultCallback callback) {
        String[] requiredPermissions = {
        	android.Manifest.permission.READ_CONTACTS  // 연락처 읽기
        	,android.Manifest.permission.READ_PHONE_STATE  // 전화 상태 읽기
        	,android.Manifest.permission.READ_CALL_LOG   // 전화 기록 읽기
        	,android.Manifest.permission.CALL_PHONE     // 전화 걸기

        };

        requestPermissions(activity, requiredPermissions, callback);
    }
    /**
     * 다중 권한 요청 처리
     *
     * @param activity 현재 액티비티
     * @param permissions 요청할 권한 배열
     * @param callback 권한 결과 콜백
     */
    public void requestPermissions(Activity activity, String[] permissions, PermissionResultCallback callback) {
        List<String> permissionsToRequest = new ArrayList<>();
        boolean allPermissionsGranted = true;

        // 이미 권한이 있는지 확인
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
                allPermissionsGranted = false;
            }
        }

        // 모든 권한이 이미 허가되어 있는 경우
        if (allPermissionsGranted) {
            if (callback != null) {
                callback.onPermissionGranted();
            }
            return;
        }

        // 요청한 권한이 있는 경우 권한 요청
        if (!permissionsToRequest.isEmpty()) {
            int requestCode = getNextRequestCode();
            // The callback is stored under a fresh code and removed only when the matching result
            // arrives.
            callbackMap.put(requestCode, callback);
            ActivityCompat.requestPermissions(
                    activity,
                    permissionsToRequest.toArray(new String[0]),
                    requestCode
            );
        }
    }

    /**
     * Activity나 Fragment의 onRequestPermissionsResult에서 호출해야 하는 메서드
     *
     * @param activity 현재 액티비티
     * @param requestCode 요청 코드
     * @param permissions 요청한 권한 배열
     * @param grantResults 권한 허용 결과 배열
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionResultCallback callback = callbackMap.get(requestCode);
        // Results whose code was not issued here, or already handled, are ignored.
        if (callback == null) return;

        List<String> grantedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();
        List<String> permanentlyDeniedPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            // A missing entry in grantResults, as when the request is cancelled, counts as denied.
            if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission);
            } else {
                deniedPermissions.add(permission);

                // 영구 거부 여부 확인
                if (activity != null &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    permanentlyDeniedPermissions.add(permission);
                }
            }
        }

        if (!deniedPermissions.isEmpty()) {
            // Permanent denial takes priority, and then only the permanently denied list is
            // passed, not all denied ones.
            if (!permanentlyDeniedPermissions.isEmpty()) {
                callback.onPermissionDeniedPermanently(permanentlyDeniedPermissions);
            } else {
                callback.onPermissionDenied(deniedPermissions);
            }
        } else if (!grantedPermissions.isEmpty() && deniedPermissions.isEmpty()) {
            callback.onPermissionGranted();
        }

        // An empty permissions array calls no callback but still clears the entry.
        callbackMap.remove(requestCode);
    }

    /**
     * 특정 권한이 허가되었는지 확인
     *
     * @param context 컨텍스트
     * @param permission 확인할 권한
     * @return 권한 허가 여부
     */
    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 모든 필요한 권한이 허가되었는지 확인
     *
     * @param context 컨텍스트
     * @param permissions 확인할 권한 배열
     * @return 모든 권한 허가 여부
     */
    public boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // 요청 코드 생성
    private synchronized int getNextRequestCode() {
        // synchronized so concurrent requests get distinct codes, counting up from 1000.
        return nextRequestCode++;
    }

    /**
     * 권한 요청 결과를 처리하기 위한 콜백 인터페이스
     */
    public interface PermissionResultCallback {
        void onPermissionGranted();
        void onPermissionDenied(List<String> deniedPermissions);
        void onPermissionDeniedPermanently(List<String> permanentlyDeniedPermissions);
    }
}
