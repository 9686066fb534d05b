/*
 * Drives the account screens of ApplicationActivity through AppRun against the HTTPS server that
 * BackendStub runs, then checks both the views and the server's in-memory accounts and reminders.
 * Each test fills a screen's fields by view id and presses its go_ button. It then waits with
 * AppRun.until for a view to show, since the reply is expected to arrive through the main looper
 * and not at once. A test that sets BackendStub.brokenWith or stops the server puts it back in a
 * finally block.
 */
package com.elrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.elrador.stubs.BackendStub;
import com.elrador.util.user.UserActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void launcherScreenOpensResetAndCloses() throws Exception {
        AppRun run = new AppRun();
        // The 600 ms run gives any animation started here time to finish before the test checks
        // that filler stayed hidden.
        run.app.animateView(true, "additionalInstructions", false);
        AppRun.run(600);
        assertFalse("no background asked for", run.shown("filler"));
        new UserActivityManager().abortRequest(); // with no request in flight: nothing to cancel

        run.click("open_loginScreen");
        run.type("loginEmailAddress", "left@example.com");
        run.click("close_loginScreen");
        // The test waits rather than checking at once, because hiding the screen may take several
        // looper passes.
        AppRun.until(() -> !run.shown("loginScreen"));

        run.click("open_loginScreen");
        assertTrue(run.shown("loginScreen"));
        // Reopening must show an emptied email field and the button back at label_login, so
        // closing the screen is expected to reset the form.
        AppRun.until(() -> run.text("loginEmailAddress").isEmpty());
        assertEquals(run.app.getText("label_login"), run.text("go_login"));
    }

    @Test
    public void logInStoresTheCredentialAndShowsTheApp() throws Exception {
        // The authenticate handler answers with a token only when the email is in this map and the
        // password matches exactly.
        BackendStub.accounts.put("login@example.com", "secret");
        AppRun run = new AppRun();
        run.submit("login", "loginEmailAddress", "login@example.com", "loginPassword", "secret");
        AppRun.until(() -> run.shown("webViewHandler"));

        // A successful login must leave the credential file in the app's private storage.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(BaseActivity.CREDENTIALS).exists());
        String cookies = CookieManager.getInstance().getCookie("https://app.streamco.example");
        // Both cookies must be present: tv5app_auth, and the session cookie that BackendStub's
        // authenticate handler sends in Set-Cookie.
        assertTrue(cookies, cookies.contains("tv5app_auth=") && cookies.contains("session="));
        AppRun.until(() -> !run.shown("loginScreen") && !run.shown("launcherScreen"));
    }

    @Test
    public void signUpCreatesTheAccountAndSignsItIn() throws Exception {
        AppRun run = new AppRun();
        run.signIn("new@example.com");

        // signIn always signs up with the password "pw", so the register call must have stored
        // that value under the new address.
        assertEquals("pw", BackendStub.accounts.get("new@example.com"));
    }

    @Test
    public void reminderIsSentAndInstructionsShow() throws Exception {
        AppRun run = new AppRun();
        run.submit("remindMe", "remindMeEmailAddress", "forgot@example.com");
        AppRun.until(() -> run.shown("additionalInstructions"));

        // The help-me-remember handler records the form field named email, so this also checks the
        // field name the app posts.
        assertTrue(BackendStub.reminders.contains("forgot@example.com"));
    }

    @Test
    public void demoRegistersARandomAccountAndSignsIn() throws Exception {
        // The demo account's address isn't known to the test, so it counts the accounts before and
        // expects exactly one more after.
        int before = BackendStub.accounts.size();
        AppRun run = new AppRun();
        run.submit("demo", "demoPreferredName", "Guest");
        AppRun.until(() -> run.shown("webViewHandler"));

        assertEquals(before + 1, BackendStub.accounts.size());
    }

    @Test
    public void fieldErrorsShowTheirNotificationAndMessage() throws Exception {
        AppRun run = new AppRun();
        // Both fields are invalid, so each gets its own notification, while error_login shows the
        // email message.
        run.submit("login", "loginEmailAddress", "not-an-email", "loginPassword", "");
        AppRun.until(() -> run.shown("error_login"));

        assertTrue(run.shown("loginEmailAddressErrorNotification"));
        assertTrue(run.shown("loginPasswordErrorNotification"));
        assertEquals(run.app.getText("error_invalid_email_address"), run.text("error_login"));

        // The login screen is closed first, and the demo screen is then opened by its own open_
        // button.
        run.click("close_loginScreen");
        run.submit("demo", "demoPreferredName", "R2-D2");
        AppRun.until(() -> run.shown("error_demo"));
        // "R2-D2" holds digits and a dash, so it must be refused as not letters only.
        assertEquals(run.app.getText("error_letters_only"), run.text("error_demo"));
    }

    @Test
    public void wrongPasswordIsRefusedAndCanBeRetried() throws Exception {
        BackendStub.accounts.put("typo@example.com", "right");
        AppRun run = new AppRun();
        run.submit("login", "loginEmailAddress", "typo@example.com", "loginPassword", "wrong");
        AppRun.until(() -> run.shown("error_login"));
        assertEquals(run.app.getText("error_invalid_login"), run.text("error_login"));

        // The refused try leaves the screen open, so only the password is retyped before pressing
        // go_login again.
        run.type("loginPassword", "right");
        run.click("go_login");
        AppRun.until(() -> run.shown("webViewHandler"));
    }

    @Test
    public void takenEmailIsRefusedAndAnotherCanBeTried() throws Exception {
        // Register uses putIfAbsent, so the first password stays and the reply carries "error".
        // The app must show error_unable_to_create_account and mark the email field.
        BackendStub.accounts.put("taken@example.com", "first");
        AppRun run = new AppRun();
        run.submit("signUp", "signUpEmailAddress", "taken@example.com", "signUpPassword", "second",
                "signUpFirstName", "Ann", "signUpLastName", "Lee");
        AppRun.until(() -> run.shown("error_signUp"));

        assertEquals(run.app.getText("error_unable_to_create_account"), run.text("error_signUp"));
        assertTrue(run.shown("signUpEmailAddressErrorNotification"));
        assertEquals("first", BackendStub.accounts.get("taken@example.com"));

        run.type("signUpEmailAddress", "untaken@example.com");
        run.click("go_signUp");
        AppRun.until(() -> run.shown("webViewHandler"));
    }

    @Test
    public void brokenServerRepliesShowTheConnectionErrorOnEachTry() throws Exception {
        AppRun run = new AppRun();
        String label = run.app.getText("label_login");
        // Any non-zero value makes every endpoint answer with that status as text/plain: here 503.
        BackendStub.brokenWith = 503;
        try {
            run.submit("login", "loginEmailAddress", "any@example.com", "loginPassword", "pw");
            // The test takes go_login reading label_login again as the sign that the request has
            // ended.
            AppRun.until(() -> run.text("go_login").equals(label));
            assertEquals(run.app.getText("error_connection"), run.text("error_login"));
            // A second press must fail the same way, so the first failure has to leave the button
            // usable.
            run.click("go_login");
            AppRun.until(() -> run.text("go_login").equals(label));

            run.click("close_loginScreen");
            BackendStub.brokenWith = 200; // an answer, but not in JSON
            // Status 200 with a plain-text body makes the JSON reading fail, and sign up must show
            // the same error_connection.
            run.submit("signUp", "signUpEmailAddress", "odd@example.com", "signUpPassword", "pw",
                    "signUpFirstName", "Ann", "signUpLastName", "Lee");
            AppRun.until(() -> run.text("go_signUp").equals(run.app.getText("label_signUp")));
            assertEquals(run.app.getText("error_connection"), run.text("error_signUp"));
        } finally {
            // Runs even when an assertion fails, so the server answers normally again.
            BackendStub.brokenWith = 0;
        }
    }

    @Test
    public void refusedConnectionShowsTheNetworkError() throws Exception {
        AppRun run = new AppRun();
        // With the server stopped, the connection is refused. The app is expected to show
        // errorBlock with the network title, not a field error.
        BackendStub.stop();
        try {
            run.submit("login", "loginEmailAddress", "any@example.com", "loginPassword", "pw");
            AppRun.until(() -> run.shown("errorBlock"));
        } finally {
            // start() builds a new server, because stop() cleared the field it checks.
            BackendStub.start();
        }
        assertEquals(run.app.getText("error_title_network"), run.text("errorMessageTitle"));
        assertFalse(run.shown("webViewHandler"));
    }
}
