/*
 * Checks what MainActivity's start leaves behind. It checks the launch page loaded during create.
 * After the rest of the lifecycle it checks the GntelPlugin registered with the web view,
 * FLAG_SECURE on the window, the default flags in the UserInfo preferences, and the app observer
 * reporting the foreground.
 */
package com.solvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.webkit.WebView;

import com.solvevo.app.cordova.MainActivity;
import com.solvevo.app.hybrid.GntelPlugin;
import com.solvevo.app.hybrid.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsLaunchPageWithPluginDefaultsAndForeground() {
        // Only create runs here, so the URL checked next is the one loaded during create, before
        // start or resume.
        ActivityController<MainActivity> controller = AppHost.build(new Intent(Intent.ACTION_MAIN)).create();
        MainActivity activity = controller.get();
        assertEquals("https://localhost/index.html", shadowOf((WebView) activity.findViewById(AppHost.WEB_VIEW_ID)).getLastLoadedUrl());
        controller.start().postCreate(null).resume().visible();

        assertTrue(AppHost.webView(activity).getPluginManager().getPlugin("GntelPlugin") instanceof GntelPlugin);
        // Masks the window flags; a non-zero result means FLAG_SECURE is set.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences userInfo = activity.getSharedPreferences("UserInfo", 0);
        assertEquals("N", userInfo.getString("FCM_remoteMessage", null));
        assertEquals("N", userInfo.getString("EXTRA_STATE_OFFHOOK", null));
        assertEquals("Y", userInfo.getString("strNameCard", null));
        assertEquals("N", userInfo.getString("JSON_IS_MAKED", null));

        // Checked after resume and visible.
        assertTrue(MyApplication.appObserver.isAppInForeground());
    }
}
