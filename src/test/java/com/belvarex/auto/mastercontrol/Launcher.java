package com.belvarex.auto.mastercontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;
import com.belvarex.auto.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: the API server stand-in on this machine's port 8080 (the app's
 * default server URL) and a short launch of one screen (-Dscreen, MainActivity by default) that
 * prints the app's log. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        // Port 8080 is fixed to match the app's default server URL; start fails if the port is
        // taken.
        ApiServer server = new ApiServer(8080, "[]");
        server.start();
        try {
            // The name is resolved in this package, so -Dscreen=TestActivity launches
            // TestActivity.
            String screen = System.getProperty("screen", "MainActivity");
            Class<? extends Activity> activity = Class.forName(getClass().getPackage().getName() + "." + screen)
                    .asSubclass(Activity.class);
            Robolectric.buildActivity(activity).setup();
            // Runs the main looper for 5 s of wall time, letting background network replies reach
            // the app.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("[Launcher] " + screen + " ran; stored secret: " + SettingUtils.getSecret());
        } finally {
            // Stopped in finally so the port is freed even when the launch throws.
            server.stop();
        }
    }
}
