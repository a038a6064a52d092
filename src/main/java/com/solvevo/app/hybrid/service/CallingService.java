/*
 * Shows a floating WebView over other apps and later removes it, driven by values polled from the
 * "UserInfo" SharedPreferences. Each start command queues two AsyncTasks. The first waits for
 * FCM_remoteMessage = "Y", then builds an overlay sized from FCM_width, FCM_height, FCM_top and
 * FCM_align. The second waits for FCM_removePopup = "Y", then removes the overlay and opens an
 * epilogue URL chosen by whether the call went off-hook. The tasks and the hide routine coordinate
 * through the shared isStopTask value: above zero means keep waiting, 0 means stop, and 9 means a
 * show request was seen.
 */
package com.solvevo.app.hybrid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.LOG;

public class CallingService extends Service {
    public static final String TAG = "PHONE STATE";
    private SharedPreferences preferences;
    private WindowManager windowManager;
    private WebView overlayWebView; // 오버레이 뷰

    /**
     * The hide routine removes the view only while this is true, so a view is never removed twice.
     */
    private boolean isOverlayAdded = false; // 중복 추가 방지 플래그

    /**
     * Written on the background threads and on the main thread. The show task's constructor sets
     * 1, a seen show request sets 9, and a requested or completed removal sets 0.
     */
    public Integer isStopTask = 1;

    /**
     * Tasks started with execute() run one at a time on AsyncTask's serial executor. This loop
     * therefore begins polling only after the show task's loop has finished.
     */
    private class onHiddenPopupWebViewAsyncTask extends AsyncTask<String, Long, Boolean> {
        private Context mContext;
        public onHiddenPopupWebViewAsyncTask(Context context) {
            this.mContext = context;

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                while(true) {
                    if (preferences.getString("FCM_removePopup", "N").equals("Y")) {
                        break;
                    }
                    // If the hide routine already set 0, the loop ends without resetting the flag.
                    // onPostExecute still runs and calls the hide routine again.
                    if (isStopTask > 0) {
                        Thread.sleep(300);
                    } else {
                        return null;
                    }
                }
                
                // The flag is reset to "N" so the next call's popup is not dismissed the moment it
                // appears.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("FCM_removePopup", "N");
                editor.commit();
                isStopTask = 0;
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, which removeView and startActivity require.
         */
        protected void onPostExecute(Boolean result) {
            onHiddenPopupWebView();
        }
    }

