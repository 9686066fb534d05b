/*
 * Checks the screens of ApplicationActivity that work without the backend: action bar, next-show
 * block, live stream, error block, page loading and WebViewerActivity. It clicks their views,
 * calls appWebView's WebViewClient and WebChromeClient callbacks directly, and reads state from
 * Robolectric shadows. web() gives the shadow of appWebView, whose last loaded URL shows what the
 * app asked the page to do.
 */
package com.elrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.elrador.sys.messaging.broker.UiBroker;
import com.elrador.web.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static ShadowWebView web(AppRun run) {
        return shadowOf((WebView) run.view("appWebView"));
    }

    @Test
    public void actionBarIconOpensItsPanelAndHighlights() throws Exception {
        AppRun run = new AppRun();
        run.click("abShows");

        // An action bar icon is expected to run openPanel in the page through a javascript: URL.
        assertEquals("javascript:openPanel('shows')", web(run).getLastLoadedUrl());
        // After clicking abShows, it stays at full alpha while abHome drops to 0.2.
        assertEquals(1f, run.view("abShows").getAlpha(), 0f);
        assertEquals(0.2f, run.view("abHome").getAlpha(), 0.001f);

        run.click("abAbout");
        assertEquals("javascript:openPanel('static')", web(run).getLastLoadedUrl());
        assertEquals(1f, run.view("abShows").getAlpha(), 0f);
        assertEquals(0.2f, run.view("abAbout").getAlpha(), 0.001f);
    }

    @Test
    public void nextShowBlockShrinksGoesToTheShowAndCloses() throws Exception {
        AppRun run = new AppRun();
        WebAppInterface page = (WebAppInterface) web(run).getJavascriptInterface("Android");
        // closeNotification collapses the full preview into nextShowPreviewSmall.
        run.click("closeNotification");
        AppRun.until(() -> run.shown("nextShowPreviewSmall") && !run.shown("nextShowPreview"));

        page.showNextShowNotificationBlock();
        AppRun.until(() -> run.shown("nextShowScreen"));
        // gotoShow hides the block and shows bodyPreloader while the app page is loaded again.
        run.click("gotoShow");
        AppRun.until(() -> !run.shown("nextShowScreen"));
        assertTrue(run.shown("bodyPreloader"));
        assertEquals("https://app.streamco.example/beta/app", web(run).getLastLoadedUrl());

        page.showNextShowNotificationBlock();
        AppRun.until(() -> run.shown("nextShowScreen"));
        run.click("closeNotificationBlock");
        AppRun.until(() -> !run.shown("nextShowScreen"));
    }

    @Test
    public void liveStreamPausesOnTapAndCloses() throws Exception {
        AppRun run = new AppRun();
        VideoView stream = (VideoView) run.view("liveStreamViewer");
        // One ACTION_DOWN at (1, 1) is sent twice: the first tap must start the video, the second
        // pause it.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        stream.dispatchTouchEvent(tap);
        assertEquals(ShadowVideoView.START, shadowOf(stream).getCurrentVideoState());
        stream.dispatchTouchEvent(tap);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(stream).getCurrentVideoState());

        // Closing asks for portrait at once and shows the preloader until the stream screen has
        // gone.
        run.click("closeLiveStream");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, run.app.getRequestedOrientation());
        assertTrue(run.shown("bodyPreloader"));
        AppRun.until(() -> !run.shown("bodyPreloader") && !run.shown("liveStreamScreen"));

        // UiBroker's static method reaches the activity's views without a reference to it, and its
        // result is posted, hence the waits.
        UiBroker.toggleLiveStreamControls(false);
        AppRun.until(() -> !run.shown("nowPlaying") && !run.shown("closeLiveStream"));
        UiBroker.toggleLiveStreamControls(true);
        AppRun.until(() -> run.shown("nowPlaying") && run.shown("closeLiveStream"));
    }

    @Test
    public void externalViewerButtonOpensTheViewer() throws Exception {
        AppRun run = new AppRun();
        // The test expects the closeExternalViewer button to start WebViewerActivity.
        run.click("closeExternalViewer");
        AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void webErrorsShowTheirKindInTheErrorBlock() throws Exception {
        AppRun run = new AppRun();
        WebView webView = (WebView) run.view("appWebView");
        // Codes and kinds pair up by index: for example, ERROR_CONNECT must give the
        // error_title_url and error_message_url texts.
        int[] codes = {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT};
        String[] kinds = {"network", "url", "general"};
        for (int i = 0; i < codes.length; i++) {
            web(run).getWebViewClient().onReceivedError(webView, codes[i], "", "https://app.streamco.example/beta/app");
            // Copied into a local because the lambda can only capture effectively final variables,
            // and i changes.
            String kind = kinds[i];
            AppRun.until(() -> run.text("errorMessage").equals(run.app.getText("error_message_" + kind)));
            assertEquals(run.app.getText("error_title_" + kind), run.text("errorMessageTitle"));
            assertTrue(run.shown("errorBlock"));
        }
    }

    @Test
    public void linksOnTheAppDomainStayInTheWebView() throws Exception {
        AppRun run = new AppRun();
        WebView webView = (WebView) run.view("appWebView");
        WebViewClient client = web(run).getWebViewClient();

        // false lets the WebView load the link itself; true means the app takes over a link
        // outside its own site.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.streamco.example/beta/app#shows"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
    }

    @Test
    public void progressGrowsTheIndicatorAndFadesItAtTheEnd() throws Exception {
        AppRun run = new AppRun();
        WebView webView = (WebView) run.view("appWebView");
        int screen = run.app.getResources().getDisplayMetrics().widthPixels;

        // The indicator width is the screen width times progress / 100, so 50 gives screen / 2
        // with integer division.
        web(run).getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(screen / 2, run.view("preloaderIndicator").getLayoutParams().width);
        assertEquals(1f, run.view("preloaderIndicator").getAlpha(), 0f);

        // At 100 the indicator reaches full width and then fades to alpha 0.
        web(run).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(screen, run.view("preloaderIndicator").getLayoutParams().width);
        AppRun.until(() -> run.view("preloaderIndicator").getAlpha() == 0f);
    }

    @Test
    public void viewerOpensItsUrlAndCloses() throws Exception {
        // Brings the backend server and the main activity up before the viewer is built on its
        // own.
        new AppRun();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewerActivity.class).putExtra("url", "news/7");
        WebViewerActivity viewer = Robolectric.buildActivity(WebViewerActivity.class, intent).setup().get();

        // The relative "news/7" must be joined to the app's base under /beta/.
        assertEquals("https://app.streamco.example/beta/news/7",
                shadowOf((WebView) viewer.getViewById("externalWebView")).getLastLoadedUrl());
        assertNotNull(viewer.getViewById("contentPreloader").getAnimation());
        viewer.getViewById("closeViewer").performClick();
        // closeViewer must finish the viewer activity.
        assertTrue(viewer.isFinishing());
    }
}
