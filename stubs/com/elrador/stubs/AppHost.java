/*
 * Stand-in for the device that starts the app: Robolectric launches ApplicationActivity, the
 * launcher activity of the manifest, with the backend stand-in up, runs its looper until the
 * launcher screen shows and prints what the app logs. Steps given in -Dsteps ("click <view id>",
 * "type <view id> <text>", separated by ';') are then played on the app's own views, one after
 * the other, so that a person can sign up, then log in, from the command line.
 */
package com.elrador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.elrador.ApplicationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        BackendStub.start();
        ApplicationActivity app = Robolectric.buildActivity(ApplicationActivity.class).setup().get();

        for (int i = 0; i < 100 && app.getViewById("launcherScreen").getVisibility() != View.VISIBLE; i++) {
            run(100);
        }
        System.out.println("== launcher screen shown: " + (app.getViewById("launcherScreen").getVisibility() == View.VISIBLE));

        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            if (words[0].equals("click")) {
                app.getViewById(words[1]).performClick();
            } else if (words[0].equals("type")) {
                ((TextView) app.getViewById(words[1])).setText(words.length > 2 ? words[2] : "");
            } else {
                continue;
            }
            run(3000);
            System.out.println("== after '" + step.trim() + "': " + visibleScreens(app));
        }
        BackendStub.stop();
    }

    /** Lets the app's threads work and its looper run for about this many milliseconds. */
    private static void run(long millis) throws InterruptedException {
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String visibleScreens(ApplicationActivity app) {
        StringBuilder shown = new StringBuilder();
        for (String id : app.getText("ui_all_screens").split(" ")) {
            if (app.getViewById(id).getVisibility() == View.VISIBLE) shown.append(id).append(' ');
        }
        return shown.toString().trim();
    }
}
