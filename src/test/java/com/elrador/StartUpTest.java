/*
 * Checks which screen the app starts on, depending on the file BaseActivity.CREDENTIALS in the
 * app's private storage. With no file the launcher shows; a readable file for an account in
 * BackendStub signs in without it, loading the app page; an unreadable file is deleted. The tests
 * write the file before building AppRun, because the activity is expected to read it while
 * starting.
 */
package com.elrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.elrador.stubs.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void startUpShowsTheLauncherWithBackgrounds() throws Exception {
        AppRun run = new AppRun();
        AppRun.until(() -> !run.shown("splash"));

        assertTrue(run.shown("launcherScreen"));
        assertFalse(run.shown("loginScreen"));
        // A space-separated list of view ids; each listed view must have a background.
        for (String id : run.app.getText("ui_screens_with_background").split(" ")) {
            assertNotNull(id, run.view(id).getBackground());
        }
    }

    @Test
    public void storedCredentialSignsInWithoutTheLauncher() throws Exception {
        BackendStub.accounts.put("kept@example.com", "pw");
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput(BaseActivity.CREDENTIALS, Context.MODE_PRIVATE)) {
            out.write("{\"emailAddress\":\"kept@example.com\",\"password\":\"pw\"}".getBytes());
        }
        AppRun run = new AppRun();

        assertFalse(run.shown("launcherScreen"));
        assertEquals("https://app.streamco.example/beta/app",
                shadowOf((WebView) run.view("appWebView")).getLastLoadedUrl());
    }

    @Test
    public void unreadableCredentialIsDroppedForTheLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput(BaseActivity.CREDENTIALS, Context.MODE_PRIVATE)) {
            // Truncated JSON, so reading the credential must fail.
            out.write("{\"emailAddress\":".getBytes());
        }
        AppRun run = new AppRun();

        assertTrue(run.shown("launcherScreen"));
        assertFalse(context.getFileStreamPath(BaseActivity.CREDENTIALS).exists());
    }
}
