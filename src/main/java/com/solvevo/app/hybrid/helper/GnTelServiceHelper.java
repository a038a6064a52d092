package com.solvevo.app.hybrid.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvevo.app.cordova.BuildConfig;
import com.solvevo.app.hybrid.service.AppChangeAccessibilityService;
import com.solvevo.app.hybrid.util.GLog;
import com.solvevo.app.hybrid.util.PrefUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;

/**
 * GnTelServiceHelper 권한, 데이터 초기화 등의 기능을 담당합니다.
 *
 */
public class GnTelServiceHelper {

	private String[] requiredPermissions = {
			android.Manifest.permission.WAKE_LOCK,
			android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.READ_PHONE_NUMBERS,
			android.Manifest.permission.READ_PHONE_STATE,
			android.Manifest.permission.READ_CALL_LOG,
			android.Manifest.permission.CALL_PHONE,
			android.Manifest.permission.ACCESS_NETWORK_STATE,
			android.Manifest.permission.INTERNET,
			android.Manifest.permission.BIND_SCREENING_SERVICE,
			android.Manifest.permission.FOREGROUND_SERVICE,
			android.Manifest.permission.SYSTEM_ALERT_WINDOW,
			android.Manifest.permission.RECEIVE_BOOT_COMPLETED

	};
	protected CordovaWebView appView;

	private Activity mActivity;

	public GnTelServiceHelper(Activity mActivity) {
		this.mActivity = mActivity;
	}

	/**
	 * 사용자 맵 파일 존재 여부
	 * 
	 * @param context
	 * @param name 파일 이름
	 * @return 파일 존재 여부
	 */
	public static boolean isUserMapFileExists(Context context, String name) {

		try {
			// The path is getFilesDir() plus "/files/" plus name, so "output.json" is looked up in
			// a "files" subfolder inside the app files directory.
			File file = new File(context.getFilesDir().getCanonicalPath() + "/files/" + name);
			return file.exists();
		} catch (IOException io) {
			GLog.e(io.getMessage());

		}

		// Also reached when the canonical path cannot be resolved, so an IO error reads as "file
		// missing".
		return false;
	}

