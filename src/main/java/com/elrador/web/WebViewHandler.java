/*
 * Wraps one WebView from the activity layout: initialize finds it by name, installs the clients
 * and settings, and exposes WebAppInterface to page scripts. loadUrl then resolves paths against
 * the configured base URL, and callJS runs script in the loaded page. Page load errors are mapped
 * to message keys passed to UiBroker, while load progress drives a thin bar in the activity's
 * "preloaderIndicator" view that fades out at 100%.
 */
package com.elrador.web;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elrador.BaseActivity;
import com.elrador.sys.messaging.broker.UiBroker;
import com.elrador.util.AppSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewHandler  {


    private BaseActivity activity;
    private String URL;
    private String LOG_TAG;
    private WebView webView;

    private class WebAppWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // These hold names of texts rather than the texts themselves, passed as is to
            // UiBroker.
            String errorTitle, errorMessage;
            // A host lookup failure counts as a network problem, a failed connection as a bad URL,
            // and every other code as a general error.
            switch (errorCode) {
                case WebViewClient.ERROR_HOST_LOOKUP:
                    errorTitle = "error_title_network";
                    errorMessage = "error_message_network";
                    break;
                case WebViewClient.ERROR_CONNECT:
                    errorTitle = "error_title_url";
                    errorMessage = "error_message_url";
                    break;
                default:
                    errorTitle = "error_title_general";
                    errorMessage = "error_message_general";
            }

            UiBroker.showErrorBlock(errorTitle,errorMessage);
        }

        // Only URLs matching the configured pattern are loaded in the WebView
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){

            // The pattern is read from the current settings on each navigation, so a settings
            // change applies to the next link; find() accepts a match anywhere in the URL, not
            // just the whole string.
            Pattern pattern = Pattern.compile(AppSettings.getCurrentSettings().getRegexPattern());
            Matcher matcher = pattern.matcher(url);

            Log.i("WEBVIEW", url);

            // Returning true tells WebView not to load the URL itself, so non-matching URLs are
            // dropped.
            return !matcher.find();
        }
    }

    private class WebAppWebChromeClient extends WebChromeClient {


        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            Log.i (LOG_TAG, "PROGRESS: --- " + newProgress);


            float density = activity.getResources().getDisplayMetrics().density;

            // The bar width is the progress fraction of the screen width: at 50 on a 1080-pixel
            // screen it is 540 pixels.
            float width = (newProgress / 100f) * activity.getResources().getDisplayMetrics().widthPixels;


            FrameLayout preloader = (FrameLayout)activity.getViewById("preloaderIndicator");

            // The height is a fixed 4 pixels, not scaled by density.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, 4);

            // Converts 48 dp to pixels with rounding for the top offset: at density 2, 48*2+0.5 =
            // 96.5, truncated to 96.
            int pixels = (int) (48 * density + 0.5f);

            params.setMargins(0, pixels, 0, 0);

            preloader.setLayoutParams(params);
            // Alpha is reset on every update so a bar faded by an earlier load shows again.
            preloader.setAlpha(1f);

            if (newProgress == 100){


                // At 100% the bar fades from opaque to transparent over 500 ms, slowing toward the
                // end.
                AnimatorSet animations = new AnimatorSet();
                ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(preloader, "alpha", 1,0);

                animations.playTogether(fadeAnimation);

                animations.setInterpolator(new DecelerateInterpolator());

                animations.setDuration(500);
                animations.start();


            }
        }
    }


    /**
     * The view is looked up by the name given, through getViewById; the base URL is read once
     * here, so later settings changes do not affect this handler's loadUrl.
     */
    public static WebViewHandler initialize (BaseActivity activity, String webView) {

        WebViewHandler handler = new WebViewHandler();
        handler.activity = activity;
        handler.LOG_TAG = "TV5APP";
        handler.URL = AppSettings.getCurrentSettings().getUrl();
        handler.webView = (WebView)activity.getViewById(webView);
        handler.setUpWebView();

        return handler;
    }

    private void setUpWebView () {
        WebAppWebViewClient client = new WebAppWebViewClient();
        WebAppWebChromeClient chromeClient = new WebAppWebChromeClient();


        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);

        WebSettings settings = webView.getSettings();
        // With both caches off, every load goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Page scripts reach the bridge methods through the global name "Android".
        webView.addJavascriptInterface(new WebAppInterface(this.activity), "Android");
        webView.setVerticalScrollBarEnabled(false);
    }

    public void loadUrl (String theURL) {
        String webURL = "";

        // An empty path loads base + "login", while "news" loads base + "news"; the "about:blank"
        // check runs last so it overrides the concatenation.
        if (theURL.isEmpty()) {
            webURL = this.URL + "login";
        } else {
            webURL = this.URL + theURL;
        }

        if (theURL.equals("about:blank")) {
            webURL = "about:blank";
        }

        Log.i (LOG_TAG, "Loading URL: " + webURL);
        webView.loadUrl(webURL);
    }

    public void callJS (String command) {
        Log.i (LOG_TAG, "Executing JS command: " + command);
        // The "javascript:" scheme makes the WebView evaluate the command in the current page
        // instead of navigating away.
        webView.loadUrl("javascript:" + command);
    }



}
