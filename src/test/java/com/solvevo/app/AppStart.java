package com.solvevo.app;

import com.solvevo.app.cordova.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): the host's part only. Robolectric starts the app as Android does; the page it loaded is printed. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = AppHost.start();
        System.out.println("Loaded: " + AppHost.loadedUrl(activity));
    }
}
