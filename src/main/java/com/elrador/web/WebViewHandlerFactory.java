/*
 * Keeps one lazily created singleton that maps WebView names to their WebViewHandler. initialize
 * must run first, since it sets the activity and creates the map that create and getHandler use.
 */
package com.elrador.web;

import android.util.Log;

import com.elrador.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class WebViewHandlerFactory {

    private static WebViewHandlerFactory factory;

    private BaseActivity activity;

    private String LOG_TAG;

    private Map<String, WebViewHandler> webViewHandlers;

    public static WebViewHandlerFactory getFactory () {

        if (factory == null) {
            factory = new WebViewHandlerFactory();
        }

        return factory;

    }

    public static void initialize (BaseActivity activity) {

        WebViewHandlerFactory factory = getFactory();
        factory.activity = activity;
        factory.LOG_TAG = "TV5APP";
        // Calling initialize again replaces the map and drops every earlier handler.
        factory.webViewHandlers = new HashMap<String, WebViewHandler> ();

    }

    public static WebViewHandler create (String webViewTarget) {
        return getFactory().createWebViewHandler(webViewTarget);
    }

    public static WebViewHandler getHandler (String webViewTarget) {
        return getFactory().getWebViewHandler(webViewTarget);
    }

    public WebViewHandler createWebViewHandler (String webViewTarget) {

        Log.i (LOG_TAG, "Creating new WebViewHandler: " + webViewTarget);

        WebViewHandler handler = WebViewHandler.initialize(activity, webViewTarget);
        // Creating a handler again for the same name replaces the stored one.
        webViewHandlers.put(webViewTarget, handler);

        return handler;

    }


    public WebViewHandler getWebViewHandler (String webViewTarget) {

        Log.i (LOG_TAG, "Retrieving WebViewHandler: " + webViewTarget);
        // Returns null for a name that was never created.
        return getFactory().webViewHandlers.get(webViewTarget);

    }


}
