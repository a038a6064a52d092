/*
 * Runs as a foreground service that decides, each time it is started, whether to show a namecard
 * overlay WebView over the dialer for the current call. onStartCommand posts a silent notification
 * on API 26+ and then calls processService. processService refreshes namecard.json from
 * user_map.json when needed, picks the call number from the "UserInfo" preferences and looks it
 * up; a match opens a local card page, and a miss sends a background request that may open a
 * forwarded-call or call-through page instead. All overlay display goes through showPopupWebView,
 * and removal through hiddenPopupWebView, which clears the shared overlayWebView so the next show
 * builds a new one. The static preference helpers store every value as a string in the "UserInfo"
 * file.
 */
package com.solvevo.app.hybrid.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.solvevo.app.cordova.MainActivity;
import com.solvevo.app.cordova.R;
import com.solvevo.app.hybrid.GntelPlugin;
import com.solvevo.app.hybrid.util.GLog;
import com.solvevo.app.hybrid.util.PrefUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistentService extends Service {
    private static String TAG = "PersistentService";
    /**
     * Set in onCreate and cleared by hiddenPopupWebView whenever a view is removed, so it can be
     * null while the service is still running.
     */
    public static PersistentService instance = null;

    /**
     * Fields read as phone numbers: buildInformationFromJson indexes them in the "telno" map, and
     * checkPhoneNumber hyphen-formats them before putting them in the card URL.
     */
    static String[] userInfoTelnoKeys = new String[]{"mobile_no", "cid_no", "mcid_tel_no", "etc_no"};
    /**
     * Whitelist of fields copied into each namecard "data" entry. It repeats the four number keys,
     * so the formatted numbers also reach the card page.
     */
    static String[] userInfoFilterKeys = new String[]{"mobile_no", "cid_no", "mcid_tel_no", "etc_no", "name", "email", "clss", "position", "dept_name", "group_names", "full_group_names", "description", "photo_path", "photo_org_name", "profile_width", "profile_height", "profile_top"};

    private static final int REQUEST_CODE = 1234;
    /**
     * startForeground below uses this channel id and NOTIFICATION_ID together; the channel is
     * recreated on each start with the same id.
     */
    private static final String CHANNEL_ID = "my_foreground_service_channel";
    private static final int NOTIFICATION_ID = 1;
    final String CHANNEL_NAME = "Foreground Service Channel";

    // ==============================================
    // 오버레이 웹뷰 관련 변수
    // ==============================================
    private WebView overlayWebView;
    /**
     * Assigned in showPopupWebView. hiddenPopupWebView removes the view only when this is
     * non-null, so before the first show there is nothing to remove.
     */
    private WindowManager windowManager;
    private SharedPreferences namecardSettings;
    /**
     * Set true after addView and false after removal. It only appears in log lines; show and hide
     * decisions use isShowPopupView.
     */
    private boolean isOverlayAdded = false; //오버레이 추가 여부 FLAG
    /**
     * Kept so resetOverlayForOrientationChange can rebuild the same card after a rotation.
     */
    private String lastNameCardUrl;
    private OrientationEventListener orientationListener;
    private int lastOrientation;
    /**
     * Created while the service object is built. Android builds services on the main thread, so
     * this Handler posts to the main looper.
     */
    private final Handler overlayMonitorHandler = new Handler();
    private Runnable overlayMonitorRunnable;

    /**
     * Filled in showPopupWebView. onPageFinished and the drag logger read it later to size and
     * place the overlay.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Window position captured at ACTION_DOWN. Each later move is added to this origin, so small
     * drift does not build up.
     */
    private float initialWindowX, initialWindowY;
    private WindowManager.LayoutParams dragParams;
    float initialTouchX, initialTouchY;
    private GntelPlugin gntelPlugin;

    public PersistentService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded before the listener starts, so the first sensor callback does not treat the
        // current orientation as a change.
        lastOrientation = getResources().getConfiguration().orientation;
        setupOrientationListener();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "PersistentService :: onStartCommand");
        // On API 26+ a service started in the foreground must call startForeground soon after. The
        // high-importance channel has its sound removed, and the notification is built silent and
        // secret.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager m_notificationManager = getSystemService(NotificationManager.class);

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);

            m_notificationManager.createNotificationChannel(notificationChannel);

            Notification notification =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle(getAppName())
                            .setContentText("서비스가 실행중 입니다.")
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setAutoCancel(true)
                            .setSilent(true)
                            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setOngoing(false)
                            .build();
            // Defaults are reset and then vibrate is added back. Assigning flags replaces whatever
            // the builder set, leaving only auto-cancel.
            notification.defaults = 0;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            startForeground(NOTIFICATION_ID, notification);
            startService(new Intent(this, CallingService.class));

        }

        Log.d(TAG, "[popup-test] processService way1");
        // Runs on every start command, so each new start looks up the number currently stored in
        // the call preferences.
        processService();

        // Returns the base Service default; the restart policy is not chosen here.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the app label used as the notification title, or "" when the package cannot be
     * resolved.
     */
    public String getAppName() {
        String appName = "";
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationContext().getPackageName(), 0);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
            Log.d(TAG, "현재 앱 이름: " + appName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removes the overlay, drops foreground state and clears the stored call numbers, so a later
     * start cannot show a stale card.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "PersistentService > onDestroy");
        try {
            hiddenPopupWebView(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            // putPreferences writes these pairs as five key/value pairs, each set to "".
            putPreferences(getApplicationContext(), "call.isIncoming", "", "call.Number", "", "call.incommingNumber", "", "call.fromNumber", "", "call.toNumber", "");
            PrefUtils prefUtils = PrefUtils.getInstance();
            prefUtils.setOutgoingNumber("");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Repeated in finally; the first call already set overlayWebView to null, so this
            // second call does nothing except log.
            hiddenPopupWebView(null);
        }
        // The listener is disabled after the overlay is gone, so a late rotation callback cannot
        // rebuild it.
        orientationListener.disable();

        super.onDestroy();
    }

    /**
     * Expects a non-null string. "+44..." and "0044..." return true; "010..." returns false.
     */
    public static boolean isInternationalPhoneNumber(String phoneNumber) {
        return phoneNumber.startsWith("+") || phoneNumber.startsWith("00");
    }

    /**
     * Strips every non-digit and then chooses a grouping by length. "010 1234 5678" becomes
     * "01012345678" (11 digits) and then "010-1234-5678".
     */
    public static String formatPhoneNumber(String phoneNumber) {
        // 전화번호에서 숫자만 추출 (하이픈 등 제거)
        String cleaned = phoneNumber.replaceAll("[^0-9]", "");

        // With 10 digits, "0212345678" becomes "02-1234-5678" and "0311234567" becomes
        // "031-123-4567". With 9 digits the 2-3-4 split is used whatever the prefix. Any other
        // length, such as 12 digits, comes back as bare digits.
        if (cleaned.length() == 11) {
            // 휴대폰 번호 (3-4-4 형식)
            return cleaned.replaceFirst("(\\d{3})(\\d{4})(\\d+)", "$1-$2-$3");
        } else if (cleaned.length() == 10) {
            // 지역번호 번호
            if (cleaned.startsWith("02")) {
                // 서울 지역번호 (2-4-4 형식)
                return cleaned.replaceFirst("(\\d{2})(\\d{4})(\\d+)", "$1-$2-$3");
            } else {
                // 기타 지역번호 (3-3-4 형식)
                return cleaned.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "$1-$2-$3");
            }
        } else if (cleaned.length() == 9) {
            // 서울 지역번호 (2-3-4 형식)
            return cleaned.replaceFirst("(\\d{2})(\\d{3})(\\d+)", "$1-$2-$3");
        } else {
            // 알 수 없는 형식이면 숫자만 추출한 값 반환
            return cleaned;
        }
    }

    /**
     * Logs every entry of the "UserInfo" file. Useful with putPreferences, which writes to the
     * same file.
     */
    public static void printAllPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        Map<String, ?> allPreferences = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : allPreferences.entrySet()) {
            Log.d("SharedPreferences", entry.getKey() + ": " + entry.getValue().toString());
        }
    }

    /**
     * Takes alternating keys and values. The loop stops at length-1, so an odd trailing key is
     * dropped: with five arguments, i runs over 0 and 2, and the fifth argument is ignored.
     * apply() commits in memory at once and writes to disk in the background.
     */
    public static void putPreferences(Context context, String... key_values) {
        Context app_context = context.getApplicationContext();
        SharedPreferences sharedPreferences = app_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // 두 개씩 짝을 지어서 사용 고정인자 Start
        for (int i = 0; i < key_values.length - 1; i += 2) {
            editor.putString(key_values[i], key_values[i + 1]);
        }
        editor.apply();
        // 두 개씩 짝을 지어서 사용 고정인자 End
    }

    /**
     * Reads from the same "UserInfo" file as putPreferences. getString throws ClassCastException
     * if a non-string value is stored under the key.
     */
    public static String getPreferences(Context context, String key, String default_value) {
        Context app_context = context.getApplicationContext();
        SharedPreferences sharedPreferences = app_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        return sharedPreferences.getString(key, default_value);
    }

    // ==============================================
    // 화면의 방향전환 에대한 리스너를 설정하는 부분
    // ==============================================
    private void setupOrientationListener() {
        // Guard keeps a second call from creating another sensor listener.
        if (orientationListener != null) return;
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor angle is ignored. Only a change of the configuration between portrait
                // and landscape triggers a rebuild, so small tilts cost nothing.
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation != lastOrientation) {
                    lastOrientation = currentOrientation;
                    Log.i(TAG, "Orientation changed: " +
                            (currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT"));
                    resetOverlayForOrientationChange();
                }
            }
        };
        // 리스너 시작
        if (orientationListener.canDetectOrientation()) {
            // Devices without a usable sensor get a disabled listener, so there are no rotation
            // rebuilds on them.
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    private void resetOverlayForOrientationChange() {
        // 오버레이가 표시중이면 재설정
        if (!isShowPopupView()) {
            // With nothing visible there is nothing to resize, and lastNameCardUrl may still hold
            // an old card.
            return;
        }
        // hiddenPopupWebView destroys the WebView, so showPopupWebView creates a new one and
        // measures the screen again in its new orientation.
        hiddenPopupWebView(null);    // 기존 제거
        try {
            showPopupWebView(lastNameCardUrl);   // 변경된 화면 크기에 맞게 다시 표시
        } catch (Exception e) {
            Log.e(TAG, "Failed to reset overlay after orientation change", e);
        }
    }

    /**
     * <p>
     *     오버레이 뷰가 프로필 이미지 포함한 명함형태로 보여지고 있는지의 여부 체크
     * </p>
     * @return overlayView가 있고 화면에 보여지고 있는지의 여부
     * <ul>
     *     <li>{@code true} 명함형태가 보여지고 있는 상태.</li>
     *     <li>{@code false} 명함형태가 보여지고 있지 않음.</li>
     * </ul>
     */
    private boolean isShowPopupView() {
        return (overlayWebView != null && overlayWebView.isShown());
    }

    /**
     * <p>
     *     명함 팝업 webview 생성하는 부분
     * </p>
     * @param url the URL of the resource to load
     */
    public void showPopupWebView(String url) {
        // Steps run in a fixed order: return if already visible, remember the URL, reuse or create
        // the WebView, start loading, measure the screen, then attach the window and the drag
        // handler.
        Log.d(TAG, "[popup-test] showPopupWebView url : " + url + " isOverlayAdded : " + isOverlayAdded);
        Context context = getApplicationContext();

        if (isShowPopupView()) {
            return;
        }
        lastNameCardUrl = url;

        // A view hidden with gonePopupWebView still exists and is reused here with its settings. A
        // destroyed one was set to null and is rebuilt.
        if (overlayWebView == null) {
            overlayWebView = new WebView(getApplicationContext());

            WebSettings settings = overlayWebView.getSettings();
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setJavaScriptEnabled(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // The client is set on each show, so the resize callback always belongs to the current
        // load.
        overlayWebView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (overlayWebView == null) {
                            Log.e("app crush debug", "overlayWebView is null");
                        }
                        // 페이지 body 크기를 구해 오버레이 크기를 맞춤
                        view.evaluateJavascript("(function() {" +
                                        "    return JSON.stringify({height: document.getElementsByTagName('body')[0].scrollHeight, width: document.getElementsByTagName('body')[0].scrollWidth});" +
                                        "})();",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        // JSON.stringify returns a string, and evaluateJavascript
                                        // hands it back as a quoted JSON literal with escaped
                                        // quotes. These two steps unescape it and strip the outer
                                        // quotes to get {"height":...,"width":...}.
                                        s = s.replace("\\\"", "\"");
                                        s = s.substring(1, s.length() - 1);
                                        try {
                                            JSONObject jsonObject = null;
                                            try {
                                                // Parse the JSON string into a JSONObject
                                                jsonObject = new JSONObject(s);
                                            } catch (JSONException e) {
                                                Log.e("showPopupWebView", "Error parsing JSON: " + e.getMessage(), e);
                                                // On a parse failure the method returns, and the
                                                // overlay keeps the size chosen when it was
                                                // attached.
                                                jsonObject = new JSONObject();
                                                return;
                                            }

                                            // Width is 90% of the screen, and height follows the
                                            // page's aspect ratio. On a 1080 px screen, with a
                                            // body 600 wide and 300 high, width is 972 and height
                                            // is ceil(0.5 × 972) = 486. This replaces the
                                            // preference-based size set at attach time.
                                            int VIEW_WIDTH_PX = (int) (displayMetrics.widthPixels * 0.9f);
                                            int VIEW_HEIGHT_PX = (int) Math.ceil((jsonObject.getInt("height") / (float) jsonObject.getInt("width")) * VIEW_WIDTH_PX);

                                            float screenDensity = getResources().getDisplayMetrics().density;

                                            // Once the view is attached these are the window's own
                                            // LayoutParams, so updateViewLayout keeps the gravity
                                            // and offsets. If the view has no window, the params
                                            // are null and the resulting exception is caught and
                                            // logged below.
                                            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                            layoutParams.height = VIEW_HEIGHT_PX;
                                            layoutParams.width = VIEW_WIDTH_PX;
                                            Log.i("OVERLAY SIZE", "ON pagefinished :: w :: " + layoutParams.width + " :: h :: " + layoutParams.height + " ");

                                            view.setLayoutParams(layoutParams); // 레이아웃 업데이트

                                            view.requestLayout();
                                            windowManager.updateViewLayout(view, layoutParams);
                                        } catch (Exception e) {
                                            Log.e(getClass().getName(), "Error onPageFinished: " + e.getMessage());
                                        }
                                    }
                                });
                    }
                });

        overlayWebView.setBackgroundColor(Color.TRANSPARENT);

        // Exposed to page script as "Native", so the card page can call
        // Native.hiddenPopupProfile() to close itself.
        WebAppInterface webAppInterface = new WebAppInterface(this);
        overlayWebView.addJavascriptInterface(webAppInterface, "Native");
        overlayWebView.loadUrl(url);

        // get overlay params from url
        getParamsFromUrl(url);

        // Page callbacks arrive later on the main thread, so they see the displayMetrics assigned
        // here even though loadUrl was called first.
        displayMetrics = new DisplayMetrics();
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        //프로파일 높이에 대한 정의
        // 뷰의 너비(px)를 설정합니다.
        int viewWidth = displayMetrics.widthPixels;
        // Defaults on a 1080 × 2340 screen: width 972, height 585, incoming top 538 (23%), and
        // outgoing top 140 (6%, set below).
        int viewHeight = displayMetrics.heightPixels;
        int VIEW_WIDTH_PX = (int) (viewWidth * 0.9f);
        int VIEW_HEIGHT_PX = (int) (viewHeight * 0.25f);
        int default_top_px = (int) (viewHeight * 0.23f);

        // The direction comes from the "call.isIncoming" string; any value other than "true"
        // counts as outgoing.
        boolean is_incomming = getPreferences(getApplicationContext(), "call.isIncoming", "").equals("true");

        int top_px;
        if (is_incomming) {
            // Per-direction overrides come from preferences. Top and height are scaled against
            // screen height and width against screen width; see applyCustomLayout.
            top_px = applyCustomLayout(viewHeight, "profile_incoming_top", default_top_px);
            VIEW_HEIGHT_PX = applyCustomLayout(viewHeight, "profile_incoming_height", VIEW_HEIGHT_PX);
            VIEW_WIDTH_PX = applyCustomLayout(viewWidth, "profile_incoming_width", VIEW_WIDTH_PX);
        } else {
            top_px = applyCustomLayout(viewHeight, "profile_outgoing_top", (int)(viewHeight * 0.06f));
            VIEW_HEIGHT_PX = applyCustomLayout(viewHeight, "profile_outgoing_height", VIEW_HEIGHT_PX);
            VIEW_WIDTH_PX = applyCustomLayout(viewWidth, "profile_outgoing_width", VIEW_WIDTH_PX);
        }

        WindowManager.LayoutParams params = null;
        // The window is attached only on API 26+. On older versions the page loads but no window
        // is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission. FLAG_NOT_FOCUSABLE
            // leaves keys and the back button with the app underneath, and the other flags keep
            // the card visible on the lock screen with the screen on.
            params = new WindowManager.LayoutParams(
                    VIEW_WIDTH_PX,
                    VIEW_HEIGHT_PX,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |  // 포커스 받지 않음
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |  // 화면 켜짐 유지
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,  // 잠금 화면 위에 표시
                    PixelFormat.TRANSLUCENT
            );

            Log.i("OVERLAY SIZE", "ON SHOW :: w :: " + params.width + " :: h :: " + params.height + " :: top :: " + top_px + " ::");

            // 중앙 정렬 + 상단 위치
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // With CENTER_HORIZONTAL | TOP, x is an offset from the horizontal centre and y is a
            // distance from the top edge. The drag clamping relies on this.
            params.y = top_px;  // 상단에서의 거리

            try {
                windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

                if (windowManager != null && overlayWebView != null && params != null) {
                    windowManager.addView(overlayWebView, params);
                    // isShowPopupView becomes true only after addView gives the view a window, so
                    // setDragEvent must come after it or it would return early.
                    isOverlayAdded = true;
                    setDragEvent(params);
                    // 오버레이 추가 시점의 방향을 현재 방향으로 설정
                    lastOrientation = getResources().getConfiguration().orientation;

                } else {
                    Log.e(TAG, "WindowManager, overlayWebView 또는 params null");
                }
            } catch (Exception e) {
                // A failed add, for example without overlay permission, is logged, and the WebView
                // stays loaded but not attached.
                Log.e(TAG, "오버레이 웹뷰 추가 중 오류 발생", e);
            }
        }
    }

    /**
     * Keeps the same LayoutParams object in a field and in the lambda, so each move updates the
     * params the window already uses. Screen size is read once here; a rotation rebuilds the
     * overlay and installs a new listener with fresh sizes.
     */
    private void setDragEvent(final WindowManager.LayoutParams dragParams) {

        if (!isShowPopupView()) {
            return;
        }
        this.dragParams = dragParams;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;

        overlayWebView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 터치 시작 시 초기 위치 저장
                    initialWindowX = dragParams.x;
                    // Both the window origin and the raw screen touch point are saved, so a move
                    // is the finger's total travel since the press.
                    initialWindowY = dragParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 드래그 중 WebView 위치 업데이트
                    float deltaX = event.getRawX() - initialTouchX;
                    float deltaY = event.getRawY() - initialTouchY;
                    // Each move is measured from the press origin, then clamped so the view stays on
                    // screen. x is an offset from the centre: a 1080 px screen with a 972 px view
                    // allows x from -54 to 54.
                    this.dragParams.x = (int) (initialWindowX + deltaX);
                    this.dragParams.y = (int) (initialWindowY + deltaY);

                    // 화면 경계 내로 위치 제한
                    int maxX = (screenWidth - overlayWebView.getWidth()) / 2;
                    // Keeps the card on screen. For y, a 2340 px screen with a 585 px view allows
                    // 0 to 1755.
                    this.dragParams.x = Math.max(-maxX, Math.min(dragParams.x, maxX));
                    this.dragParams.y = Math.max(0, Math.min(dragParams.y, screenHeight - overlayWebView.getHeight()));
                    // WebView 위치 업데이트
                    windowManager.updateViewLayout(overlayWebView, this.dragParams);

                    // Position as a percentage of screen height, used for the log only. For
                    // example, y 538 on a 2340 px screen logs about 23.
                    float displayHeightPercentage = (float) this.dragParams.y / displayMetrics.heightPixels * 100;
                    GLog.d("top y/displayHeight : " + displayHeightPercentage);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            // Returning false lets the WebView still receive taps and scrolls, so the card's
            // buttons keep working while it can be dragged.
            return false; // WebView의 기본 터치 이벤트 처리 허용
        });
    }

    /**
     * Turns a preference string into pixels. An integer string is taken as pixels, so "300" gives
     * 300. A decimal is taken as a fraction of memberSize, so "0.23" with 2340 gives 538. A blank
     * or unparsable value gives defaultPx. "1" is therefore 1 px, while "1.0" is the full size.
     */
    public int applyCustomLayout(int memberSize, String key, int defaultPx) {
        String result = getPreferences(getApplicationContext(), key, "");
        if (result.isBlank()) {
            return defaultPx;
        }
        try {
            return Integer.parseInt(result);
        } catch (Exception e) {
            float per = memberSize;
            try {
                per *= Float.parseFloat(result);
            } catch (Exception e2) {
                return defaultPx;
            }
            return (int) per;
        }
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void hiddenPopupProfile() {
            overlayWebView.post(new Runnable() {
                @Override
                public void run() {
                    hiddenPopupWebView(null);
                }
            });
        }
    }

    /**
     * Swiping the app away from recents stops the service and removes the card. The later
     * onDestroy repeats the removal with no further effect.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PersistentService.this.stopSelf();
        hiddenPopupWebView(null);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Hides the card without removing its window. processService later just makes it visible
     * again.
     */
    public void gonePopupWebView() {
        if (isShowPopupView()) {
            overlayWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the view from its window and destroys it. overlayWebView is set to null in finally
     * even if removeView throws, so the next show starts with a new WebView.
     */
    public void hiddenPopupWebView(String fallbackUrl) {
        Log.d(TAG, "[popup-test] hiddenPopupWebView url : " + fallbackUrl + " isOverlayAdded : " + isOverlayAdded);
        try {
            if (windowManager != null && overlayWebView != null) {
                windowManager.removeView(overlayWebView);
                overlayWebView.destroy();
                isOverlayAdded = false;
                instance = null;
            }
        } catch (Exception e) {
            LOG.e(TAG, "Unexpected error removing overlayWebView", e);
        } finally {
            overlayWebView = null;
        }
        // A non-blank fallbackUrl opens in whatever app handles it. NEW_TASK is needed because the
        // intent starts from a service context.
        if (!(fallbackUrl == null || fallbackUrl.trim().isEmpty())) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    @SuppressLint("MissingPermission")
    public void processService() {

        // A card hidden by gonePopupWebView is shown again without any lookup, and the call
        // preferences are left unchanged.
        if (overlayWebView != null && overlayWebView.getVisibility() == View.GONE) {
            overlayWebView.setVisibility(View.VISIBLE);
            return;
        }
        Context context = getApplicationContext();

        namecardSettings = context.getSharedPreferences("namecardSettings", MODE_PRIVATE);

        // With the "is_show" setting off, the method stops here: no lookup, no forwarding request
        // and no monitor.
        if (!namecardSettings.getBoolean("is_show", false)) { //is_show가 설정되어 있는 값이 false이면.
            // Hide Namecard Options (namecard setting)
            return;
        }

        // getPath resolves these under getFilesDir(), so the files read are
        // getFilesDir()/files/namecard.json and getFilesDir()/files/user_map.json.
        String afterCompare = "files/namecard.json"; // path :: /data/user/0/[package name]/files/namecard.json
        String beforeCompare = "files/user_map.json"; // path :: /data/user/0/[package name]/files/user_map.json

        // A negative result rebuilds the index. That happens when namecard.json was created before
        // user_map.json, or when either file is missing, because the exception path returns -1.
        // Below API 26 the result is 0, so no rebuild happens there.
        if (compareFileCreationTime(context, beforeCompare, afterCompare) < 0) {
            buildInformationFromJson(context, beforeCompare, afterCompare);
        }
        // Order of preference: "call.toNumber", then "call.Number", then "call.incommingNumber".
        // If toNumber is "" and Number holds a value, that value is used.
        String telno = getPreferences(context, "call.toNumber", "");
        Log.d("CHECK CALL TO NUMBER", "CALL TONUMBER :: " + telno + ", context : " + context);

        if (telno.trim().isEmpty()) {//값이 없는 경우,
            telno = getPreferences(context, "call.Number", "");

            Log.d("CHECK CALL TO NUMBER", "CALL NUMBER :: " + telno);
        }
        if (telno.trim().isEmpty()) {
            telno = getPreferences(context, "call.incommingNumber", "");

            Log.d("CHECK CALL TO NUMBER", "CALL INCOMMING NUMBER :: " + telno);
        }
        // The three number keys are cleared so a repeated start does not show the same card again.
        // "call.isIncoming" is kept because the URL and layout choices read it later.
        putPreferences(context, "call.toNumber", "", "call.Number", "", "call.incommingNumber", "");

        Log.i(TAG, "telno :: " + telno);
        // Looks up the trimmed number exactly as stored, with no formatting or country-code
        // change, against the keys written by buildInformationFromJson.
        String urlparams = checkPhoneNumber(context, afterCompare, telno);
        Log.i(TAG, "urlparams :: " + urlparams);

        if (urlparams != null) {
            String url;
            try {
                url = getNameCardUrl(urlparams);
                showPopupWebView(url); //call
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        } else {

            // No local match: the number is sent to a remote service. With cm_api_url "A/" and
            // cm_my_dn "B", reqUrl is "A/B/fwdcall?callerId=" plus the encoded number, where a
            // leading "+" becomes "%2B".
            JSONObject payload = new JSONObject();

            String callmgrApi = getPreferences(getApplicationContext(), "cm_api_url", "");
            String cmMydn = getPreferences(getApplicationContext(), "cm_my_dn", "");
            String cmToken = getPreferences(getApplicationContext(), "cm_token", "");
            String reqUrl = String.format("%s%s/fwdcall?callerId=%s", callmgrApi, cmMydn, Uri.encode(telno));

            try {
                payload.put("url", reqUrl);
                payload.put("token", cmToken);
                payload.put("telno", telno);


            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }

            String astroUrl = getPreferences(getApplicationContext(), "astro_api_url", "");

            // The request runs on a one-thread executor because network calls are not allowed on
            // the main thread. shutdown() still lets the queued task finish, and the thread ends
            // afterwards.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            String m = getPreferences(getApplicationContext(), "forward_call_mention", "");
            // A final copy is needed because telno is reassigned above and the lambda cannot
            // capture it.
            final String callNumber = telno;
            executor.execute(() -> {
                JSONObject response = requestHTTPS(String.format("%sipecscm/v1/rest/callrequest", astroUrl), payload, "POST");

                try {
                    Log.d(TAG, response.toString());
                    // Only data.data.result equal to "true" opens the forwarded-call page. If
                    // requestHTTPS returned null or the shape differs, the exception is caught
                    // below and no card is shown.
                    if (response.getJSONObject("data").getJSONObject("data").getString("result").equals("true")) {
                        JSONObject param = new JSONObject();
                        try {
                            param.put("m", m);
                            param.put("t", payload.getString("telno"));
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                        // Called from the executor thread; displayForwardCall moves the work to
                        // the main thread.
                        this.displayForwardCall(param);
                    } else {
                        checkCallThroughPopup(callNumber);
                    }


                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }

            });
            executor.shutdown();

        }

        // getTopAppPackage returns null from API 29 on, so the foreground monitor is started only
        // on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startOverlayMonitor();
        }
    }

    /**
     * Shows a plain card for the dialed number when the package name contains one fixed fragment
     * and isCallThrough agrees. The card is built on the main thread, and the outgoing number is
     * then cleared, so a second check fails until it is set again.
     */
    private void checkCallThroughPopup(String telno) throws IOException {
        String packageName = getApplicationContext().getPackageName();

        if (packageName.contains("kepco.mcaller")) {

            if (isCallThrough()) {
                String url = getNameCardUrl("mobile_no=" + telno);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                new Thread(() -> {
                    mainHandler.post(() -> {
                        showPopupWebView(url);
                        PrefUtils prefUtils = PrefUtils.getInstance();
                        prefUtils.setOutgoingNumber("");
                    });
                }).start();
            }
        }
    }

    /**
     * True only for a non-incoming call where the stored call-through number and the last outgoing
     * number are both non-empty and equal.
     */
    private boolean isCallThrough() {
        // 수신전화가 아닌 경우, 콜쓰루발신이 아닌 경우
        String isIncoming = getPreferences(getApplicationContext(), "call.isIncoming", "");
        if (isIncoming.equals("true")) {
            return false;

        }

        // 최근 접속한 콜쓰루 번호 획득 BY PrefUtils
        PrefUtils prefUtils = PrefUtils.getInstance();
        String myNumber = prefUtils.getStringPref("call.myNumber");
        String outgoingNumber = prefUtils.getOutgoingNumber();

        // 콜쓰루 번호가 없는 경우
        if (TextUtils.isEmpty(myNumber) || TextUtils.isEmpty(outgoingNumber)) {
            return false;
        }

        // 콜쓰루 번호랑 발신전화번호 동일하지 않은 경우
        if (!myNumber.equals(outgoingNumber)) {
            return false;
        }

        return true;
    }

    private String getNameCardUrl(String urlparams) throws IOException {
        File mCheck;
        if (getPreferences(getApplicationContext(), "call.isIncoming", "").equals("true")) { //값이 true인 경우 (수신)
            //in
            mCheck = new File(getFilesDir(), namecardSettings.getString("namecard_in", ""));
        } else { //값이 false인 경우 (발신)
            //out
            mCheck = new File(getFilesDir(), namecardSettings.getString("namecard_out", ""));
        }
        if (!mCheck.exists()) {
            mCheck = new File(getFilesDir(), namecardSettings.getString("namecard_default", ""));
        }

        String url = "file://" + mCheck.getCanonicalPath() + "?" + urlparams;

        Log.d(TAG, url);
        Log.d(TAG, "[popup-test] showPopupWebView call calling way1");
        return url;
    }

    /**
     * Removing the pending callback ends the one-second checks; clearing the field lets a new
     * monitor start from scratch.
     */
    private void stopOverlayMonitor() {
        if (overlayMonitorHandler != null && overlayMonitorRunnable != null) {
            overlayMonitorHandler.removeCallbacks(overlayMonitorRunnable);
            overlayMonitorRunnable = null;
        }
    }


    /**
     * Checks once a second and re-posts itself while a dialer package is on top. It removes the
     * card when another package is in front, and stops without re-posting once no card is shown.
     */
    private void startOverlayMonitor() {
        stopOverlayMonitor();

        overlayMonitorRunnable = new Runnable() {
            int elapsed = 0;

            @Override
            public void run() {

                if (!isShowPopupView()) {
                    return;
                }

                List<String> dialerPackages = Arrays.asList(
                        "com.android.dialer",
                        "com.google.android.dialer",
                        "com.samsung.android.dialer",
                        "com.sec.android.app.callui",
                        "com.samsung.android.incallui",
                        "com.lge.contacts",
                        "com.solvevo.app.cordova"
                );
                // 현재 최상단 앱 확인
                String topPackage = getTopAppPackage(PersistentService.this.getApplicationContext());
                // A null top package counts as not a dialer, so the card is removed when the
                // foreground app cannot be read.
                if (topPackage != null && dialerPackages.contains(topPackage)) {
                    overlayMonitorHandler.postDelayed(this, 1000);
                    return;
                }

                // 전화앱 아닌 경우 → 오버레이 제거
                Log.i(TAG, "전화앱이 아님 (" + topPackage + ") → 오버레이 제거");
                hiddenPopupWebView(null);
            }
        };

        overlayMonitorHandler.postDelayed(overlayMonitorRunnable, 1000);
    }


    /**
     * Sends a JSON request with a bearer token from "astro_token" and 5-second connect and read
     * timeouts. A null method means POST, and a body is written only for POST. The response is
     * joined line by line without newlines and parsed as JSON. Any failure, including a 4xx or 5xx
     * status (for which getInputStream throws), gives null. It must run off the main thread.
     */
    public JSONObject requestHTTPS(String uri, JSONObject data, String method) {
        BufferedReader reader = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
            String token = getPreferences(getApplicationContext(), "astro_token", "");

            con.setRequestMethod(method != null ? method : "POST");

            con.addRequestProperty("Authorization", "Bearer " + token);

            con.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            if (method == null || "POST".equals(method)) {
                con.setDoOutput(true);

                try (OutputStream os = con.getOutputStream()) {
                    byte[] input = data.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }

            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder resultBuffer = new StringBuilder();

            String inputLine;

            while ((inputLine = reader.readLine()) != null) {
                resultBuffer.append(inputLine);
            }
            return new JSONObject(resultBuffer.toString());
        } catch (Exception e) {
            Log.e(TAG, "", e);

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }
        return null;
    }

    /**
     * Returns null on API 29 and later. Below that, getRunningTasks(1) gives the most recent task,
     * and the package of its top activity is returned when there is one.
     */
    private String getTopAppPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return null;

        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo == null || taskInfo.isEmpty()) return null;

        ComponentName top = taskInfo.get(0).topActivity;
        return top != null ? top.getPackageName() : null;
    }

    /**
     * Runs initOverlayPopup on the main thread: through MainActivity when an instance exists,
     * otherwise through a main-looper Handler. The extra Thread only posts the work.
     */
    public void displayForwardCall(JSONObject data) {
        if (MainActivity.instance != null) {
            MainActivity.instance.runOnUiThread(() -> {
                this.initOverlayPopup(data);
            });
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                mainHandler.post(() -> {
                    this.initOverlayPopup(data);
                });
            }).start();

        }
    }

    private void initOverlayPopup(JSONObject data) {
        Log.i("BROADCAST_ACTION_CALL_JAVASCRIPT", "displayForwardCall : " + data);
        try {
            final File mCheck = new File(getFilesDir(), "www/namecard/cfwd/namecard_cfwd.html");
            // processService always puts "m", so the default text is used only when another caller
            // leaves the key out. m is form-encoded, so spaces become "+", while t uses
            // encodeQueryValue, so spaces become "%20".
            String mValue = URLEncoder.encode(data.optString("m", "착신전환된 호입니다."), "UTF-8");

            String path = "file://" + mCheck.getCanonicalPath() + "?m=" + mValue + "&t=" + encodeQueryValue(data.optString("t", ""));

            Log.i("BROADCAST_ACTION_CALL_JAVASCRIPT", path);
            Log.d(TAG, "[popup-test] showPopupWebView call calling way2");

            showPopupWebView(path);

            Log.i("BROADCAST_ACTION_CALL_JAVASCRIPT", "onReceiveValue result : ");

        } catch (Exception e) {

            Log.e("BROADCAST_ACTION_CALL_JAVASCRIPT", "Error onReceiveValue : " + e.getMessage(), e);

        }
    }

    /**
     * <p>
     * 주어진 상대 경로와 파일명을 결합하여 내부 스토리지의 절대 경로를 생성합니다.
     * </p>
     *
     * @param context   애플리케이션 컨텍스트
     * @param pathNames 파일이 위치할 상대 경로
     * @return 생성된 파일의 절대 경로
     */
    public static String getPath(Context context, String... pathNames) throws IOException {
        // Joins the segments with the path separator under getFilesDir() and canonicalizes the
        // result. For example, ("files", "a.json") gives getFilesDir()/files/a.json.
        File baseDir = context.getFilesDir();

        File file = new File(baseDir, String.join(File.separator, pathNames));

        return file.getCanonicalPath();
    }

    /**
     * <p>
     * 두 파일의 생성 시간을 비교합니다.
     * </p>
     *
     * @param context       애플리케이션 컨텍스트
     * @param beforeCompare 비교 전 파일의 경로 (user_map.json)
     * @param afterCompare  비교 후 파일의 경로 (namecard.json)
     * @return 파일 생성 시간의 비교 결과 (after - before)
     * <ul>
     *     <li>{@code < 0} namecard.json이 user_map.json보다 먼저 생성된 경우 또는 오류 발생 시, 빌드 처리.</li>
     *     <li>{@code >= 0} namecard.json이 user_map.json보다 나중에 생성된 경우 등, 빌드 하지 않음.</li>
     * </ul>
     */
    public static int compareFileCreationTime(Context context, String beforeCompare, String afterCompare) {
        // Returns FileTime.compareTo of the after file against the before file, which is any
        // negative, zero or positive int rather than just -1 or 1. Missing or unreadable files
        // give -1, and API levels below 26 give 0.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BasicFileAttributes beforeAttributes = Files.readAttributes(Paths.get(getPath(context, beforeCompare)), BasicFileAttributes.class);
                BasicFileAttributes afterAttributes = Files.readAttributes(Paths.get(getPath(context, afterCompare)), BasicFileAttributes.class);
                Log.d(TAG, "compareFileCreationTime " + Paths.get(getPath(context, beforeCompare)) + "  lastModifiedTime " + beforeAttributes.lastModifiedTime());
                Log.d(TAG, "compareFileCreationTime " + Paths.get(getPath(context, afterCompare)) + " lastModifiedTime " + afterAttributes.lastModifiedTime());
                Log.d(TAG, "compareFileCreationTime " + afterAttributes.creationTime().compareTo(beforeAttributes.creationTime()));
                return afterAttributes.creationTime().compareTo(beforeAttributes.creationTime());
            } else {
                return 0;
            }
        } catch (Exception giveup) {
            Log.e(TAG, "compareFileCreationTime [" + beforeCompare + ", " + afterCompare + "]", giveup);
            return -1;
        }
    }

    /**
     * <p>
     * 지정된 경로에 파일이 존재하는지 확인합니다.
     * </p>
     *
     * @param context  애플리케이션 컨텍스트
     * @param fileName 확인할 파일의 경로
     * @return 파일 존재 여부
     * <ul>
     *     <li>{@code true} 파일이 존재하는 경우.</li>
     *     <li>{@code false} 파일이 존재하지 않는 경우 또는 IOException 발생 시.</li>
     * </ul>
     */
    public static boolean isFileExists(Context context, String fileName) {
        // getPath failures give false, not an exception.
        try {
            File file = new File(getPath(context, fileName));
            Log.d(TAG, file.toString());
            return file.exists();
        } catch (IOException giveup) {
            Log.e(TAG, "isFileExists [" + fileName + "]", giveup);
            return false;
        }
    }

    /**
     * <p>
     * 상위 디렉토리가 존재하지 않는 경우 생성하고, json 파일을 저장합니다.
     * </p>
     *
     * @param context  애플리케이션 컨텍스트
     * @param fileName 저장할 json 파일의 경로
     * @param content  저장할 json 내용
     */
    public void saveJsonToFile(Context context, String fileName, JSONObject content) throws IOException {
        // getPath's IOException reaches the caller, while a failure to open or write the file is
        // only logged. A null content writes the text "null".
        File file = new File(getPath(context, fileName));

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        Log.i(TAG, "saveJsonToFile [" + fileName + "]");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(String.valueOf(content).getBytes());
        } catch (IOException giveup) {
            Log.e(TAG, "saveJsonToFile [" + fileName + "]", giveup);
        }
    }

    /**
     * <p>
     * 지정된 경로에서 json 파일을 읽어 json 객체로 변환합니다.
     * </p>
     *
     * @param context  애플리케이션 컨텍스트
     * @param fileName 읽어올 json 파일의 경로
     * @return 파일에서 읽은 json 객체
     */
    @Nullable
    public JSONObject readJsonFromFile(Context context, String fileName) {
        // Reads the whole file in one read() and rejects a short read. An empty file reads as "",
        // which fails to parse, so a missing, short, empty or invalid file all give null.
        try {
            File file = new File(getPath(context, fileName));
            Log.i(TAG, "readJsonFromFile [" + fileName + "]");
            try (FileInputStream fis = new FileInputStream(file)) {
                int size = (int) file.length();
                byte[] buffer = new byte[size];

                if (fis.read(buffer) != size) {
                    throw new IOException("Could not read the entire file.");
                }

                String json = new String(buffer, StandardCharsets.UTF_8);
                return new JSONObject(json);
            }
        } catch (Exception giveup) {
            Log.e(TAG, "readJsonFromFile [" + fileName + "]", giveup);
        }
        return null;
    }

    /**
     * <p>
     * 원본 json( {key : {info}} )을 파싱하여 검색용 namecard json을 관리합니다.
     * </p>
     *
     * @param context     애플리케이션 컨텍스트
     * @param origin_path 원본 json 파일 경로
     * @param target_path 생성한 namecard json 파일 경로
     */
    public void buildInformationFromJson(Context context, String origin_path, String target_path) {
        // Turns {key: {fields}} into {"telno": {number: key}, "data": {key: whitelisted fields}}.
        // If one entry is not an object, getJSONObject throws, nothing is saved, and the old
        // namecard.json stays. A number listed under two keys keeps the key seen last.
        try {
            JSONObject originJsonObj = readJsonFromFile(context, origin_path);
            if (originJsonObj == null) {
                return;
            }

            JSONObject newJsonObj = new JSONObject();
            JSONObject telJsonObj = new JSONObject();
            JSONObject dataJsonObj = new JSONObject();

            newJsonObj.put("telno", telJsonObj);
            newJsonObj.put("data", dataJsonObj);
            Iterator<String> keys = originJsonObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject jsonObject = originJsonObj.getJSONObject(key);
                Log.i(TAG, "jsonObject :: " + key + ": " + jsonObject);
                JSONObject temp = new JSONObject();

                for (String userInfoFilterKey : userInfoFilterKeys) {
                    if (jsonObject.has(userInfoFilterKey)) {
                        temp.put(userInfoFilterKey, jsonObject.get(userInfoFilterKey));
                    }
                }

                dataJsonObj.put(key, temp);

                // 전화번호는 키값이 있을 경우에만 처리
                for (String value : userInfoTelnoKeys) {
                    if (!jsonObject.has(value)) {
                        Log.w(TAG, jsonObject.toString() + " has not key ::" + value);
                        continue;
                    }
                    String telno = jsonObject.getString(value);
                    if (telno != null && !telno.trim().isEmpty()) {
                        telno = telno.trim();
                        // A trimmed number longer than 7 characters that starts with "+82" or "82"
                        // has that prefix replaced by "0". "+821012345678" becomes "01012345678",
                        // and "8221234567" becomes "021234567".
                        if (telno.length() > 7 && (telno.startsWith("82") || telno.startsWith("+82"))) {
                            telno = telno.replaceFirst("^\\+82", "0").replaceFirst("^82", "0");
                        }
                        telJsonObj.put(telno, key);
                    }
                }
                // 생성되는 json 구조
                //    "data" : { key : { userInfoFilterKeys 에 해당하는 정보 }, ... }
                //    "telno" : { 전화번호 : key, ... }
            }
            Log.i("jsonObject", String.valueOf(telJsonObj));
            saveJsonToFile(context, target_path, newJsonObj);
        } catch (Exception e) {
            Log.e(TAG, "buildInformationFromJson [" + origin_path + "]", e);
        }
    }

    /**
     * <p>
     * 전화번호를 검사하여 namecard url 파라미터를 생성합니다.
     * </p>
     *
     * @param context 애플리케이션 컨텍스트
     * @param path    namecard json 파일 경로
     * @param tel     검사할 전화번호
     * @return 전화번호와 연결된 namecard url 파라미터
     * <ul>
     *     <li>{@code null} Exception 발생 또는 해당 정보가 존재하지 않는 경우.</li>
     *     <li>{@code String} 검색 결과 정보를 url param 형태로 반환.</li>
     * </ul>
     */
    @SuppressLint("LongLogTag")
    @Nullable
    private String checkPhoneNumber(Context context, String path, String tel) {
        // An empty or blank tel gives null. A missing index file makes readJsonFromFile return
        // null, and the resulting exception is caught, so the caller also gets null and takes the
        // remote path.
        try {
            if (tel != null && !tel.trim().isEmpty()) {
                JSONObject checkElement = readJsonFromFile(context, path);
                tel = tel.trim();

                JSONObject telnoObj = (JSONObject) checkElement.get("telno");
                if (telnoObj != null && telnoObj.has(tel)) {
                    String key = telnoObj.getString(tel);
                    if (key != null && !key.trim().isEmpty()) {
                        JSONObject infoObj = (JSONObject) ((JSONObject) checkElement.get("data")).get(key.trim());
                        if (infoObj == null) {
                            return null;
                        }
                        String result = "";

                        // Builds a query from every stored field in the entry's key order. Number
                        // fields are hyphen-formatted and the others encoded as they are; {name:
                        // "A B", mobile_no: "01012345678"} becomes
                        // "name=A%20B&mobile_no=010-1234-5678".
                        Iterator<String> iterator = infoObj.keys();
                        while (iterator.hasNext()) {
                            String tempKey = iterator.next();

                            if (!result.isEmpty()) {
                                result += "&";
                            }

                            if (Arrays.asList(userInfoTelnoKeys).contains(tempKey)) {
                                result += tempKey + "=" + encodeQueryValue(formatPhoneNumber(infoObj.getString(tempKey)));
                            } else {
                                result += tempKey + "=" + encodeQueryValue(infoObj.getString(tempKey));
                            }
                        }

                        return result;
                    }
                }

                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "checkPhoneNumber [" + path + "]", e);
        }
        return null;
    }

    /**
     * URLEncoder writes spaces as "+" and a literal plus as "%2B", so replacing "+" afterwards
     * changes only spaces: "A B+C" becomes "A+B%2BC" and then "A%20B%2BC".
     */
    private static String encodeQueryValue(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * <p>
     * 명함 url에서 파라미터를 json 형태로 파싱하여 반환합니다.
     * </p>
     *
     * @param url 명함 url
     * @return url에서 파싱한 파라미터 json 객체
     * <ul>
     *     <li>{@code null} ? 이 없어 url에 param 정보가 부족한 경우.</li>
     *     <li>{@code JSONObject} 파싱한 param json 객체 반환.</li>
     * </ul>
     */
    public JSONObject getParamsFromUrl(String url) {
        // Splits the query on "&" and then "=". Values stay encoded as in the URL. Pairs with an
        // empty key or value are skipped, and "a=b=c" keeps only "b". For "?x=1&y&=z" the result
        // is {x: "1"}, and a URL without "?" gives null.
        JSONObject result = new JSONObject();
        int endIndex = url.indexOf("?");

        if (endIndex < 0) {
            return null;
        }
        String[] params = url.substring(endIndex + 1).split("&");

        for (String param : params) {
            String key = "";
            try {
                key = param.split("=")[0];
            } catch (Exception e) {

            }

            String value = "";
            try {
                value = param.split("=")[1];
            } catch (Exception e) {

            }

            try {
                if (!key.isEmpty() && !value.isEmpty()) {
                    result.put(key, value);
                }
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }


        }
        return result;
    }
}
