/*
 * Calls the methods of the WebAppInterface object that appWebView exposes to script as "Android",
 * the way the page would, and reads the results from Robolectric shadows: toasts, notifications,
 * started intents, view state and media players. page() fetches that object from the WebView's
 * shadow once an AppRun has brought the activity up. Checks on views go through AppRun.until,
 * because the test expects that work to be posted to the main looper. The toast, notification and
 * ping checks come right after the call, so those methods are expected to act before returning.
 */
package com.elrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elrador.web.WebAppInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The web page's part: it calls the object registered on appWebView as "Android". */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * The Robolectric application, the same one the activity runs in, so its notifications, files,
     * cookies and started activities are the app's.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static WebAppInterface page(AppRun run) {
        // The cast fails if the object registered as "Android" is of another type.
        return (WebAppInterface) shadowOf((WebView) run.view("appWebView")).getJavascriptInterface("Android");
    }

    private Intent nextStarted() throws InterruptedException {
        // Waits because the start may be posted, then takes the intent off the queue, so a later
        // peek only sees newer starts.
        AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int resource(String name, String type) {
        // getIdentifier gives 0 for a name that doesn't exist, so a missing resource makes the
        // comparisons fail rather than throw.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    @Test
    public void everyBridgeMethodIsReachableFromThePage() {
        // getDeclaredMethods leaves out inherited methods. WebView only lets script call methods
        // marked @JavascriptInterface, so an unmarked public one could not be reached from the
        // page.
        for (Method method : WebAppInterface.class.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                assertNotNull(method.getName(), method.getAnnotation(JavascriptInterface.class));
            }
        }
    }

    @Test
    public void showToastShowsTheText() throws Exception {
        page(new AppRun()).showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notifyUserPostsOneNotificationPerPostThatOpensTheViewer() throws Exception {
        WebAppInterface page = page(new AppRun());
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        page.notifyUser("New post", "Read it", "posts/41");
        // The identical second call must not add a notification, so the count stays at one.
        page.notifyUser("New post", "Read it", "posts/41");
        assertEquals(1, notifications.size());

        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(resource("logo", "drawable"), notification.icon);
        // getSavedIntent reads the Intent inside the PendingIntent, which shows that tapping opens
        // WebViewerActivity with the relative url in the "url" extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewerActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("posts/41", opens.getStringExtra("url"));

        // A call with a different title, text and url gives a second notification.
        page.notifyUser("Another", "", "posts/42");
        assertEquals(2, notifications.size());
    }

    @Test
    public void addToCalendarOpensANewEventForTheShow() throws Exception {
        // Begin and end are milliseconds as CalendarContract expects; 1000 and 5000 only need to
        // be distinct so each extra can be checked.
        page(new AppRun()).addToCalendar(1000L, 5000L, "Late show");

        Intent event = nextStarted();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals(1000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(5000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Late show", event.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void openActivityOpensTheViewerAtTheUrl() throws Exception {
        // The url is passed on unchanged, still relative; viewerOpensItsUrlAndCloses in
        // ScreensTest shows the viewer joining it to the app's base.
        page(new AppRun()).openActivity("shows/3");

        Intent viewer = nextStarted();
        assertEquals(WebViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("shows/3", viewer.getStringExtra("url"));
    }

    @Test
    public void updateUITextSetsTheViewText() throws Exception {
        AppRun run = new AppRun();
        // The arguments are the text first, then the view id by name.
        page(run).updateUIText("Live now", "subTextTitle");
        AppRun.until(() -> run.text("subTextTitle").equals("Live now"));
    }

    @Test
    public void updateConnectionStatusShowsItsIcon() throws Exception {
        AppRun run = new AppRun();
        // The test expects "disconnected" to give the background made from icon_disconnected.
        page(run).updateConnectionStatus("disconnected");
        AppRun.until(() -> shadowOf(run.view("connectionStatus").getBackground()).getCreatedFromResId()
                == resource("icon_disconnected", "drawable"));
    }

    @Test
    public void userIsTunedInColoursTheBadge() throws Exception {
        AppRun run = new AppRun();
        TextView badge = (TextView) run.view("tuneInCount");
        page(run).userIsTunedIn(true);
        // true gives the red rounded background with the app's white colour for the text.
        AppRun.until(() -> shadowOf(badge.getBackground()).getCreatedFromResId() == resource("rounded_corners_red", "drawable"));
        assertEquals(run.app.getColor("white"), badge.getCurrentTextColor());

        page(run).userIsTunedIn(false);
        // false switches to the white rounded background and the text colour 0xFF222222.
        AppRun.until(() -> shadowOf(badge.getBackground()).getCreatedFromResId() == resource("rounded_corners_white", "drawable"));
        assertEquals(0xFF222222, badge.getCurrentTextColor());
    }

    @Test
    public void bodyPreloaderShowsAndContentIsLoadedHidesIt() throws Exception {
        AppRun run = new AppRun();
        page(run).showBodyPreloader();
        // The preloader and the action bar are expected never to show together.
        AppRun.until(() -> run.shown("bodyPreloader") && !run.shown("actionBar"));
        page(run).contentIsLoaded();
        AppRun.until(() -> !run.shown("bodyPreloader") && run.shown("actionBar"));
    }

    @Test
    public void toggleAppBarShowsAndHidesIt() throws Exception {
        AppRun run = new AppRun();
        page(run).toggleAppBar(true);
        AppRun.until(() -> run.shown("appBar"));
        page(run).toggleAppBar(false);
        AppRun.until(() -> !run.shown("appBar"));
    }

    @Test
    public void notifyNextShowLoadsTheIconAndHideShrinksThePreview() throws Exception {
        // A 7×5 PNG; a decoded width of 7 proves the shown bitmap came from this server.
        Bitmap icon = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free loopback port, which is read back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/icon", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        try {
            AppRun run = new AppRun();
            ImageView showIcon = (ImageView) run.view("showIcon");
            page(run).notifyNextShow("http://127.0.0.1:" + server.getAddress().getPort() + "/icon");
            AppRun.until(() -> showIcon.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) showIcon.getDrawable()).getBitmap().getWidth() == 7);
            // Loading the icon must also reveal the full preview.
            assertTrue(run.shown("nextShowPreview"));

            page(run).hideNextShowNotification();
            // Hiding swaps the full preview for nextShowPreviewSmall.
            AppRun.until(() -> !run.shown("nextShowPreview") && run.shown("nextShowPreviewSmall"));
        } finally {
            // Stops the server even when a wait times out.
            server.stop(0);
        }
    }

    @Test
    public void showNextShowNotificationBlockShowsIt() throws Exception {
        AppRun run = new AppRun();
        page(run).showNextShowNotificationBlock();
        AppRun.until(() -> run.shown("nextShowScreen"));
    }

    @Test
    public void logoutSignsOutToTheLoginScreen() throws Exception {
        AppRun run = new AppRun();
        // Signs in first, so there is a credential file and cookies for logout to clear.
        run.signIn("leaving@example.com");
        page(run).logout();
        AppRun.until(() -> run.shown("loginScreen") && run.shown("launcherScreen") && !run.shown("webViewHandler"));

        assertFalse(context.getFileStreamPath(BaseActivity.CREDENTIALS).exists());
        assertFalse(CookieManager.getInstance().hasCookies());
        // about:blank as the last load shows the app page was unloaded.
        assertEquals("about:blank", shadowOf((WebView) run.view("appWebView")).getLastLoadedUrl());
    }

    @Test
    public void watchLiveStreamPlaysTheStreamInLandscape() throws Exception {
        AppRun run = new AppRun();
        VideoView stream = (VideoView) run.view("liveStreamViewer");
        page(run).watchLiveStream();
        // The video URI is set after the call returns, so the test waits for it before checking
        // the screen.
        AppRun.until(() -> shadowOf(stream).getVideoURIString() != null);

        assertTrue(run.shown("liveStreamScreen"));
        // The stream screen must ask for landscape; closeLiveStream in ScreensTest returns to
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, run.app.getRequestedOrientation());
        assertEquals("http://stream.example:1935/live/app.stream/playlist.m3u8", shadowOf(stream).getVideoURIString());
    }

    @Test
    public void pingPlaysTheNotificationSound() throws Exception {
        AppRun run = new AppRun();
        // Gives the device a default notification sound and a ring volume of 5.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION,
                Uri.parse("content://media/internal/audio/media/1"));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // ShadowMediaPlayer needs media info for a source before it can be prepared; this gives
        // any source 500 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each player the app creates, so the test can count them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        page(run).ping();

        // Exactly one player, already STARTED when ping returns.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }
}
