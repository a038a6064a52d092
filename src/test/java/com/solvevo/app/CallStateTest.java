/*
 * Sends phone-state broadcasts through the app's receivers, then checks what they leave in the
 * UserInfo preferences and which services start or stop. phoneState builds the broadcast intents.
 * broadcast sends one and drains the main looper, so the receivers have run before any assertion.
 * The first test follows a call from ringing through off-hook to idle, then a ringing sent under a
 * custom test action. The second makes the foreground start throw, then follows the fallback
 * through ServiceStarterActivity.
 */
package com.solvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solvevo.app.hybrid.activity.ServiceStarterActivity;
import com.solvevo.app.hybrid.receiver.CallBroadcastReceiver;
import com.solvevo.app.hybrid.service.CallingService;
import com.solvevo.app.hybrid.service.PersistentService;
import com.solvevo.app.hybrid.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallStateTest {
    /**
     * Builds a PHONE_STATE_CHANGED intent with the given state. The incoming-number extra is added
     * only when number is non-null, so phoneState(OFFHOOK, null) carries no number.
     */
    static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        return number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    static void broadcast(Application app, Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before this returns. Without it, the
        // assertions that follow would read preferences the receiver has not yet written.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ComponentName persistentService(Application app) {
        return new ComponentName(app, PersistentService.class);
    }

    @Test
    public void ringingStartsTheCardServiceAndIdleHidesItAndStopsIt() throws Exception {
        // Resets PrefUtils so that this test does not reuse an instance left over from another
        // test.
        AppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Card input with is_show on and the default and incoming templates, so the service
        // started later has a card to show.
        NameCardTest.writeCardInput(app, true, "namecard_default.html", "namecard_in.html");
        SharedPreferences userInfo = app.getSharedPreferences("UserInfo", 0);

        broadcast(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01012345678"));
        assertEquals("Y", userInfo.getString("EXTRA_STATE_RINGING", null));
        assertEquals("N", userInfo.getString("EXTRA_STATE_IDLE", null));
        assertEquals("true", userInfo.getString("call.isIncoming", null));
        assertEquals("01012345678", userInfo.getString("call.incommingNumber", null));
        assertEquals("01012345678", userInfo.getString("strIN_NUMBER", null));
        assertEquals("01012345678", PrefUtils.getInstance().getOutgoingNumber());
        // The ringing broadcast is expected to have started PersistentService. Its intent is kept
        // so the service can be run by hand later, because the started-services list only records
        // the start.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(persistentService(app), start.getComponent());

        // A second ringing with another number right after the first is expected to be ignored,
        // leaving strIN_NUMBER at the first number.
        broadcast(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0299998888"));
        assertEquals("the same state within a second", "01012345678", userInfo.getString("strIN_NUMBER", null));
        // Off-hook without a number leaves call.isIncoming at true and starts no further service.
        broadcast(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        assertEquals("no number", "true", userInfo.getString("call.isIncoming", null));
        assertNull(shadowOf(app).getNextStartedService());

        // Runs the recorded intent through a real PersistentService. One overlay card appears, and
        // CallingService is started.
        NameCardTest.startService(start);
        assertEquals(1, NameCardTest.overlays(app).size());
        assertEquals(new ComponentName(app, CallingService.class), shadowOf(app).getNextStartedService().getComponent());

        // Idle is expected to remove the card, flip the three state flags, set FCM_removePopup to
        // Y, clear the incoming number and stop PersistentService.
        broadcast(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, "01012345678"));
        assertTrue(NameCardTest.overlays(app).isEmpty());
        assertEquals("Y", userInfo.getString("EXTRA_STATE_IDLE", null));
        assertEquals("N", userInfo.getString("EXTRA_STATE_RINGING", null));
        assertEquals("N", userInfo.getString("EXTRA_STATE_OFFHOOK", null));
        assertEquals("Y", userInfo.getString("FCM_removePopup", null));
        assertEquals("", userInfo.getString("strIN_NUMBER", null));
        assertEquals(persistentService(app), shadowOf(app).getNextStoppedService().getComponent());

        // A ringing state sent under the custom TEST_INCOMING_CALL action is handled like a real
        // ringing broadcast.
        broadcast(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0211112222").setAction("com.solvevo.app.cordova.TEST_INCOMING_CALL"));
        assertEquals("test call", "Y", userInfo.getString("EXTRA_STATE_RINGING", null));
        assertEquals(persistentService(app), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void refusedForegroundStartGoesThroughServiceStarterActivity() {
        AppHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // A context whose startForegroundService always throws IllegalStateException, as a start
        // refused by the platform would.
        ContextWrapper background = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed to start the service in the foreground");
            }
        };
        // The receiver is called directly with this context. An off-hook with a number stores
        // call.isIncoming as false.
        new CallBroadcastReceiver().onReceive(background, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0212345678"));
        assertEquals("false", app.getSharedPreferences("UserInfo", 0).getString("call.isIncoming", null));

        // Instead of the service, ServiceStarterActivity is expected to start, with
        // FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs to start an activity.
        Intent starter = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, ServiceStarterActivity.class), starter.getComponent());
        assertTrue((starter.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Creating the activity alone is enough: it starts PersistentService and is already
        // finishing.
        ActivityController<ServiceStarterActivity> activity = Robolectric.buildActivity(ServiceStarterActivity.class, starter).create();
        assertEquals(persistentService(app), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(activity.get().isFinishing());
    }
}
