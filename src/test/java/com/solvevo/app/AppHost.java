package com.solvevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.solvevo.app.cordova.MainActivity;
import com.solvevo.app.hybrid.util.PrefUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Plays the host's part in tests: starts the app as Android does and plays the web app's bridge calls. */
public final class AppHost {
    /** CordovaActivity gives its web view this id. */
    public static final int WEB_VIEW_ID = 100;

    private AppHost() {
    }

    /** A fresh process: PrefUtils is set up anew from this test's Application. */
    public static void newProcess() {
        try {
            Field field = PrefUtils.class.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PrefUtils.init(RuntimeEnvironment.getApplication());
    }

    /** The host's start up to the launcher activity, not yet created. */
    public static ActivityController<MainActivity> build(Intent intent) {
        newProcess();
        Robolectric.setupContentProvider(InitializationProvider.class);
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        return build(intent).setup();
    }

    public static MainActivity start() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    public static CordovaWebView webView(MainActivity activity) {
        return ((SystemWebView) activity.findViewById(WEB_VIEW_ID)).getCordovaWebView();
    }

    public static String loadedUrl(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) activity.findViewById(WEB_VIEW_ID)).getLastLoadedUrl();
    }

    /** Presses a dialog's button; its handler runs on the main looper. */
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** Calls the plugin as Cordova's bridge does; returns the first result, or null when none came in five seconds. */
    public static PluginResult exec(MainActivity activity, String action, Object... args) throws Exception {
        BlockingQueue<PluginResult> results = new ArrayBlockingQueue<>(4);
        send(activity, results, action, args);
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PluginResult result = results.poll(20, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /** Calls the plugin for an action that answers nothing; returns what execute returned. */
    public static boolean call(MainActivity activity, String action, Object... args) throws Exception {
        boolean handled = send(activity, new ArrayBlockingQueue<>(4), action, args);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static boolean send(MainActivity activity, BlockingQueue<PluginResult> results, String action, Object... args)
            throws Exception {
        CordovaWebView webView = webView(activity);
        CallbackContext callback = new CallbackContext("test", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // The WebView calls the bridge on its own background thread, not on the main looper.
        FutureTask<Boolean> bridge = new FutureTask<>(
                () -> webView.getPluginManager().getPlugin("GntelPlugin").execute(action, new JSONArray(args), callback));
        new Thread(bridge).start();
        return bridge.get();
    }
}
