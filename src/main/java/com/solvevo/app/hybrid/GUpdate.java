/*
 * Runs a once-per-day update check in two stages: first the app version against a remote version
 * service, then a content bundle that is downloaded as a zip and unpacked into the app's files
 * directory. update chains the stages, so the app check's onNext starts the content check, and the
 * content result reaches the caller's listener on the UI thread. Each stage stores today's date in
 * the "default" shared preferences when its check completes, so later calls that day go straight
 * to onNext unless forced clears those dates. Network work runs on a new thread per stage, and
 * dialogs are posted with runOnUiThread.
 */
package com.solvevo.app.hybrid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.solvevo.app.cordova.BuildConfig;
import com.solvevo.app.cordova.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GUpdate {
    /**
     * onUpdate receives the file_url from the version response, onNext continues to the content
     * stage, and onClose leaves the screen.
     */
    public interface OnUpdateAppListener {
        void onUpdate(String url);
        void onNext();
        void onClose();
    }

    public interface OnUpdateContentsListener {
        void onUpdate();
        void onNext();
    }

    public interface OnUpdateListener {
        void onUpdate();
        void onNext();
    }

    /**
     * Dates are stored as yyyyMMdd strings, and the content version is stored as the raw string
     * the server returned.
     */
    public static final String APP_UPDATE_CHECK_DATE      = "app_update_check_date";
    public static final String CONTENTS_UPDATE_CHECK_DATE = "contents_update_check_date";
    public static final String CONTENTS_VERSION           = "contents_version";
    public static final String CONTENTS_VERCTRL_URL       = "contents_verctrl_url";
    public static final String CONTENTS_ALLOW_BETA        = "contents_allow_beta";

    public void update(MainActivity activity, Boolean forced, OnUpdateListener listener) {
        // Blanking both dates makes both same-day comparisons fail, so both stages query the
        // network.
        if(forced) {
            this.setPreferencesString(activity, APP_UPDATE_CHECK_DATE, "");
            this.setPreferencesString(activity, CONTENTS_UPDATE_CHECK_DATE, "");
        }
        updateApp(activity, new OnUpdateAppListener() {
            @Override
            public void onUpdate(String url) {
                // Opens the response URL with ACTION_VIEW, then backs out of the current screen.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                activity.onBackPressed();
            }

            @Override
            public void onNext() {
                updateContents(activity, new OnUpdateContentsListener() {
                    @Override
                    public void onUpdate() {
                        // The content stage may call back from a worker thread or from the
                        // caller's thread, so both results are posted to the UI thread.
                        activity.runOnUiThread(() -> listener.onUpdate());
                    }

                    @Override
                    public void onNext() {
                        activity.runOnUiThread(() -> listener.onNext());
                    }
                });
            }

            @Override
            public void onClose() {
                activity.onBackPressed();
            }
        });
    }

    private void updateApp(MainActivity activity, OnUpdateAppListener listener) {
        String currentDate = this.getCurrentDate();
        String appUpdateCheckDate = this.getPreferencesString(activity, APP_UPDATE_CHECK_DATE);
        // On this path onNext runs synchronously on the caller's thread; every other path calls
        // back from the worker thread or from a dialog button.
        if (appUpdateCheckDate.equals(currentDate)) {
            listener.onNext();
            return;
        }

        Runnable runnable = () -> {
            try {
                String url = "https://update.example/verctrl/v1/check/office_app/ANDROID";
                JSONObject response = apiCallGET(url);
                JSONObject data = response.getJSONObject("data");
                String version = data.getString("version");
                String fileUrl = data.getString("file_url");
                // Only a strictly higher version shows a dialog; equal, lower or malformed
                // versions fall through to record the date.
                if(isVersionUp(BuildConfig.VERSION_NAME, version) == true) {
                    boolean forced = data.getBoolean("forced");
                    // The forced dialog offers only update or close, and it does not record the
                    // date, so it appears on every call until the installed version catches up.
                    if (forced) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setCancelable(false);
                                    builder.setTitle("앱 업데이트");
                                    builder.setMessage("앱이 업데이트 되었습니다.\n앱 업데이트후 사용할 수 있습니다.");
                                    builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            listener.onUpdate(fileUrl);
                                        }
                                    });
                                    builder.setNegativeButton("앱 종료", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            listener.onClose();
                                        }
                                    });
                                    builder.show();
                                } catch (Exception e) {
                                    listener.onClose();
                                }
                            }
                        });
                    } else {
                        activity.runOnUiThread(() -> {
                            try {
                                new AlertDialog.Builder(activity)
                                    .setCancelable(false)
                                    .setTitle("앱 업데이트")
                                    .setMessage("앱이 업데이트 되었습니다.\n앱을 업데이트 하시겠습니까?")
                                    .setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            listener.onUpdate(fileUrl);
                                        }
                                    })
                                    .setNegativeButton("다음에", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            listener.onNext();
                                        }
                                    })
                                    .show();
                            } catch (Exception e) {
                                listener.onNext();
                            }
                        });
                        // The date is recorded right after the optional dialog is posted, so
                        // choosing the later option suppresses the prompt for the rest of the day.
                        setPreferencesString(activity, APP_UPDATE_CHECK_DATE, currentDate);
                    }
                    // the dialog buttons decide how to continue
                    return;
                } else {
                    setPreferencesString(activity, APP_UPDATE_CHECK_DATE, currentDate);
                }
            } catch (Exception e) {
                // Any failure, such as a timeout, a null response or a missing JSON field, skips
                // recording the date, so the next call checks again.
                e.printStackTrace();
            }
            // Reached when no update is needed or an exception occurred, and it runs on the worker
            // thread.
            listener.onNext();
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void updateContents(MainActivity activity, OnUpdateContentsListener listener) {
        String currentDate = this.getCurrentDate();
        String contentsCheckDate = this.getPreferencesString(activity, CONTENTS_UPDATE_CHECK_DATE);
        if (contentsCheckDate.equals(currentDate)) {
            listener.onNext();
            return;
        }

        Runnable runnable = () -> {
            boolean updated = false;
            try {
                String url = getContentsVerCtrlUrl(activity);
                JSONObject response = apiCallGET(url);
                JSONObject data = response.getJSONObject("data");
                String version = data.getString("version");
                String fileUrl = data.getString("file_url");
                // "0.0.0" always counts as newer, so that bundle is downloaded on every check.
                // Otherwise any change counts, not only a higher version: a stored "1.2.0" and a
                // server "1.1.0" also trigger a download.
                boolean newer = version.equals("0.0.0") || !version.equals(getPreferencesString(activity, CONTENTS_VERSION));
                if (newer) {
                    if (updateFile(activity, fileUrl)) {
                        updated = true;
                        setPreferencesString(activity, CONTENTS_VERSION, version);
                    }
                }
                // The date is recorded only when the bundle was installed or is already current,
                // so a failed download is retried on the next call the same day.
                if (updated || !newer) {
                    setPreferencesString(activity, CONTENTS_UPDATE_CHECK_DATE, currentDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // onUpdate fires only when a new bundle was unpacked; errors and the up-to-date case
            // both end in onNext.
            if (updated) {
                listener.onUpdate();
            } else {
                listener.onNext();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public static String getPreferencesString(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        // A missing key yields "", which the date and version comparisons rely on.
        return sharedPreferences.getString(key, "");
    }

    public static void setPreferencesString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is persisted before the worker thread goes on
        // to its callbacks.
        editor.commit();
    }

    public String getCurrentDate() {
        // Plain string equality on this form detects the same calendar day in the device's default
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    public String getContentsVerCtrlUrl(Context context) {
        String contentsVerCtrlUrl = getPreferencesString(context, CONTENTS_VERCTRL_URL);
        if (contentsVerCtrlUrl == null || contentsVerCtrlUrl.isEmpty()) {
            contentsVerCtrlUrl = "https://update.example/verctrl/v1/check/office_contents/ANDROID";
        }
        String contentsAllowBeta = getPreferencesString(context, CONTENTS_ALLOW_BETA);
        // Example: with the beta flag set to "TRUE" and no stored override, the default URL gets
        // "/true" appended.
        if (contentsAllowBeta != null && contentsAllowBeta.equalsIgnoreCase("true")) {
            contentsVerCtrlUrl = contentsVerCtrlUrl + "/true";
        }
        return contentsVerCtrlUrl;
    }

    private static JSONObject apiCallGET(String url) throws Exception {
        URL u = new URL(url);
        HttpsURLConnection urlConnection = (HttpsURLConnection) u.openConnection();
        // Timeouts are in milliseconds; hitting either one throws, and the callers' catch blocks
        // turn that into onNext.
        urlConnection.setConnectTimeout(1000);
        urlConnection.setReadTimeout(4000);

        // Any non-200 status returns null, and the caller's getJSONObject then throws inside its
        // own try.
        if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));

            String returnLine;

            while ((returnLine = br.readLine()) != null) {
                // readLine drops line breaks, and the lines are concatenated without them before
                // JSON parsing.
                sb.append(returnLine);
            }

            return new JSONObject(sb.toString());
        }

        return null;
    }

    public static boolean updateFile(Context context, String fileUrl) {
        ZipInputStream zis = null;
        boolean result = true;
        try {
            // With the "android_asset:" prefix the zip is read from the app's bundled assets,
            // using the rest of the string as the asset path; any other value is opened as a URL.
            if (fileUrl.startsWith("android_asset:") == true){
                String fileAssets = fileUrl.replaceFirst("android_asset:", "");
                zis = new ZipInputStream(context.getAssets().open(fileAssets));
            } else {
                URL u = new URL(fileUrl);
                zis = new ZipInputStream(u.openStream());
            }
            final String canonicalPath = context.getFilesDir().getCanonicalPath() + "/www";
            final File destDir = new File(canonicalPath);
            // Entries are unpacked under files/www, which overwrites same-named files and leaves
            // other existing files in place.
            destDir.mkdirs();
            ZipEntry zipEntry = zis.getNextEntry();

            while (zipEntry != null) {
                final File newFile = new File(destDir.getCanonicalPath() + "/", zipEntry.getName());

                // reject entries that would land outside the target directory
                final String destFilePath = newFile.getCanonicalPath();
                final String destDirPath = destDir.getCanonicalPath();
                if (!destFilePath.equals(destDirPath) && !destFilePath.startsWith(destDirPath + File.separator)) {
                    Log.e("updateFile", "Invalid entry: " + destFilePath);
                    // The finally block still closes the stream after this return. Entries written
                    // earlier stay on disk, and the false result stops the caller from storing the
                    // new version.
                    return false;
                }

                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Creates the parent directory for file entries whose directory entry is
                    // absent or comes later in the archive.
                    newFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (Exception e) {
            Log.e("updateFile", "Error updating file", e);
            result = false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {
                    Log.e("updateFile", "Failed to close ZIP stream", e);
                }
            }
        }
        return result;
    }

    /**
     * Compares exactly three dot-separated integer parts from left to right. "1.2.3" against
     * "1.10.0" gives true, because 2 < 10 numerically. "1.2" has only two parts and gives false,
     * and a non-numeric part makes parseInt throw, which also gives false.
     */
    private static boolean isVersionUp(String currentVer, String nextVer) {
        if(currentVer == null || nextVer == null) {
            return false;
        }
        String[] cv = currentVer.split("\\.");
        String[] nv = nextVer.split("\\.");
        if(cv.length != 3 || nv.length != 3) {
            return false;
        }
        try {
            if(Integer.parseInt(cv[0]) < Integer.parseInt(nv[0])) {
                return true;
            }
            if(Integer.parseInt(cv[0]) > Integer.parseInt(nv[0])) {
                return false;
            }
            if(Integer.parseInt(cv[1]) < Integer.parseInt(nv[1])) {
                return true;
            }
            if(Integer.parseInt(cv[1]) > Integer.parseInt(nv[1])) {
                return false;
            }
            if(Integer.parseInt(cv[2]) < Integer.parseInt(nv[2])) {
                return true;
            }
            // Equal or lower patch numbers at this point mean the versions are equal or the next
            // one is older.
            if(Integer.parseInt(cv[2]) >= Integer.parseInt(nv[2])) {
                return false;
            }
        } catch (Exception ex) {

        }
        return false;
    }
}
