/*
 * Loads the URL from the launching Intent's "url" extra into the "externalWebView" handler and
 * shows a spinner on the content preloader. onCreate sets the layout, creates that handler, and
 * points the Dispatcher at this activity with a fresh "ui" UiMessenger. It then runs UiManager,
 * which needs both the layout and the handler to exist already.
 */
package com.elrador;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.elrador.sys.messaging.Dispatcher;
import com.elrador.sys.messaging.messenger.UiMessenger;
import com.elrador.web.WebViewHandlerFactory;

/**
 * Activity for invoking UI to open web content
 */
public class WebViewerActivity extends AbstractBaseActivity
{
    public UiManager uiManager = new UiManager();

    // message dispatcher
    private void _initializeAppDispatcher() {
        Log.i("TV5APP", "Initializing dispatchers");
        Dispatcher.setActivity(this);
        Dispatcher.registerMessenger("ui", new UiMessenger());
    }

    private void _initializeUi() {
        uiManager.initializeUi();
        uiManager.initializeUiElements();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_viewer);

        // The factory is initialized with this activity before create, and the handler has to
        // exist before initializeUi looks it up by the same name.
        WebViewHandlerFactory.initialize(this);
        WebViewHandlerFactory.create("externalWebView");
        _initializeAppDispatcher();
        _initializeUi();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public class UiManager {
        public void initializeUi() {
            Intent startIntent = getIntent();

            // getStringExtra returns null when the extra is absent, and that null goes straight to
            // loadUrl.
            String urlToLoad = startIntent.getStringExtra("url");

            Log.i("TV5APP", "URL to load: "+urlToLoad);

            View view = getViewById("contentPreloader");
            applyAnimationToView("spinner",view);

            WebViewHandlerFactory.getHandler("externalWebView").loadUrl(urlToLoad);

        }

        public void initializeUiElements() {
            View closeBtn = getViewById("closeViewer");
            // The close button ends the activity.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }
}
