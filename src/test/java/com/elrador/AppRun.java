package com.elrador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.elrador.stubs.BackendStub;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the app as the device starts it, with the backend stand-in up. */
public class AppRun {

    public final ApplicationActivity app;

    public AppRun() throws Exception {
        BackendStub.start();
        app = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        // With a stored credential the app goes straight to the web view instead of the launcher,
        // so either ends the wait.
        until(() -> shown("launcherScreen") || shown("webViewHandler"));
    }

    /** Lets the app's threads work and its looper run, until the condition holds (or fails). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The clock here is Robolectric's, which idleFor moves on: each run(50) advances it 50 ms,
        // so the limit is 20000 ms of app time, not wall time.
        for (long end = SystemClock.uptimeMillis() + 20000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            run(50);
        }
    }

    public static void run(long millis) throws InterruptedException {
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            // The real sleep lets the app's background threads (network calls) work; idleFor then
            // runs what they posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    public View view(String id) {
        return app.getViewById(id);
    }

    public boolean shown(String id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    public String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    public void type(String id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public void click(String id) throws InterruptedException {
        view(id).performClick();
        // Gives the handlers posted by the click time to run before the next step.
        run(100);
    }

    /** Opens the screen, fills its fields (id, text, id, text, …) and presses its go_ button. */
    public void submit(String screen, String... fields) throws InterruptedException {
        // Ids come from the screen name: "login" gives open_loginScreen and go_login.
        click("open_" + screen + "Screen");
        // Fields come in id, text pairs; an odd count reads past the end and throws.
        for (int i = 0; i < fields.length; i += 2) type(fields[i], fields[i + 1]);
        click("go_" + screen);
    }

    /** Signs a new account up and waits for the app UI. */
    public void signIn(String email) throws InterruptedException {
        submit("signUp", "signUpEmailAddress", email, "signUpPassword", "pw",
                "signUpFirstName", "Ann", "signUpLastName", "Lee");
        until(() -> shown("webViewHandler"));
    }
}
