/*
 * Calls the app's Cordova plugin actions through AppHost, as the web page would, and checks their
 * effects: the log buffer, opening URLs and custom schemes, the permission flow, preferences and
 * name card settings, and the listing of name card templates. Actions that answer go through exec,
 * which returns the first PluginResult. Actions that only act go through call. Their effects are
 * then read from the activity shadow, from SharedPreferences or from the result messages.
 */
package com.solvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.solvevo.app.cordova.MainActivity;
import com.solvevo.app.hybrid.util.PrefUtils;

import java.io.File;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    @Test
    public void logBufferKeepsTheNewestLinesUpToItsCapacity() throws Exception {
        MainActivity activity = AppHost.start();
        // Capacity 2 with three lines pushed, so the oldest line, one, is dropped.
        AppHost.call(activity, "setLogCapacity", "2");
        AppHost.call(activity, "pushGLog", "I", "one");
        AppHost.call(activity, "pushGLog", "I", "two");
        AppHost.call(activity, "pushGLog", "W", "three");

        // getGLog returns the lines joined by newlines. Each line ends in its level, a spaced
        // colon and the message.
        String[] lines = AppHost.exec(activity, "getGLog").getStrMessage().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(" I : two"));
        assertTrue(lines[1].endsWith(" W : three"));
    }

    @Test
    public void deviceActionsOpenUrlsAndCheckTheDevice() throws Exception {
        MainActivity activity = AppHost.start();
        // Only the form of the value is checked, 0 or 1, because the answer depends on the device.
        String rooted = AppHost.exec(activity, "checkRooting").getMessage();
        assertTrue(rooted.equals("0") || rooted.equals("1"));
        assertTrue(AppHost.call(activity, "initCallgate", "user"));

        // openExtUrl answers with Launched: plus the URL and starts an ACTION_VIEW activity in a
        // new task.
        assertEquals("Launched: https://example.org/page", AppHost.exec(activity, "openExtUrl", "https://example.org/page").getStrMessage());
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/page", external.getDataString());
        assertTrue((external.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A custom-scheme URL is passed unchanged as the data of the next started activity.
        AppHost.call(activity, "loadCustomScheme", "intent-app://open?id=7");
        assertEquals("intent-app://open?id=7", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void checkPermissionsAsksAndTheNextStartAsksAgain() throws Exception {
        MainActivity activity = AppHost.start();
        // On the first start, no permission is requested and the check flag is N.
        assertNull("the first start asks nothing", shadowOf(activity).getLastRequestedPermission());
        assertEquals("N", PrefUtils.getInstance().getPermissionCheckYN());

        AppHost.call(activity, "checkPermissions");
        // checkPermissions starts two activities for result, in this order: the permission
        // request, then the overlay settings screen for this package.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.solvevo.app.cordova", overlay.getDataString());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 1023 and must include contacts and phone state. An alert dialog
        // with the expected title also appears, and the flag turns Y.
        assertEquals(1023, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        assertEquals("배터리 사용량 최적화", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("Y", PrefUtils.getInstance().getPermissionCheckYN());

        // With the flag at Y, a new start asks for permissions again.
        assertNotNull(shadowOf(AppHost.start()).getLastRequestedPermission());
    }

    @Test
    public void settingsActionsStorePreferencesAndNameCardSettings() throws Exception {
        MainActivity activity = AppHost.start();
        SharedPreferences userInfo = activity.getSharedPreferences("UserInfo", 0);

        // putPreferences stores alternating keys and values in UserInfo.
        assertTrue(AppHost.call(activity, "putPreferences", "cm_my_dn", "1001", "cm_token", "t1"));
        assertEquals("1001", userInfo.getString("cm_my_dn", null));
        assertEquals("t1", userInfo.getString("cm_token", null));
        // An odd count fails with an error result and stores none of the pairs, not even the
        // complete first one.
        PluginResult odd = AppHost.exec(activity, "putPreferences", "a", "1", "b");
        assertEquals(PluginResult.Status.ERROR.ordinal(), odd.getStatus());
        assertEquals("values mismatch key-value pairs", odd.getStrMessage());
        assertFalse(userInfo.contains("a"));

        // One number is stored under both strOUT_NUMBER and call.toNumber.
        AppHost.call(activity, "setCallToNumber", "0212345678");
        assertEquals("0212345678", userInfo.getString("strOUT_NUMBER", null));
        assertEquals("0212345678", userInfo.getString("call.toNumber", null));

        // Six values, in order: incoming top, height and width, then outgoing top, height and
        // width. An empty value is not stored at all.
        AppHost.call(activity, "setProfileLayout", "100", "0.3", "", "40", "0.2", "0.8");
        assertEquals("100", userInfo.getString("profile_incoming_top", null));
        assertEquals("0.3", userInfo.getString("profile_incoming_height", null));
        assertFalse(userInfo.contains("profile_incoming_width"));
        assertEquals("0.8", userInfo.getString("profile_outgoing_width", null));

        // The prefix is joined to each template name. A blank namecard_out is replaced by the
        // prefixed default template.
        AppHost.exec(activity, "setNamecardSettings", "company/",
                "{\"namecard_default\":\"default.html\",\"namecard_in\":\"in.html\",\"namecard_out\":\" \",\"is_show\":true}");
        JSONObject settings = new JSONObject(AppHost.exec(activity, "getNamecardSettings").getMessage());
        assertEquals("company/default.html", settings.getString("namecard_default"));
        assertEquals("company/in.html", settings.getString("namecard_in"));
        assertEquals("company/default.html", settings.getString("namecard_out"));
        assertTrue(settings.getBoolean("is_show"));
    }

    @Test
    public void nameCardsListGivesSortedHtmlNames() throws Exception {
        MainActivity activity = AppHost.start();
        File folder = new File(activity.getFilesDir(), "www/namecard");
        assertTrue(folder.mkdirs());
        for (String name : new String[]{"namecard_out.html", "namecard_in.html", "style.css"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        // Only .html files are listed, sorted and comma-joined. A missing folder gives an empty
        // string.
        assertEquals("namecard_in.html,namecard_out.html", AppHost.exec(activity, "getNameCardsList", "www/namecard").getStrMessage());
        assertEquals("", AppHost.exec(activity, "getNameCardsList", "www/missing").getStrMessage());
    }
}
