/*
 * Carries out the "ui/..." commands that reach it from the Dispatcher, changing views of the
 * BaseActivity it was registered with by their names. execute matches the full command string,
 * reads that command's payload keys and calls one private routine; commands it does not list are
 * ignored. Routines use postDelayed on this Handler and animation listeners to run later steps,
 * such as hiding a view once its fade ends. The inner Helper handles the login and logout screen
 * changes. RetrieveShowIcon downloads a show icon on a background thread and sets it on the UI
 * thread.
 */
package com.elrador.sys.messaging.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elrador.WebViewerActivity;
import com.elrador.sys.messaging.Messenger;
import com.elrador.sys.messaging.broker.UiBroker;
import com.elrador.util.AppUiDictionary;
import com.elrador.web.WebViewHandlerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UiMessenger extends Messenger
{
    /**
     * Helper is an inner class and reads this messenger's activity field directly, so it works on
     * whichever activity setActivity stored.
     */
    private Helper uiHelper = new Helper();

    @Override
    protected void execute(String command,Bundle payload) {
        // Each branch compares against the prefixed form that Broker.talkTo builds, so "update"
        // sent to the "ui" messenger arrives as "ui/update". A payload without a command gives
        // null here, and the first equals call throws.
        if (command.equals("ui/update")) {
            String uiElement = payload.getString("uiElement");
            String valueToUI = payload.getString("value");

            _updateUi(uiElement, valueToUI);
        }
        else if (command.equals("ui/toggle_view")) {
            String uiName = payload.getString("view");
            boolean isVisible = payload.getBoolean("isVisible");

            _toggleView(isVisible, uiName);
        }
        else if (command.equals("ui/animate_view")) {
            String uiName = payload.getString("view");
            boolean isVisible = payload.getBoolean("isVisible");

            _animateView(isVisible, uiName);
        }
        else if (command.equals("ui/update_connection_status")) {
            String status = payload.getString("status");

            _updateConnectionStatus(status);
        }
        else if (command.equals("ui/update_tune_in_status")) {
            boolean userIsTunedIn = payload.getBoolean("isTunedIn");

            _updateTuneInStatus(userIsTunedIn);
        }
        else if (command.equals("ui/toggle_app_bar")) {
            // This command carries its flag under "toggle" rather than "isVisible".
            boolean isVisible = payload.getBoolean("toggle");

            _toggleView(isVisible,"appBar");
        }
        else if (command.equals("ui/show_body_preloader")) {
            Log.i("TV5APP","Boom!");

            _toggleBodyPreloader(true);
        }
        else if (command.equals("ui/hide_body_preloader")) {
            _toggleBodyPreloader(false);
        }
        else if (command.equals("ui/show_app_ui")) {
            _toggleAppUi(true);
        }
        else if (command.equals("ui/hide_app_ui")) {
            _toggleAppUi(false);
        }
        else if (command.equals("ui/notify_user_for_error")) {
            String view = payload.getString("errorView");
            String errorMsg = payload.getString("errorMessage");

            _notifyUserForError(view, errorMsg);
        }
        else if (command.equals("ui/reset_all_fields")) {
            _resetAllFields();
        }
        else if (command.equals("ui/show_error_block")) {
            String errorTitle = payload.getString("errorTitle");
            String errorMessage = payload.getString("errorMessage");

            _showErrorBlock(errorTitle, errorMessage);
        }
        else if (command.equals("ui/notify_next_show")) {
            String url = payload.getString("showIcon");

            _notifyNextShow(url);
        }
        else if (command.equals("ui/hide_notify_next_show")) {
            _toggleNextShowNotification(false);
        }
        else if (command.equals("ui/toggle_next_show_block")) {
            boolean isVisible = payload.getBoolean("isVisible");

            _toggleNextShowBlock(isVisible);
        }
        else if (command.equals("ui/toggle_external_viewer")) {
            boolean toggle = payload.getBoolean("isVisible");
            String url = payload.getString("url");

            Log.i("TV5APP","Opening activity: " + url);
            _toggleExternalViewer(toggle,url);
        }
        else if (command.equals("ui/watch_live_stream")) {
            boolean watch = payload.getBoolean("watch");

            _watchLiveStream(watch);
        }
        else if (command.equals("ui/toggle_live_stream_controls")) {
            boolean isVisible = payload.getBoolean("isVisible");

            _toggleLiveStreamControls(isVisible);
        }
        else if (command.equals("ui/add_to_calendar")) {
            long startTime = payload.getLong("startTime");
            long endTime = payload.getLong("endTime");
            String event = payload.getString("show");

            _addToCalendar(startTime, endTime, event);
        }
    }

    private void _addToCalendar(long fromMillis,long toMillis,String show)
    {
        // Below Ice Cream Sandwich nothing happens; otherwise the system insert-event screen opens
        // with the title and times already filled in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent event = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
            event.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, fromMillis);
            event.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, toMillis);
            event.putExtra(CalendarContract.Events.TITLE, show);
            Activity _activity = (Activity) activity;

            _activity.startActivity(event);
        }
    }

    private void _toggleLiveStreamControls(boolean isVisible) {
        // Showing slides "nowPlaying" in from the top and fades "closeLiveStream" in, and hiding
        // uses the matching out animations. Visibility is set before either animation starts.
        String slideAnimationName = ((isVisible) ? "abc_slide_in_top" : "abc_slide_out_top");
        String fadeAnimationName = ((isVisible) ? "abc_fade_in" : "abc_fade_out");

        _toggleView(isVisible,"nowPlaying");
        _toggleView(isVisible,"closeLiveStream");
        activity.applyAnimationToView(slideAnimationName,activity.getViewById("nowPlaying"));
        activity.applyAnimationToView(fadeAnimationName,activity.getViewById("closeLiveStream"));
    }

    private void _watchLiveStream(boolean watch) {
        // animates the live stream screen
        UiBroker.animateView(watch, "liveStreamScreen");
        final Activity _activity = (Activity) activity;
        // The view named "liveStreamViewer" must be a VideoView, or this cast throws.
        final VideoView liveStreamer = (VideoView) activity.getViewById("liveStreamViewer");

        activity.applyAnimationToView("abc_fade_in",liveStreamer);

        // Starting waits 400 ms before it switches to landscape, sets the stream URI, requests
        // immersive mode and starts playback.
        if (watch) {
            // sets the orientation to landscape
            // lock orientation as well
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    liveStreamer.setVideoURI(Uri.parse("http://stream.example:1935/live/app.stream/playlist.m3u8"));
                    activity.getViewById("liveStreamScreen").setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
                    liveStreamer.start();

                    Log.i(LOG_TAG,"Live streaming starting...");
                }
            }, 400L);
        }
        else {
            // change screen orientation to portrait
            liveStreamer.stopPlayback();

            // fade out the player
            activity.applyAnimationToView("abc_fade_out",liveStreamer);
            // Stopping halts playback, fades the player out and returns to portrait at once,
            // without the delay used when starting.
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // The body preloader shows right away and fades out 1500 ms later, which also brings
            // the action bar back.
            _toggleBodyPreloader(true);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    _toggleBodyPreloader(false);
                }
            }, 1500L);
        }
    }

    private void _toggleExternalViewer(boolean visible,String url)
    {
        // Starts a WebViewerActivity with the URL in its "url" extra. Once its onCreate runs, that
        // activity registers a new "ui" messenger bound to itself, so later UiBroker calls act on
        // the viewer rather than on this activity.
        Intent openViewer = new Intent(activity.getApplicationContext(),
                WebViewerActivity.class);
        openViewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openViewer.putExtra("url",url);
        Activity _activity = (Activity) activity;

        _activity.startActivity(openViewer);
    }

    private void _toggleNextShowBlock(boolean isVisible) {
        // just toggles the next_show screen
        // no notification
        activity.toggleViewVisibility(isVisible,"nextShowScreen");
        activity.animateView(isVisible,"nextShowScreen");
        // After 300 ms both next-show preview blocks are hidden, leaving only the screen itself.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // hide the notifications elements
                activity.hideView("nextShowPreview");
                activity.hideView("nextShowPreviewSmall");
            }
        },300);
    }

    /**
     * The large preview is always made visible first and the small one hidden, then the large one
     * fades in or out over 320 ms. When hiding, the end of the fade swaps in the small block with
     * its own fade-in, so hiding shrinks the notification rather than removing it.
     */
    private void _toggleNextShowNotification(final boolean isVisible) {
        final String fadeAnimationName = ((isVisible) ? "abc_fade_in" : "abc_fade_out");

        activity.hideView("nextShowPreviewSmall");
        activity.showView("nextShowPreview");
        Animation fadeAnimation = activity.applyAnimationToView(fadeAnimationName,activity.getViewById("nextShowPreview"));
        fadeAnimation.setDuration(320);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isVisible) {
                    activity.hideView("nextShowPreview");
                    View smallNotificationBlock = activity.getViewById("nextShowPreviewSmall");
                    activity.showView("nextShowPreviewSmall");
                    activity.applyAnimationToView("abc_fade_in",smallNotificationBlock);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    private void _notifyNextShow(String url) {
        // The download runs in the background, so the notification usually appears before its
        // icon, which onPostExecute fills in later.
        new RetrieveShowIcon().execute(url);
        _toggleNextShowNotification(true);
    }

    private void _resetAllFields() {
        uiHelper.resetAllTextFields();
    }

    private void _showErrorBlock(String title,String message) {
        // Title and message arrive as text resource names and are resolved with getText before
        // they are shown.
        _updateUi("errorMessageTitle",activity.getText(title));
        _updateUi("errorMessage",activity.getText(message));

        activity.animateView(true,"errorBlock");
    }

    private void _notifyUserForError(String view,String errorMsg) {
        // view names a TextView; it is made visible and given the text that errorMsg resolves to
        // as a resource name.
        TextView errorView = (TextView) activity.getViewById(view);

        activity.showView(view);
        errorView.setText(activity.getText(errorMsg));
    }

    private void _toggleAppUi(final boolean appUiIsVisible) {
        // Showing makes the "ui_app" view group visible and fades the splash out over 600 ms
        // unless it is already GONE, hiding it when the fade ends; it then runs the login steps.
        // Hiding runs the logout steps instead.
        final String[] views = AppUiDictionary.getViewGroup("ui_app");

        if (appUiIsVisible) {
            View splashView = activity.getViewById("splash");
            activity.toggleGroupOfViewsVisibility(appUiIsVisible, views);

            if (splashView.getVisibility() != View.GONE) {
                Animation fadeOutAnimation = activity.applyAnimationToView("abc_fade_out",splashView);
                fadeOutAnimation.setDuration(600);
                fadeOutAnimation.start();
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        activity.hideView("splash");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }

            uiHelper.userLogsIn();
        }
        else {
            uiHelper.userLogsOut();
        }

        // Both paths reset the connection icon to "connecting" and the tune-in badge to its
        // not-tuned-in look.
        _updateConnectionStatus("connecting");
        _updateTuneInStatus(false);

        // Five seconds later, each launcher screen name, for example "login", has its "go_login"
        // button text reset from the "label_login" text, and the app title and subtitle go back to
        // their default texts.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // reset launcher button labels and app bar text
                String[] launcher = AppUiDictionary.getViewGroup("ui_launcher_screens");

                for (String screen : launcher) {
                    String BUTTON = "go_" + screen;
                    String LABEL = "label_" + screen;
                    String originalLabel = activity.getText(LABEL);

                    uiHelper.resetTextView(BUTTON, originalLabel);

                    // Resetting the text
                    _updateUi("appTitle",activity.getText("app_name"));
                    _updateUi("subTextTitle",activity.getText("app_preloading_text"));
                }
            }
        }, 5000L);
    }

    private void _toggleBodyPreloader(boolean isVisible) {
        final View preloader = activity.getViewById("bodyPreloader");

        // Hiding fades the preloader over 500 ms and hides it in the end listener while the action
        // bar shows at once; showing swaps the two instantly, without animation.
        if (!isVisible) {
            Log.i(LOG_TAG, "Loading content is finished.");

            Animation fadeOutAnimation = activity.applyAnimationToView("abc_fade_out",preloader);
            fadeOutAnimation.setDuration(500);
            fadeOutAnimation.start();
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    activity.hideView("bodyPreloader");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            // bodyPreloader is hidden by the listener when the fade ends.
            activity.showView("actionBar");
        }
        else {
            Log.i(LOG_TAG, "Loading content.");

            activity.showView("bodyPreloader");
            activity.hideView("actionBar");
        }
    }

    private void _toggleView(boolean isVisible,String uiName) {
        activity.toggleViewVisibility(isVisible, uiName);
    }

    private void _updateTuneInStatus(boolean gotTunedIn) {
        TextView tuneInBlock = (TextView) activity.getViewById("tuneInCount");
        Drawable bg;
        int color;

        // Tuned in gives a red background with white text; otherwise the badge gets a white
        // background and a fixed text color.
        if (gotTunedIn) {
            bg = activity.getDrawableById("rounded_corners_red");
            color = activity.getColor("white");
        }
        else {
            bg = activity.getDrawableById("rounded_corners_white");
            color = 0xFF222222;
        }

        // If the lookup returns null nothing is applied, although both drawables have already been
        // fetched.
        if (tuneInBlock != null) {
            activity.applyDrawableToView(bg,tuneInBlock);
            tuneInBlock.setTextColor(color);
        }
    }

    private void _updateConnectionStatus(String status) {
        activity = getActivity();

        ImageView connectionStatus = (ImageView) activity.getViewById("connectionStatus");
        // The drawable name comes from the status, so "connecting" loads "icon_connecting", and
        // every status sent here needs a matching drawable.
        Drawable icon = activity.getDrawableById("icon_" + status);

        activity.applyDrawableToView(icon, connectionStatus);
    }

    private void _animateView(boolean isVisible,String uiName) {
        activity.animateView(isVisible, uiName);
    }

    private void _updateUi(String uiElement,String valueToUI) {
        // Only a NullPointerException, such as one from a lookup that returns null, is caught and
        // logged; a view that is not a TextView still throws ClassCastException.
        try {
            TextView ui = (TextView) activity.getViewById(uiElement);
            ui.setText(valueToUI);
        } catch (java.lang.NullPointerException e) {
            Log.e(LOG_TAG, "Unable to find ui: " + uiElement);
        }
    }

    private class Helper {
        /**
         * Hides the launcher, starts the spinner on the content preloader, loads "app" in the
         * "appWebView" handler and slides out the view the activity records as current, if one is
         * recorded.
         */
        public void userLogsIn() {
            activity.hideView("launcherScreen");

            Log.i(LOG_TAG, "Applying spin animation to contentPreloader");
            View preloaderView = activity.getViewById("contentPreloader");
            activity.applyAnimationToView("spinner",preloaderView);

            WebViewHandlerFactory.getHandler("appWebView").loadUrl("app");

            if (!activity.getCurrentView().isEmpty()) {
                // slide out previous view
                activity.animateView(false,activity.getCurrentView());
            }
        }

        public void userLogsOut() {
            // unload web view
            // reset all text fields
            // hide web view
            // hide preloader
            // show login screen

            activity.toggleViewVisibility(false,"webViewHandler");
            Animation appScreenAnimation = activity.applyAnimationToView("hide_view",activity.getViewById("webViewHandler"));
            appScreenAnimation.setDuration(350);
            appScreenAnimation.start();

            activity.hideView("preloaderIndicator");

            // After 300 ms the web view is blanked, the launcher screens and text fields are reset
            // and the login screen slides in; 300 ms after that the launcher screen is made
            // visible again.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebViewHandlerFactory.getHandler("appWebView").loadUrl("about:blank");

                    resetLauncherScreen();
                    resetAllTextFields();

                    activity.setCurrentView("loginScreen");
                    activity.animateView(true, "loginScreen");

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.toggleViewVisibility(true, "launcherScreen");
                        }
                    }, 300);
                }
            }, 300);

            // remove credential file
            Log.i("WEBVIEW", "Removing credential file");
            // The credential file is deleted right away, before the delayed steps above run.
            Context context = activity.getApplicationContext();
            context.deleteFile("app-credential.key");
        }

        public void resetTextView(String field,String defaultValue) {
            TextView textField = (TextView) activity.getViewById(field);

            textField.setText(defaultValue);
        }

        public void resetAllTextFields() {
            String[] fields = AppUiDictionary.getViewGroup("ui_text_fields");
            String[] errorNotifications = AppUiDictionary.getViewGroup("ui_text_fields_error_notification");

            // Hide all error block first
            activity.toggleGroupOfViewsVisibility(false,errorNotifications);

            for (int i = 0; i < fields.length; i++)
                resetTextView(fields[i],"");
        }

        public void resetLauncherScreen() {
            String[] screens = AppUiDictionary.getViewGroup("ui_launcher_screens");

            // Changes the entries of the array from getViewGroup in place, e.g. "login" becomes
            // "loginScreen"; getViewGroup splits a new array on each call, so later lookups keep
            // the plain names.
            for (int i = 0; i < screens.length; i++)
                screens[i] = screens[i] + "Screen";

            activity.toggleGroupOfViewsVisibility(false, screens);
        }
    }

    // inner class to download the image
    private class RetrieveShowIcon extends AsyncTask<String,Void,Bitmap> {
        @Override
        protected Bitmap doInBackground(String... url) {
            Bitmap icon = null;

            Log.i(LOG_TAG,"Loading image: " + url[0]);

            // A decode failure leaves icon null.
            try (InputStream in = (InputStream) new URL(url[0]).getContent()) {
                icon = BitmapFactory.decodeStream(in);
            } catch(MalformedURLException mfe) {
                Log.e(LOG_TAG,"Error on image url: "+url[0],mfe);
            } catch(IOException io) {
                Log.e(LOG_TAG,"Error found",io);
            }

            return icon;
        }

        /**
         * Runs on the UI thread once the download finishes; a null bitmap from a failed download
         * is passed to the view unchanged, which clears its image.
         */
        protected void onPostExecute(Bitmap img) {
            Log.i(LOG_TAG,"Applying image...");
            ImageView showIcon = (ImageView) activity.getViewById("showIcon");
            showIcon.setImageBitmap(img);
        }
    }
}
