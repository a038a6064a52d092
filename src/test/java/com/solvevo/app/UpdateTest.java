package com.solvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.activity.OnBackPressedCallback;

import com.solvevo.app.cordova.MainActivity;
import com.solvevo.app.hybrid.GUpdate;
import com.solvevo.app.stubs.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A relative path, resolved against the working directory of the test run; the app's bundled
     * web contents serve as update contents in several tests.
     */
    private static final Path WWW = Paths.get("src/main/assets/www");
    /**
     * The non-beta contents check path; the server answers it with the contentsVersion it was
     * started with, not the beta one.
     */
    private static final String CONTENTS_URL = UpdateServer.BASE + "/verctrl/v1/check/office_contents/ANDROID";

    static String localPage(MainActivity activity) {
        // The page the app is expected to load after a contents update, built from the absolute
        // filesDir path.
        return "file://" + new File(activity.getFilesDir(), "www/index.html").getAbsolutePath();
    }

    private static AlertDialog waitForUpdateDialog() throws InterruptedException {
        // Waits for a showing dialog with the app update title; an earlier or dismissed dialog
        // does not count.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "앱 업데이트".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Counts the app's back presses (how GUpdate leaves the app) in place of the host's back handling. */
    private static AtomicInteger backPresses(MainActivity activity) {
        AtomicInteger count = new AtomicInteger();
        // The dispatcher calls the most recently added enabled callback, so this one counts back
        // presses in place of any handling added before it.
        activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                count.incrementAndGet();
            }
        });
        return count;
    }

    @Test
    public void startUpdatesContentsAndLoadsThemAndResumeChecksOnANewDay() throws Exception {
        Path contents = Files.createTempDirectory("contents");
        Files.copy(WWW.resolve("index.html"), contents.resolve("index.html"));
        // A nested file with known text lets the test check that folders inside the zip are
        // unpacked and the contents are copied byte for byte.
        Files.writeString(Files.createDirectories(contents.resolve("js")).resolve("app.js"), "var app = {};");
        ActivityController<MainActivity> controller;
        MainActivity activity;
        try (UpdateServer server = new UpdateServer("1.0.2", false, contents, "2.0.0", "2.1.0")) {
            controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
            activity = controller.get();
            MainActivity started = activity;
            // The test touches no dialog, so this server's app version must not stop the start
            // before the contents update.
            AppHost.waitFor(() -> localPage(started).equals(AppHost.loadedUrl(started)));
        }
        // The server is already closed here, so these files and the version come from the start's
        // update, not from a live request.
        assertTrue(new File(activity.getFilesDir(), "www/index.html").isFile());
        assertEquals("var app = {};", Files.readString(new File(activity.getFilesDir(), "www/js/app.js").toPath()));
        assertEquals("2.0.0", GUpdate.getPreferencesString(activity, GUpdate.CONTENTS_VERSION));

        try (UpdateServer server = new UpdateServer("1.0.2", false, WWW, "3.0.0", "3.1.0")) {
            controller.pause().resume();
            // Waits briefly, since nothing observable changes when no check runs.
            Thread.sleep(300);
            AppHost.loadedUrl(activity);
            // A same-day resume does not check again, so the 3.0.0 server is not consulted.
            assertEquals("checked today already", "2.0.0", GUpdate.getPreferencesString(activity, GUpdate.CONTENTS_VERSION));

            // An old stored check date makes the next resume count as a new day and check again,
            // which picks up 3.0.0.
            GUpdate.setPreferencesString(activity, GUpdate.CONTENTS_UPDATE_CHECK_DATE, "20000101");
            controller.pause().resume();
            MainActivity resumed = activity;
            AppHost.waitFor(() -> "3.0.0".equals(GUpdate.getPreferencesString(resumed, GUpdate.CONTENTS_VERSION)));
        }
    }

    @Test
    public void forcedAppUpdateOpensTheFileOrCloses() throws Exception {
        try (UpdateServer server = new UpdateServer("1.1.0", true, WWW, "2.0.0", "2.1.0")) {
            MainActivity activity = AppHost.start();
            AtomicInteger backPresses = backPresses(activity);
            AppHost.click(waitForUpdateDialog(), DialogInterface.BUTTON_POSITIVE);
            AppHost.loadedUrl(activity);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(UpdateServer.BASE + "/files/app-1.1.0.apk", view.getDataString());
            // The positive button both starts the apk view and leaves the app with one back press.
            assertEquals(1, backPresses.get());

            MainActivity again = AppHost.start();
            AtomicInteger closes = backPresses(again);
            AppHost.click(waitForUpdateDialog(), DialogInterface.BUTTON_NEGATIVE);
            AppHost.loadedUrl(again);
            assertEquals(1, closes.get());
            // The contents server is up, yet nothing is unpacked: after the forced dialog, the
            // start never reaches the contents update.
            assertFalse("no contents update after the forced dialog", new File(again.getFilesDir(), "www/index.html").exists());
        }
    }

    @Test
    public void optionalAppUpdateLaterGoesOnToTheContents() throws Exception {
        try (UpdateServer server = new UpdateServer("1.0.3", false, WWW, "2.0.0", "2.1.0")) {
            MainActivity activity = AppHost.start();
            // The negative button, as "later", lets the start go on to the contents, ending on the
            // local page with 2.0.0.
            AppHost.click(waitForUpdateDialog(), DialogInterface.BUTTON_NEGATIVE);
            AppHost.waitFor(() -> localPage(activity).equals(AppHost.loadedUrl(activity)));
            assertEquals("2.0.0", GUpdate.getPreferencesString(activity, GUpdate.CONTENTS_VERSION));
        }
    }

    @Test
    public void zipUnpacksFilesWithoutFolderEntriesAndRefusesEntriesOutsideWww() throws Exception {
        MainActivity activity = AppHost.start();
        File plain = new File(activity.getCacheDir(), "plain.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(plain))) {
            // Only a file entry, with no "css/" folder entry, so updateFile must make the missing
            // folder itself.
            out.putNextEntry(new ZipEntry("css/app.css"));
            out.write('a');
            out.closeEntry();
        }
        // The zip is passed as a file: URI, and true means it was unpacked.
        assertTrue(GUpdate.updateFile(activity, plain.toURI().toString()));
        assertEquals("a", Files.readString(new File(activity.getFilesDir(), "www/css/app.css").toPath()));

        File zip = new File(activity.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
            out.closeEntry();
        }
        assertFalse(GUpdate.updateFile(activity, zip.toURI().toString()));
        assertFalse(new File(activity.getFilesDir(), "outside.txt").exists());
    }

    @Test
    public void updateActionsSetReadAndApplyTheContents() throws Exception {
        try (UpdateServer server = new UpdateServer("1.0.2", false, WWW, "2.0.0", "2.1.0")) {
            MainActivity activity = AppHost.start();
            AppHost.waitFor(() -> localPage(activity).equals(AppHost.loadedUrl(activity)));
            assertEquals("2.0.0", AppHost.exec(activity, "getUpdateContentsVersion").getStrMessage());
            // With the version already at 2.0.0, a second update reports ERROR; getStatus gives an
            // int, so the ordinal is compared.
            assertEquals("same version", PluginResult.Status.ERROR.ordinal(), AppHost.exec(activity, "updateContents").getStatus());

            AppHost.exec(activity, "setAllowBeta", "true");
            assertEquals(PluginResult.Status.OK.ordinal(), AppHost.exec(activity, "updateContents").getStatus());
            // With beta allowed, the beta check path serves 2.1.0.
            assertEquals("2.1.0", AppHost.exec(activity, "getUpdateContentsVersion").getStrMessage());

            AppHost.exec(activity, "setAllowBeta", "false");
            AppHost.exec(activity, "setUpdateContentsUrl", CONTENTS_URL);
            assertEquals(CONTENTS_URL, AppHost.exec(activity, "getUpdateContentsUrl").getStrMessage());
            // Setting the URL clears the stored version to "".
            assertEquals("", AppHost.exec(activity, "getUpdateContentsVersion").getStrMessage());
            assertEquals(PluginResult.Status.OK.ordinal(), AppHost.exec(activity, "updateContents").getStatus());
            // The cleared version makes the same 2.0.0 new again, so the update succeeds.
            assertEquals("2.0.0", AppHost.exec(activity, "getUpdateContentsVersion").getStrMessage());

            AppHost.exec(activity, "setUpdateContentsUrl", UpdateServer.BASE + "/verctrl/v1/check/unknown/ANDROID");
            // The server answers 404 on an unknown path, and the action reports ERROR.
            assertEquals(PluginResult.Status.ERROR.ordinal(), AppHost.exec(activity, "updateContents").getStatus());

            activity.loadUrl("https://localhost/index.html");
            assertEquals("https://localhost/index.html", AppHost.loadedUrl(activity));
            AppHost.exec(activity, "loadLocalFile");
            // loadLocalFile goes back from the remote launch page to the unpacked local page.
            assertEquals(localPage(activity), AppHost.loadedUrl(activity));
        }
    }
}
