/*
 * Exposes native Android operations to the Cordova web layer: execute matches each action string
 * from JavaScript to a branch that reads its JSONArray arguments, works on SharedPreferences,
 * files, intents or helper classes, and answers through the CallbackContext. pluginInitialize
 * publishes the plugin in the static instance and builds the service helper before Cordova routes
 * any action here. Some branches hand work to the Cordova thread pool or post it to the UI thread
 * and reply later; others reply at once or not at all. callJavaScriptFunction runs the reverse
 * path, evaluating script in the WebView and passing its result to a Java callback, and the static
 * helpers empty the cache directory recursively.
 */
package com.solvevo.app.hybrid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import com.solvevo.app.cordova.MainActivity;
import com.solvevo.app.hybrid.helper.GnTelServiceHelper;
import com.solvevo.app.hybrid.service.PersistentService;
import com.solvevo.app.hybrid.util.PrefUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GntelPlugin extends CordovaPlugin {

	/**
	 * Static handle to the live plugin, assigned in pluginInitialize; it stays null until Cordova
	 * initializes the plugin.
	 */
	public static GntelPlugin instance;
	/**
	 * Overwritten on every execute call, so it only ever refers to the callback of the most recent
	 * action.
	 */
	private CallbackContext callback;
	private PersistentService persistentService;
	GnTelServiceHelper gnTelServiceHelper;
	public GnTelServiceHelper getGnTelServiceHelper() {
		return gnTelServiceHelper;
	}

	public void setGnTelServiceHelper(GnTelServiceHelper gnTelServiceHelper) {
		this.gnTelServiceHelper = gnTelServiceHelper;
	}

	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();

		instance = this;

		// The helper is built with the hosting activity; the checkPermissions branch later posts
		// its initPermission to the UI thread.
		gnTelServiceHelper = new GnTelServiceHelper(cordova.getActivity());
	}
	/**
	 * Shared field reassigned by both setCallToNumber and putPreferences, each time to the
	 * "UserInfo" preferences file.
	 */
	SharedPreferences preferences;

	private final int REQUEST_READ_PHONE_STATE = 1000;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		callback = callbackContext;
		if(action.equals("initCallgate"))
        {
            args.getString(0);
            return true;
        }
        else if("checkRooting".equals(action)){
            // Replies 1 when checkRoot finds a su indicator and 0 otherwise.
            callbackContext.success(checkRoot()?1:0);
            return true;
        }
		else if("openExtUrl".equals(action)) {
			try {
				String packageName = args.getString(0);
				// The argument is parsed as a URI and opened with ACTION_VIEW; NEW_TASK lets the
				// target start in its own task.
				Intent launchIntent =new Intent(Intent.ACTION_VIEW,Uri.parse(packageName));
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.cordova.getActivity().startActivity(launchIntent);
				callbackContext.success("Launched: " + packageName);
			} catch (Exception e) {
				callbackContext.error("Failed to launch app: " + e.getMessage());
			}
			return true;
		}
		// 로그 출력
		else if(action.equals("setLogCapacity")) {
			try {
				String strCapacity = args.getString(0);
				// A missing argument or a non-numeric string throws before setCapacity runs, so
				// the capacity stays as it was and no reply is sent.
				GLogMng.instance.setCapacity(Integer.parseInt(strCapacity));
			}
			catch(Exception ex) {
			}
			return true;
		}
		else if(action.equals("pushGLog")) {
			try {
				String strType = args.getString(0);
				String strMsg = args.getString(1);
				Log.d("pushGLog", strMsg);
				GLogMng.instance.push(strType, strMsg);
			}
			catch(Exception ex) {
			}
			return true;
		}
		else if(action.equals("getGLog")) {
			try {
				callbackContext.success(GLogMng.instance.getText());
			}
			catch(Exception ex) {
				callbackContext.error("");
			}
			return true;
		}

		// 업데이트
		else if(action.equals("setUpdateContentsUrl")) {
			GUpdate.setPreferencesString(webView.getContext(), "contents_verctrl_url", args.getString(0));
			GUpdate.setPreferencesString(webView.getContext(), "contents_version", "");
			callbackContext.success("");
			return true;
		}
		else if(action.equals("getUpdateContentsUrl")) {
			callbackContext.success(GUpdate.getPreferencesString(webView.getContext(), "contents_verctrl_url"));
			return true;
		}
		else if(action.equals("getUpdateContentsVersion")) {
			callbackContext.success(GUpdate.getPreferencesString(webView.getContext(), "contents_version"));
			return true;
		}
		else if(action.equals("setAllowBeta")) {
			GUpdate.setPreferencesString(webView.getContext(), "contents_allow_beta", args.getString(0));
			callbackContext.success("");
			return true;
		}
		else if(action.equals("updateContents")) {
			GUpdate update = new GUpdate();
			MainActivity activity = (MainActivity)this.cordova.getActivity();
			// The listener reports the two update outcomes to JavaScript as success for onUpdate
			// and error for onNext.
			update.update(activity, true, new GUpdate.OnUpdateListener() {
				@Override
				public void onUpdate() {
					callbackContext.success("");
				}
				@Override
				public void onNext() {
					callbackContext.error("");
				}
			});
			return true;
		}
		else if(action.equals("loadLocalFile")) {
			// WebView calls must run on the UI thread, so the cache clear is posted there while
			// loadUrl below is called directly; the two can therefore run in either order.
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.clearCache();
				}
			});

			MainActivity activity = (MainActivity)this.cordova.getActivity();
			activity.loadUrl("file://" + this.webView.getContext().getFilesDir().getAbsolutePath() + "/www/index.html");
			return true;
		}

		else if(action.equals("setCallToNumber")) {
			preferences = this.cordova.getActivity().getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

			String outNumber = args.getString(0);

			if (outNumber != null) {
				Log.d("CHECK CALL TO NUMBER", outNumber);

				SharedPreferences.Editor editor = preferences.edit();
				// The same number is written under two keys, and this branch sends no reply to the
				// callback.
				editor.putString("strOUT_NUMBER", outNumber);
				editor.putString("call.toNumber", outNumber);
				editor.apply();
			}
			return true;
		}
		else if (action.equals("installCallGate")) {
			final MainActivity activity = (MainActivity)this.cordova.getActivity();
			boolean binstallcallgate = false;
			try{
				PackageManager packageManager = activity.getPackageManager();
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// and that exception is what drives the check.
				packageManager.getPackageInfo("com.callgate.ars", 0);		// 보이는ARS
				binstallcallgate = true;
			}
			catch (PackageManager.NameNotFoundException e){
				binstallcallgate = false;
			}

			if (!binstallcallgate){
				// The prompt is shown only while callgate_ignore is not "true"; the negative
				// button stores "true", so choosing it suppresses the prompt on later calls.
				if (!(GUpdate.getPreferencesString(activity, "callgate_ignore").equals("true"))){
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setCancelable(false);
					alert.setTitle("보이는 ARS 앱 설치");
					alert.setMessage("앱 활용을 위한\n보이는 ARS를 설치하세요.");

					alert.setPositiveButton("설치", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.callgate.ars")));		// 보이는 ARS
							} catch (Exception e) {
								Log.w("isatallCallGate", "Exception OCCURED", e);
							}
						}
					});

					alert.setNeutralButton("다음에", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					alert.setNegativeButton("다음에(묻지않기)", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GUpdate.setPreferencesString(activity, "callgate_ignore", "true");
						}
					});

					// show is posted to the UI thread because execute can run off it; the dialog
					// is not cancelable, so it closes only through one of its three buttons.
					activity.runOnUiThread(alert::show);
				}
			}
			return true;
		}

		// 기타
		else if(action.equals("setProfileLayout")) {
			String strValues[] = { null, null, null, null, null, null };
			// Six optional values: empty or missing entries become null, e.g. args ["10","","30"]
			// yields 10, null, 30, and then null for indices 3 to 5 because getString throws past
			// the end.
			for(int i = 0; i < 6; ++i) {
				try {
					strValues[i] = args.getString(i);
					if(strValues[i].isEmpty() == true) strValues[i] = null;
				}
				catch (Exception ex) {
					strValues[i] = null;
				}
			}

			// Values are passed positionally as key, value pairs, so their order must match the
			// six keys.
			PersistentService.putPreferences(this.cordova.getActivity(),
				"profile_incoming_top", strValues[0],
				"profile_incoming_height", strValues[1],
				"profile_incoming_width", strValues[2],
				"profile_outgoing_top", strValues[3],
				"profile_outgoing_height", strValues[4],
				"profile_outgoing_width", strValues[5]);
			return true;
		}
		else if (action.equals("checkPermissions")) {
			cordova.getActivity().runOnUiThread(gnTelServiceHelper::initPermission);
			return true;
		}
		else if (action.equals("setNamecardSettings")){
			// Runs on the thread pool to keep preference writes off the calling thread;
			// setNamecardSettings sends the reply itself.
			cordova.getThreadPool().execute(()->{
				setNamecardSettings(args, callbackContext);
			});
			return true;
		}

		else if (action.equals("getNamecardSettings")){
			cordova.getThreadPool().execute(()->{
				JSONObject result = new JSONObject();
				try{
					Context context = this.cordova.getActivity().getApplicationContext();

					SharedPreferences preferences = context.getSharedPreferences("namecardSettings", Context.MODE_PRIVATE);
					// Missing keys read back as "" or false, and both the normal path and the
					// catch reply success, so JavaScript receives no error from this action.
					result.put("namecard_default", preferences.getString("namecard_default", ""));
					result.put("namecard_in", preferences.getString("namecard_in", ""));
					result.put("namecard_out", preferences.getString("namecard_out", ""));
					result.put("is_show", preferences.getBoolean("is_show", false));
					callbackContext.success(result);
				}
				catch(Exception ex) {
					Log.e("GntelPlugin", "getNamecardSettings", ex);
					callbackContext.success(new JSONObject());
				}
			});
			return true;
		}
		else if(action.equals("getNameCardsList")) {
			cordova.getThreadPool().execute(()->{
				try{
					String folderPath = args.getString(0);

					File directory = new File(this.cordova.getActivity().getFilesDir(), folderPath);
					if(directory.exists() && directory.isDirectory()) {
						// Only names ending in .html are kept, and the folder is resolved under
						// the app's files directory; sorting makes the order lexicographic, e.g.
						// b.html and a.html reply as "a.html,b.html", and a missing folder replies
						// "".
						String[] files = directory.list((dir, name) -> name.endsWith(".html"));
						String[] output = Arrays.stream(files).sorted().toArray(String[]::new);
						callbackContext.success(String.join(",", output));
					} else {
						callbackContext.success("");
					}
				}
				catch(JSONException e) {
					callbackContext.success("");
				}
			});
			return true;
		}
		else if(action.equals("checkForwardCallBack")) {
			String data = args.getString(0);
			try {
				JSONObject json = new JSONObject(data);

				// Relies on PersistentService.instance being set; otherwise the resulting
				// exception is caught and logged with no reply.
				PersistentService.instance.displayForwardCall(json);
			}
			catch (Exception ex) {
				Log.e("BROADCAST_ACTION_CALL_JAVASCRIPT", ex.getMessage(), ex);
			}
			return true;
		}
		else if(action.equals("putPreferences")) {
			preferences = this.cordova.getActivity().getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			// Arguments are key, value pairs, so an odd count such as [k1, v1, k2] is rejected; an
			// absent entry inside the loop defaults to "".
			if (args.length() % 2 == 1) {
				callbackContext.error("values mismatch key-value pairs");
				return false;
			}
			Log.d("GNTEL PLUGIN putPreferences", args.toString());
			SharedPreferences.Editor editor = preferences.edit();
			for (int i = 0; i < args.length(); i += 2) {
				editor.putString(args.optString(i, ""), args.optString(i + 1, ""));
			}
			editor.apply();
			return true;
		}
		else if(action.equals("getSchemeData")) {
			// The scheme data is reset to "" right after it is returned, so it is handed to
			// JavaScript once.
			callbackContext.success(PrefUtils.getInstance().getSchemeData());
			PrefUtils.getInstance().setSchemeData("");
			return true;
		}
		else if(action.equals("loadCustomScheme")) {
			String url = args.getString(0);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Unlike openExtUrl, no NEW_TASK flag is set here, and no reply is sent.
			this.cordova.getActivity().startActivity(intent);
			return true;
		}

		return false;
	}

	private boolean checkRoot() {
		// Fixed list of common su locations; finding any one of them counts as rooted without
		// running the fallback below.
		String[] filePaths = new String[]{"/system/app/Superuser.apk",
				"/sbin/su", "/system/bin/su",
				"/system/xbin/su", "/data/local/xbin/su",
				"/data/local/bin/su", "/system/sd/xbin/su",
				"/system/bin/failsafe/su", "/data/local/su"};
		for (int i = 0; i < filePaths.length; i++) {
			String filePath = filePaths[i];
			File file = new File(filePath);
			if(file.exists()){
				return true;
			}
		}

		// look up su through "which"
		Process process = null;
		try {
			// Fallback that runs which for su: any output line counts as found, any exception (for
			// example no which binary) counts as not rooted, and finally destroys the process on
			// every path.
			process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			if (in.readLine() != null)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (process != null) process.destroy();
		}
	}


	// 앱 캐시데이터 초기화
	public static void clearAppData(Context context)  {
		File cache = context.getCacheDir();
		if(cache.exists()){
			// Deletes each child of the cache directory but keeps the directory itself.
			String[] children = cache.list();
			for(String s : children){
				Log.d("캐시삭제 ",s);
				deleteDir(new File(cache, s));
			}
		}
	}

	/**
	 * Depth-first: children are deleted before their parent, the first failed child aborts with
	 * false, and a plain file is simply deleted.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory())  {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}


	/**
	 * Evaluation is posted to the UI thread; the script's result arrives in the callback on that
	 * thread as a JSON-encoded string, and exceptions while posting are only logged.
	 */
	public void callJavaScriptFunction(String scriptcode, ValueCallback<String> callback){
		try {
			cordova.getActivity().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						Log.d("callJavaScriptFunction", "run");
						webView.getEngine().evaluateJavascript(scriptcode,
							new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String value) {
									Log.d("callJavaScriptFunction", "onReceiveValue: " + value);
									callback.onReceiveValue(value);
								}
							}
						);
					}
				}
			);
		}
		catch (Exception e) {
			Log.e("callJavaScriptFunction", "Exception OCCURRED", e);
		}
	}

	/**
	 * The prefix from args[0] is prepended to every name; namecard_in and namecard_out default to
	 * namecard_default and are replaced only by non-blank values, e.g. prefix "p_", default
	 * "d.html", in "" and out "o.html" store p_d.html, p_d.html and p_o.html. A missing
	 * namecard_default or is_show throws JSONException, which becomes an error reply.
	 */
	private void setNamecardSettings(JSONArray args, CallbackContext callbackContext){
		try{
			String companyPrefix = args.getString(0);
			if(companyPrefix == null) companyPrefix = "";

			Context context = this.cordova.getActivity().getApplicationContext();

			String namecardSettings = args.getString(1);
			JSONObject settings = new JSONObject(namecardSettings);

			SharedPreferences preferences = context.getSharedPreferences("namecardSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			String defaultNamecard = companyPrefix.concat(settings.getString("namecard_default"));
			editor.putString("namecard_default", defaultNamecard);
			editor.putString("namecard_in", defaultNamecard);
			editor.putString("namecard_out", defaultNamecard);
			editor.putBoolean("is_show", settings.getBoolean("is_show"));

			if(settings.has("namecard_in") && !settings.getString("namecard_in").isBlank()) {
				editor.putString("namecard_in", companyPrefix.concat(settings.getString("namecard_in")));
			}
			if(settings.has("namecard_out") && !settings.getString("namecard_out").isBlank()) {
				editor.putString("namecard_out", companyPrefix.concat(settings.getString("namecard_out")));
			}

			editor.apply();

			callbackContext.success("");
		}
		catch (JSONException e){
			callbackContext.error(e.getMessage());
		}
	}
}
