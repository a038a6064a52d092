/*
 * Checks the name card overlay that PersistentService shows during a call: which template it
 * loads, which user fields go in the query, the size and position of its window, and when
 * namecard.json is rebuilt from the user map. writeCardInput lays down the settings and files the
 * service reads. startService runs the service with a null or given intent and drains the main
 * looper. overlays reads the web views added to the window manager, and every test checks them
 * afterwards.
 */
package com.solvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.solvevo.app.hybrid.service.PersistentService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NameCardTest {
    /**
     * User map read by the service. u1 has mobile and caller-id numbers plus an extra secret
     * field; u2 has only an etc_no in international form. Together they let the tests check both
     * number normalising and field filtering.
     */
    static final String USER_MAP = "{\"u1\":{\"name\":\"Kim Ara\",\"mobile_no\":\"01012345678\",\"cid_no\":\"+82212345678\","
            + "\"email\":\"ara@example.org\",\"secret\":\"x\"},\"u2\":{\"name\":\"Lee\",\"etc_no\":\"821099998888\"}}";

    /** What the web app leaves in the files directory: the card settings, the user map and the templates. */
    static void writeCardInput(Context context, boolean isShow, String... templates) throws Exception {
        // Template paths are relative to the files directory. commit writes synchronously, so the
        // service sees the settings at once.
        context.getSharedPreferences("namecardSettings", Context.MODE_PRIVATE).edit()
                .putString("namecard_default", "www/namecard/namecard_default.html")
                .putString("namecard_in", "www/namecard/namecard_in.html")
                .putString("namecard_out", "www/namecard/namecard_out.html")
                .putBoolean("is_show", isShow).commit();
        // The user map sits in a subfolder named files inside getFilesDir.
        write(new File(context.getFilesDir(), "files/user_map.json"), USER_MAP);
        for (String template : templates) {
            // Each template is a bare page; only its existence and path matter.
            write(new File(context.getFilesDir(), "www/namecard/" + template), "<html></html>");
        }
    }

    static void write(File file, String text) throws Exception {
        // Creates missing parent folders first, because Files.write does not create them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The display the overlays are sized against. */
    static DisplayMetrics screen(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /** The overlay web views added to the window manager (activity windows left out). */
    static List<View> overlays(Context context) {
        // The shadow window manager lists every added view. Keeping only WebView instances leaves
        // out activity windows and other views.
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews().stream().filter(view -> view instanceof WebView).collect(Collectors.toList());
    }

    static String template(Context context, String name) throws Exception {
        // File URL of a template, built from its canonical path, in the form the tests compare
        // against the card's loaded URL.
        return "file://" + new File(context.getFilesDir(), "www/namecard/" + name).getCanonicalPath();
    }

    static ServiceController<PersistentService> startService(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1. Idling afterwards runs posted work, so
        // the card is in place before the caller checks.
        ServiceController<PersistentService> service = Robolectric.buildService(PersistentService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void incomingCardShowsTheUsersFieldsSizedByTheProfileLayout() throws Exception {
        AppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        writeCardInput(app, true, "namecard_default.html", "namecard_in.html", "namecard_out.html");
        // abc is not a number, so profile_incoming_width is ignored and the card keeps its default
        // width of 90 percent of the screen.
        PersistentService.putPreferences(app, "call.isIncoming", "true", "call.incommingNumber", "01012345678",
                "profile_incoming_top", "100", "profile_incoming_height", "0.3", "profile_incoming_width", "abc");

        // The service is expected to have gone to the foreground with a notification carrying a
        // fixed title.
        PersistentService service = startService(null).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Mobile Office", notification.extras.getString(Notification.EXTRA_TITLE));

        // namecard.json maps each normalised number to a user id: 01012345678 stays as it is,
        // +82212345678 becomes 0212345678 and 821099998888 becomes 01099998888. Fields outside the
        // card's set, such as secret, are dropped.
        JSONObject namecard = new JSONObject(Files.readString(new File(app.getFilesDir(), "files/namecard.json").toPath()));
        assertEquals("u1", namecard.getJSONObject("telno").getString("01012345678"));
        assertEquals("u1", namecard.getJSONObject("telno").getString("0212345678"));
        assertEquals("u2", namecard.getJSONObject("telno").getString("01099998888"));
        assertFalse(namecard.getJSONObject("data").getJSONObject("u1").has("secret"));

        List<View> views = overlays(app);
        assertEquals(1, views.size());
        WebView card = (WebView) views.get(0);
        String url = shadowOf(card).getLastLoadedUrl();
        // The query starts with the mobile number formatted with dashes and ends with the
        // URL-encoded name and email, with the space as %20 and @ as %40.
        assertTrue(url, url.startsWith(template(app, "namecard_in.html") + "?mobile_no=010-1234-5678&"));
        assertTrue(url, url.endsWith("&name=Kim%20Ara&email=ara%40example.org"));
        DisplayMetrics metrics = screen(app);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) card.getLayoutParams();
        // Top 100 is taken as pixels, and height 0.3 as a fraction of the screen height.
        assertEquals(100, params.y);
        assertEquals((int) (metrics.heightPixels * 0.3f), params.height);
        assertEquals("a bad value keeps the default", (int) (metrics.widthPixels * 0.9f), params.width);

        ((PersistentService.WebAppInterface) shadowOf(card).getJavascriptInterface("Native")).hiddenPopupProfile();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays(app).isEmpty());
    }

    @Test
    public void outgoingCardFallsBackToTheDefaultTemplateAndGoesWithTheTask() throws Exception {
        AppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // An accelerometer is added so the service has a sensor for its orientation listener.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        writeCardInput(app, true, "namecard_default.html");
        // Outgoing call: only namecard_default exists, so the outgoing template falls back to it.
        // Width 200 is in pixels.
        PersistentService.putPreferences(app, "call.isIncoming", "false", "call.toNumber", "01099998888", "profile_outgoing_width", "200");

        ServiceController<PersistentService> service = startService(null);
        WebView card = (WebView) overlays(app).get(0);
        // The query carries only u2's fields, etc_no then name.
        assertEquals(template(app, "namecard_default.html") + "?etc_no=821099998888&name=Lee", shadowOf(card).getLastLoadedUrl());
        DisplayMetrics metrics = screen(app);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) card.getLayoutParams();
        assertEquals(200, params.width);
        // Without profile_outgoing_top, the card sits at 6 percent of the screen height.
        assertEquals((int) (metrics.heightPixels * 0.06f), params.y);

        // Removing the task removes the card and stops the service, but the orientation listener
        // stays registered until destroy.
        service.get().onTaskRemoved(new Intent());
        assertTrue(overlays(app).isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("orientation listener", 1, shadowOf(sensors).getListeners().size());
        service.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void noCardWhenIsShowIsOff() throws Exception {
        AppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        writeCardInput(app, false, "namecard_default.html", "namecard_in.html");
        PersistentService.putPreferences(app, "call.isIncoming", "true", "call.incommingNumber", "01012345678");

        PersistentService service = startService(null).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(overlays(app).isEmpty());
    }

    @Test
    public void namecardJsonIsRebuiltOnlyWhenOlderThanTheUserMap() throws Exception {
        AppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        writeCardInput(app, true, "namecard_default.html");
        File namecard = new File(app.getFilesDir(), "files/namecard.json");
        // A namecard.json written after the user map counts as newer and must be kept unchanged.
        write(namecard, "{\"telno\":{},\"data\":{}}");
        PersistentService.putPreferences(app, "call.incommingNumber", "01012345678");
        startService(null).destroy();
        assertEquals("newer: kept", "{\"telno\":{},\"data\":{}}", Files.readString(namecard.toPath()));

        // The pause gives the rewritten user map a later modification time than namecard.json.
        Thread.sleep(20);
        File userMap = new File(app.getFilesDir(), "files/user_map.json");
        assertTrue(userMap.delete());
        write(userMap, USER_MAP);
        PersistentService.putPreferences(app, "call.incommingNumber", "01012345678");
        startService(null);
        // Now older than the user map, namecard.json is rebuilt with the number, and the card
        // shows.
        assertTrue("older: rebuilt", Files.readString(namecard.toPath()).contains("01012345678"));
        assertEquals(1, overlays(app).size());
    }
}
