/*
 * Covers two paths from a call to an overlay. The first is the forwarded-call card, which needs
 * the call API to accept both the number and the token. The second is the push popup, which shows
 * a prologue page during the call and opens an epilogue page afterwards. cardForCall and pushPopup
 * each drive one call and return what was shown or opened, so the tests only compare URLs. The
 * services run by hand through Robolectric controllers, with waits for work done off the main
 * thread.
 */
package com.solvevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.solvevo.app.cordova.MainActivity;
import com.solvevo.app.hybrid.service.CallingService;
import com.solvevo.app.hybrid.service.PersistentService;
import com.solvevo.app.stubs.CallApiServer;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ForwardCallAndPushTest {
    /**
     * A number that the call API is set up to treat as forwarded.
     */
    private static final String FORWARDED = "0299990000";

    /**
     * Expected URL of the forward card: the canonical path of namecard_cfwd.html under the files
     * directory, with the mention and the number as the m and t query parameters.
     */
    private static String cfwdCard(Context context, String mention, String number) throws Exception {
        return "file://" + new File(context.getFilesDir(), "www/namecard/cfwd/namecard_cfwd.html").getCanonicalPath()
                + "?m=" + mention + "&t=" + number;
    }

    /** Starts the card service for an incoming call once the call API has answered; returns the shown card's URL or null. */
    private static String cardForCall(Application app, CallApiServer api, String number) throws Exception {
        // Count of call API answers before this call, so the wait below ends only on an answer to
        // this call.
        int answered = api.answered();
        PersistentService.putPreferences(app, "call.isIncoming", "true", "call.incommingNumber", number);
        // A null intent makes the service read the call from the preferences set just above.
        ServiceController<PersistentService> service = NameCardTest.startService(null);
        AppHost.waitFor(() -> api.answered() > answered);
        // A short pause after the answer, followed by idling the main looper, lets the card appear
        // before the overlays are read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = NameCardTest.overlays(app);
        // Null when no overlay web view was added.
        String url = views.isEmpty() ? null : shadowOf((WebView) views.get(0)).getLastLoadedUrl();
        // Destroying the service ends this call before the next one in the same test.
        service.destroy();
        return url;
    }

    @Test
    public void forwardedCallShowsTheForwardCardOnlyForForwardedNumbersAndTheRightToken() throws Exception {
        AppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        NameCardTest.writeCardInput(app, true, "namecard_default.html", "cfwd/namecard_cfwd.html");
        try (CallApiServer api = new CallApiServer("astro-token", Set.of(FORWARDED))) {
            // The API URL and token point the service at the local call API. forward_call_mention
            // becomes the m parameter, with its space encoded as a plus sign.
            PersistentService.putPreferences(app, "astro_api_url", api.url(), "astro_token", "astro-token",
                    "cm_api_url", "https://callmanager.example/api/", "cm_my_dn", "1001", "cm_token", "cm-token",
                    "forward_call_mention", "forwarded call");
            assertEquals(cfwdCard(app, "forwarded+call", FORWARDED), cardForCall(app, api, FORWARDED));

            // With a token the server does not accept, no card is expected.
            PersistentService.putPreferences(app, "astro_token", "other-token");
            assertEquals("wrong token", null, cardForCall(app, api, "0211112222"));
            PersistentService.putPreferences(app, "astro_token", "astro-token");
            // With the right token but a number outside the forwarded set, again no card is
            // expected.
            assertEquals("not forwarded", null, cardForCall(app, api, "0211112222"));
        }
    }

    @Test
    public void checkForwardCallBackShowsTheForwardCardOfTheRunningService() throws Exception {
        // Through the bridge, checkForwardCallBack with JSON m and t is expected to load the
        // forward card into the running service's overlay.
        MainActivity activity = AppHost.start();
        NameCardTest.writeCardInput(activity, false, "cfwd/namecard_cfwd.html");
        NameCardTest.startService(null);

        AppHost.call(activity, "checkForwardCallBack", "{\"m\":\"fwd\",\"t\":\"" + FORWARDED + "\"}");
        List<View> views = NameCardTest.overlays(activity.getApplication());
        assertEquals(1, views.size());
        assertEquals(cfwdCard(activity, "fwd", FORWARDED), shadowOf((WebView) views.get(0)).getLastLoadedUrl());
    }

    /**
     * Runs a push popup from a call: the PHONE_STATE broadcast starts PersistentService, which starts CallingService;
     * the popup shows, then gives way to the epilogue when the call ends or the web app removes it during the call,
     * answered or still ringing.
     */
    private static Intent pushPopup(Application app, boolean answered, boolean removedDuringCall) throws Exception {
        // Clears service starts recorded by an earlier call in the same test, so the next recorded
        // start belongs to this call.
        shadowOf(app).clearStartedServices();
        // Popup settings: FCM_top 10, FCM_height 50% and FCM_width 80 are read as percentages of
        // the screen. FCM_remoteMessage stays N until CallingService is running.
        PersistentService.putPreferences(app, "FCM_prologue", "https://push.example/prologue", "FCM_epilogue", "https://push.example/epilogue",
                "FCM_busy_epilogue", "https://push.example/busy", "FCM_top", "10", "FCM_height", "50%", "FCM_width", "80",
                "FCM_align", "left", "FCM_removePopup", "N", "FCM_remoteMessage", "N");
        CallStateTest.broadcast(app, CallStateTest.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0212340000"));
        NameCardTest.startService(shadowOf(app).getNextStartedService());
        Intent calling = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, CallingService.class), calling.getComponent());
        // CallingService is built from the intent that PersistentService recorded, because
        // Robolectric only records a service start and does not run the service.
        CallingService service = Robolectric.buildService(CallingService.class, calling).create().startCommand(0, 1).get();
        // After FCM_remoteMessage turns Y, the wait expects exactly one overlay on the service's
        // window manager.
        PersistentService.putPreferences(app, "FCM_remoteMessage", "Y");
        AppHost.waitFor(() -> NameCardTest.overlays(service).size() == 1);

        WebView popup = (WebView) NameCardTest.overlays(service).get(0);
        assertEquals("https://push.example/prologue", shadowOf(popup).getLastLoadedUrl());
        DisplayMetrics metrics = NameCardTest.screen(app);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
        assertEquals(Gravity.LEFT | Gravity.TOP, params.gravity);
        // Percentages are applied by dividing by 100/p. On a 480-pixel-wide screen, width 80 gives
        // 480 / 1.25 = 384. Height 50 halves heightPixels, and top 10 is a tenth of heightPixels.
        assertEquals((int) (metrics.widthPixels / (100f / 80)), params.width);
        assertEquals((int) (metrics.heightPixels / (100f / 50)), params.height);
        assertEquals((int) (metrics.heightPixels / (100f / 10)), params.y);

        // Answering means an off-hook broadcast before the end. Without it, the call counts as
        // ringing only.
        if (answered) {
            CallStateTest.broadcast(app, CallStateTest.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0212340000"));
        }
        // The call ends either through the web app setting FCM_removePopup during the call or
        // through an idle broadcast. Either way the popup overlay must go away.
        if (removedDuringCall) {
            PersistentService.putPreferences(app, "FCM_removePopup", "Y");
        } else {
            CallStateTest.broadcast(app, CallStateTest.phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0212340000"));
        }
        AppHost.waitFor(() -> NameCardTest.overlays(service).isEmpty());
        // The activity started after the popup carries the epilogue URL as its data.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushPopupShowsThenGivesWayToTheEpilogueOfTheCall() throws Exception {
        AppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // A call that was never answered opens the busy epilogue, whether it ended or was removed
        // while ringing. Only the answered call opens the normal epilogue.
        assertEquals("call ended", "https://push.example/busy", pushPopup(app, false, false).getDataString());
        assertEquals("removed after answering", "https://push.example/epilogue", pushPopup(app, true, true).getDataString());
        assertEquals("removed while ringing", "https://push.example/busy", pushPopup(app, false, true).getDataString());
    }
}