    private void onHiddenPopupWebView() {
        // These values are read before the editor clears them below; otherwise the epilogue choice
        // would always see empty or "N" values.
        String prevEpilogue = preferences.getString("FCM_epilogue", "");
        String prevBusyEpilogue = preferences.getString("FCM_busy_epilogue", "");
        String prevOffHook = preferences.getString("EXTRA_STATE_OFFHOOK", "N");

        // A show task that is still polling sees 0 at its next check, exits and does not show its
        // popup.
        isStopTask = 0;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FCM_remoteMessage", "N");
        editor.putString("FCM_epilogue", "");
        editor.putString("FCM_prologue", "");
        editor.putString("FCM_busy_epilogue", "");
        editor.putString("EXTRA_STATE_OFFHOOK", "N");
        editor.commit();

        // The finally block destroys the WebView even if removeView threw, so the next show
        // creates a fresh view.
        if (isOverlayAdded && windowManager != null && overlayWebView != null) {
            try {
                windowManager.removeView(overlayWebView);
                isOverlayAdded = false;
            } catch (IllegalArgumentException e) {
                LOG.e(TAG, "오버레이 웹뷰 이미 제거 됨", e);
            } catch (Exception e) {
                LOG.e(TAG, "Unexpected error removing overlayWebView", e);
            } finally {
                overlayWebView.destroy();
                overlayWebView = null;
            }
        }

        // An off-hook call counts as answered and opens FCM_epilogue; any other call opens
        // FCM_busy_epilogue. An empty URL opens nothing.
        if(prevOffHook.equals("Y")) {
            LOG.i(TAG, "정상 통화 후 종료");

            if (!prevEpilogue.isEmpty()) {
                Intent epilogueIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prevEpilogue));
                // FLAG_ACTIVITY_NEW_TASK is required when a Service starts an activity.
                epilogueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(epilogueIntent);
            }

        } else {
            LOG.i(TAG, "부재 전화");

            if (!prevBusyEpilogue.isEmpty()) {
                Intent epilogueIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prevBusyEpilogue));
                epilogueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(epilogueIntent);
            }
        }

    }
    /**
     * Polls every 300 ms. The loop ends on a show request (sets 9), on an outside stop (0 or
     * below), or on a removal request (sets 0).
     */
    private class onShowPopupWebViewAsyncTask extends AsyncTask<String, Long, Boolean> {
        private Context mContext;
        public onShowPopupWebViewAsyncTask(Context context) {
            this.mContext = context;
            isStopTask = 1;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                while(true) {
                    if (preferences.getString("FCM_remoteMessage", "N").equals("Y")) {
                        isStopTask = 9;
                        break;
                    }
                    Thread.sleep(300);

                    if (isStopTask <= 0) {
                        break;
                    }

                    if(preferences.getString("FCM_removePopup", "N").equals("Y")) {
                        isStopTask = 0;
                        break;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(Boolean result) {
            // The popup is shown only if no stop or removal happened while waiting.
            if(isStopTask > 0) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("FCM_remoteMessage", "N");
                editor.commit();

                onShowPopupWebView();
            }

        }
    }

    private void onShowPopupWebView() {
        try {
            // Below Android O nothing is shown, since TYPE_APPLICATION_OVERLAY needs O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String prologue = preferences.getString("FCM_prologue", "");
                String height = preferences.getString("FCM_height", "0");
                String top = preferences.getString("FCM_top", "0");
                String position = preferences.getString("FCM_align", "");
                String sizePercents = preferences.getString("FCM_width", "0");

                isOverlayAdded = true;

                // An existing WebView is reused, so the prologue URL loads only when the view is
                // first created.
                if (overlayWebView == null) {
                    overlayWebView = new WebView(getApplicationContext());
                    WebSettings webSettings = overlayWebView.getSettings();
                    webSettings.setUseWideViewPort(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    overlayWebView.loadUrl(prologue);
                }

                // Unit suffixes are stripped before parsing, so "50px" becomes 50. A decimal or
                // other text makes parseInt throw; the outer catch absorbs it and no overlay is
                // added.
                Float topValue = (float) Integer.parseInt(top.replaceAll("px|%|dp", "").trim());
                Float size = (float) Integer.parseInt(sizePercents.replaceAll("px|%|dp", "").trim());
                Float heightValue = (float) Integer.parseInt(height.replaceAll("px|%|dp", "").trim());

                // Each value is a percentage: screen / (100 / v) = v% of the screen. On a
                // 1080x2340 screen, width 80 gives 864, height 50 gives 1170, and top 2 gives 46.
                Float topPercent = 100.0f / topValue;
                Float sizePercent = 100.0f / size;
                Float heightPercent = 100.0f / heightValue;

                DisplayMetrics metrics = new DisplayMetrics();
                windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                }
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                int webViewWidth = (int) (screenWidth / sizePercent);
                int webViewHeight = (int) (screenHeight / heightPercent);
                int webViewY = (int) (screenHeight / topPercent);

                // A value of 0 gives 100/0 = Infinity, so screen / Infinity = 0 and the fallback
                // is used. The fallbacks are full width, a height equal to the screen width, and a
                // top at one fifth of the screen height.
                int wWidth = webViewWidth > 0 ? webViewWidth : screenWidth;
                int wHeight = webViewHeight > 0 ? webViewHeight : (int) (screenWidth / 1.0f);
                int wTop = webViewY > 0 ? webViewY : (int) (screenHeight / 5.0f);

                // The overlay never takes focus, keeps the screen on and can appear over the lock
                // screen.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        wWidth,
                        wHeight,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT
                );

                // Any align value other than "left" or "right", including an empty one, centers
                // the overlay horizontally.
                switch (position) {
                    case "left":
                        params.gravity = Gravity.LEFT | Gravity.TOP;
                        break;
                    case "right":
                        params.gravity = Gravity.RIGHT | Gravity.TOP;
                        break;
                    case "center":
                        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        break;
                    default:
                        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        break;
                }
                // With TOP gravity, y is the offset in pixels from the top edge.
                params.y = wTop;

                try {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    if (windowManager != null && overlayWebView != null) {

                        windowManager.addView(overlayWebView, params);
                        isOverlayAdded = true; // 추가 성공 플래그 설정
                    } else {
                        Log.e(TAG, "WindowManager, overlayWebView 또는 params null");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "오버레이 웹뷰 추가 중 오류 발생", e);
                }

                // The request is cleared so the same message does not trigger a second show.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("FCM_remoteMessage", "N");
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The tasks read this field, so it must be set before onStartCommand queues them.
        preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command queues a new pair of tasks, even if an earlier pair is still
        // running.
        new onShowPopupWebViewAsyncTask(this).execute();
        new onHiddenPopupWebViewAsyncTask(this).execute();

        // Returns the base Service's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any overlay and may open an epilogue. If the hide routine already ran, its
        // cleared keys mean no second URL is opened.
        onHiddenPopupWebView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    /**
     * Writes sample settings and sets FCM_remoteMessage to "Y", so a waiting show task displays an
     * 80% by 50% overlay at 2% from the top.
     */
    public void  setTestData() {
        SharedPreferences mPrefSetting = getSharedPreferences("UserInfo", MODE_PRIVATE);

        SharedPreferences.Editor editor = mPrefSetting.edit();
        editor.putString("FCM_remoteMessage", "Y");

        editor.putString("FCM_action", "");
        editor.putString("FCM_height", "50");
        editor.putString("FCM_prologue", "https://www.google.com");
        editor.putString("FCM_epilogue", "https://www.google.com");
        editor.putString("FCM_top", "2");
        editor.putString("FCM_align", "center");
        editor.putString("FCM_width", "80");

        editor.putString("FCM_busy_epilogue", "https://www.google.com");
        editor.commit();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;

    }
}
