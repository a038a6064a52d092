package com.solvevo.app;

import com.solvevo.app.cordova.MainActivity;
import com.solvevo.app.stubs.UpdateServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the host's part only. Robolectric starts the app as Android does, with the
 * update server's stand-in serving src/main/assets/www as the contents; the page it loaded is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (UpdateServer server = new UpdateServer("1.0.2", false, Paths.get("src/main/assets/www"), "1.0.0", "1.0.0")) {
            MainActivity activity = AppHost.start();
            AppHost.waitFor(() -> UpdateTest.localPage(activity).equals(AppHost.loadedUrl(activity)));
            System.out.println("Loaded: " + AppHost.loadedUrl(activity));
        }
    }
}