	/**
	 * Deletes every entry in the parent of the cache directory, the cache directory itself
	 * included, so all app-private data under that parent is removed.
	 */
	public static void clearAppData(Context context) {
		File cache = context.getCacheDir();
		// 상위 폴더로 접근
		File appDir = new File(cache.getParent());

		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				File f = new File(appDir, s);
				deleteDir(f);
			}
		}
	}

	/**
	 * 서브 폴더 리스트 반환 및 파일 삭제 메서드
	 * 
	 * @param dir
	 * @return 삭제 성공 여부
	 */
	public static boolean deleteDir(File dir) {
		// 폴더 내부의 파일을 배열로 가져오기
		if (dir != null && dir.isDirectory()) {
			// A plain file skips this block and is deleted directly; a directory is emptied
			// depth-first before it is deleted.
			String[] children = dir.list();

			// 파일 이터레이션하면서 파일 삭제
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					// Stops at the first failed deletion, so later siblings are left in place and
					// the parent is not deleted.
					return false;
				}
			}
		}
		// 폴더내부의 파일을 모두 삭제 했으면 부모폴더 (또는 파일) 삭제
		return dir.delete();
	}

	/**
	 * Resets the "UserInfo" call, popup and name card flags to their defaults.
	 */
	private void initData() {
		try {
			SharedPreferences pref = mActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE); // 호출시 0 || MODE_PRIVATE 사용
			SharedPreferences.Editor editor = pref.edit(); // 에디터 호출
			editor.putString("FCM_remoteMessage","N");
			editor.putString("FCM_removePopup", "N");
			editor.putString("EXTRA_STATE_OFFHOOK", "N");
			editor.putString("EXTRA_STATE_RINGING", "N");
			editor.putString("NameCard_Style", "1");
			editor.putString("strNameCard", "Y");
			editor.putString("strBanner", "Y");

			// Defaults are committed first; JSON_IS_MAKED is written afterwards in a separate
			// commit.
			editor.commit();

			// JSON_IS_MAKED mirrors whether output.json exists at the moment this runs.
			if (isUserMapFileExists(mActivity, "output.json")) {
				editor.putString("JSON_IS_MAKED", "Y");
				editor.commit();
			} else {
				editor.putString("JSON_IS_MAKED", "N");
				editor.commit();

			}
		} catch (Exception e) {
			GLog.e(e.getMessage());
		}
	}

	/**
	 * Accessibility 서비스 설정 확인
	 *
	 *
	 */
	public boolean isAccessibilityServiceEnabled(Context context, Class serviceClass) {

		// Entries in the setting look like "package/fully.qualified.ClassName", joined by ':', and
		// are compared ignoring case.
		String service = context.getPackageName() + "/" + serviceClass.getName();
		String enabledServices = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
		);

		// The setting may be unset, in which case no service counts as enabled.
		if (enabledServices == null) {
			return false;
		}
		for (String enabledService : enabledServices.split(":")) {
			if (enabledService.equalsIgnoreCase(service)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * <strong>PermissionS#initPermission </strong>
	 * <p>
	 * 다른 app 위에 그리기, 필수 권한, 배터리 최적화 예외 등을 확인하고 요청하는 메소드
	 * <p>
	 */
	public void initPermission() {

		// Order: overlay settings first, then runtime permissions, then the battery optimization
		// exemption.
		checkOverlayPermission();
		/**
		 * 접근성 서비스 우선 설정, 접근성 서비스가 시스템 적으로 필요하지 않음
		 * 추후 APP 정책에 따라 변경
		 */
		if (BuildConfig.FLAVOR.equals("withaccessibility")) {
			if (!isAccessibilityServiceEnabled(mActivity, AppChangeAccessibilityService.class)) {
				showAccessibilityPopup();
			}else {
				GLog.d("ACCESSIBILITY", "접근성 권한이 이미 설정되어 있음");
			}
		}

		requestRequiredPermissions();
		ignoreBatteryOptimizations();

		// Set as soon as the requests are launched, not when the user grants them.
		PrefUtils.getInstance().setPermissionCheckYN("Y");
	}

	/**
	 * <strong>PermissionS#checkOverlayPermission </strong>
	 * <p>
	 * 사용자에게 다른 app 위에 그리기 관련 권한을 설정 Activity 오픈하고 설정할 수있게 하는 메소드
	 * <p>
	 */
	private void checkOverlayPermission() {
        // Draw over other apps 설정 체크
		if (!Settings.canDrawOverlays(mActivity)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + mActivity.getPackageName()));
			mActivity.startActivityForResult(intent, 1, null);
		}
	}

	/**
	 * <strong>접근성 설정 유도화면 동작 &nbsp;</strong>
	 * <p>
	 * 
	 */
	private void showAccessibilityPopup() {

		// Shown only while the flag is "Y"; cancelling sets it to "N", so the user is asked only
		// once.
		if (PrefUtils.getInstance().getKeyPermissionAccessibilityYN().equals("Y")) {
			new AlertDialog.Builder(mActivity)
			.setTitle("접근성 권한 필요")
			.setMessage("전화 중 명함 표시를 위해 접근성 권한이 필요합니다. 설정 화면으로 이동하시겠습니까?")
			.setPositiveButton("확인", (dialog, which) -> {
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Activity 간 전환을 위해 새로운 Task 필요
				mActivity.startActivity(intent);
			  })
			  .setNegativeButton("취소",
			(dialog, which) -> { // 다음에 물어보지 않고 1회만 동작 하는 로직
				PrefUtils.getInstance().setKeyPermissionAccessibilityYN("N");
			 })
			.show();
			
		}
	}
	
	private void showBatteryOptimizationPopup() {

		// Same one-time rule as the accessibility popup, using its own flag.
		if (PrefUtils.getInstance().getPermissionBatteryYN().equals("Y")) {
			new AlertDialog.Builder(mActivity)
			.setTitle("배터리 사용량 최적화")
			.setMessage("앱이 백그라운드에서도 원활하게 동작하기 위해서는 '배터리 사용량 최적화' 목록에서 이 앱을 제외해야 합니다.")
			.setPositiveButton("확인", (dialog, which) -> {
				Intent intent = new
						Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				mActivity.startActivity(intent);
			})
			.setNegativeButton("취소", (dialog, which) -> {
				PrefUtils.getInstance().setPermissionBatteryYN("N");
			})
			.show();
		}
	}

	/**
	 * 배터리 최적화 예외 처리
	 * 특정 목록 포함시 백그라운드에서 배터리 최적화로 인해 앱이 중단될 가능성이 있음
	 */
	private void ignoreBatteryOptimizations() {
		Intent intent = new Intent();
		String packageName = mActivity.getPackageName();
		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		if (!pm.isIgnoringBatteryOptimizations(packageName)) {
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + packageName));
			// When no activity handles the direct exemption request, fall back to explaining and
			// opening the general optimization list.
			if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
				showBatteryOptimizationPopup();
			} else {
				mActivity.startActivity(intent);
			}
		}
	}

	/**
	 * <strong>필수 권한 한번에 요청 </strong>
	 * <p>
	 * 앱 동작에 필요한 권한들을 한 번에 확인하고 필요한 경우 요청
	 */
	private void requestRequiredPermissions() {

		List<String> permissionsNeeded = new ArrayList<>();

		for (String permission : requiredPermissions) {
			if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsNeeded.add(permission);
			}
		}
		
		// READ_CALL_LOG 권한 확인을 따로 추가
		if ((ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)) {
			permissionsNeeded.add(android.Manifest.permission.READ_CALL_LOG);
		}
		
	    // 필요한 권한이 없는 경우에만 요청
	    if (!permissionsNeeded.isEmpty()) {
			// The result arrives in the activity's onRequestPermissionsResult with request code
			// 1023.
			ActivityCompat.requestPermissions(mActivity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1023);
	    }
	}

	public void executeJavaScript(String script) {
		Log.i("BROADCAST_ACTION_CALL_JAVASCRIPT","executeJavaScript : " + script);
		if (appView != null) {
			final WebView webView = ((WebView) appView.getEngine().getView());
			// evaluateJavascript must run on the WebView's UI thread; posting lets callers use any
			// thread.
			webView.post(() -> {
				webView.evaluateJavascript(script, (value)-> {
					Log.i("BROADCAST_ACTION_CALL_JAVASCRIPT","onReceive : " + value);
				});
			});
		}
	}
}
