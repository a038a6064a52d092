package com.solvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.solvevo.app.cordova.MainActivity;
import com.solvevo.app.hybrid.GUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SchemeAndArsTest {
    /**
     * The title arsPrompt and the prompt test use to tell the ARS prompt apart from other dialogs,
     * such as the update dialog.
     */
    private static final String ARS_TITLE = "보이는 ARS 앱 설치";

    /**
     * The number is appended without URL encoding, so the tests pass digits only.
     */
    private static Intent schemeIntent(String number) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("gntel://call?number=" + number));
    }

    /** The ARS prompt, once the start's delayed check has run; null when none shows. */
    private static AlertDialog arsPrompt(MainActivity activity) throws InterruptedException {
        AppHost.waitFor(() -> AppHost.loadedUrl(activity).startsWith("file://"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can give a dismissed dialog or one of another kind; checking both
        // showing and title rules these out, and anything else gives null.
        boolean shown = dialog != null && dialog.isShowing() && ARS_TITLE.equals(String.valueOf(shadowOf(dialog).getTitle()));
        return shown ? dialog : null;
    }

    @Test
    public void schemeNumberIsStoredReplacedAndHandedOnOnce() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch(schemeIntent("0212345678"));
        MainActivity activity = controller.get();
        assertEquals("0212345678", AppHost.exec(activity, "getSchemeData").getStrMessage());
        // The second read gives "", so a number is handed on only once.
        assertEquals("", AppHost.exec(activity, "getSchemeData").getStrMessage());

        controller.newIntent(schemeIntent("0311234567"));
        // A new link first makes the page's scheme data empty through this javascript: URL before
        // the new number is stored.
        assertEquals("javascript:setSchemeData('');", AppHost.loadedUrl(activity));
        assertEquals("0311234567", AppHost.exec(activity, "getSchemeData").getStrMessage());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gntel://call")));
        // The earlier number was already read at 50, so "" here also shows that a link without
        // number= stores nothing new.
        assertEquals("", AppHost.exec(activity, "getSchemeData").getStrMessage());
    }

    @Test
    public void arsPromptInstallsOrIsNeverAskedAgain() throws Exception {
        MainActivity activity = AppHost.start();
        AlertDialog prompt = arsPrompt(activity);
        AppHost.click(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The positive button opens the store page of the ARS package and dismisses the prompt.
        assertEquals("market://details?id=com.callgate.ars", market.getDataString());
        assertFalse(prompt.isShowing());

        // Installing through the store intent installs nothing under Robolectric, so the action
        // shows the prompt again.
        AppHost.exec(activity, "installCallGate");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertEquals(ARS_TITLE, String.valueOf(shadowOf(again).getTitle()));
        AppHost.click(again, DialogInterface.BUTTON_NEGATIVE);
        // The negative button stores the string "true", not a boolean.
        assertEquals("true", GUpdate.getPreferencesString(activity, "callgate_ignore"));

        AppHost.exec(activity, "installCallGate");
        // The latest dialog is still the one dismissed at 70, so not showing means no new prompt
        // was made; the preference also holds for a new activity.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(arsPrompt(AppHost.start()));
    }

    @Test
    public void arsPromptStaysAwayWhenTheAppIsInstalled() throws Exception {
        PackageInfo ars = new PackageInfo();
        ars.packageName = "com.callgate.ars";
        // Registers the package with the shadow package manager so the app's check finds it
        // installed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ars);
        MainActivity activity = AppHost.start();
        assertNull(arsPrompt(activity));
        AppHost.exec(activity, "installCallGate");
        // null, not a hidden dialog: no AlertDialog was created at all in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
