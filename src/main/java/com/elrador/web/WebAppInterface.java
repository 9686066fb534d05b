/*
 * Bridges calls from JavaScript in a WebView page to native Android behavior. Each
 * @JavascriptInterface method does one of three things: it acts directly (toasts, system
 * notifications, sounds, clearing cookies), it calls UiBroker, or it packs a command string and
 * its arguments into a Bundle and hands it to Dispatcher on the "ui" channel, leaving the screen
 * change to the receiver. The only shared state is the two static notification fields, which every
 * instance shares and which persist between calls.
 */
package com.elrador.web;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.elrador.BaseActivity;
import com.elrador.WebViewerActivity;
import com.elrador.sys.messaging.Dispatcher;
import com.elrador.sys.messaging.broker.UiBroker;

public class WebAppInterface {

    /**
     * Supplies the application context and the drawable lookup used by notifications and toasts.
     */
    private BaseActivity activity;
    /**
     * Counter that gives each notifyUser call its own id, used both as the PendingIntent request
     * code and as the notification id, so separate notifications neither replace each other nor
     * share one intent; being static, it keeps counting across instances.
     */
    private static int pushID = 0;
    /**
     * URL of the last notification posted; a call whose URL equals it posts nothing, so
     * back-to-back repeats of the same post are dropped.
     */
    private static String previousPush = "";

    /** Instantiate the interface and set the context */
    public WebAppInterface(BaseActivity activity) {
        this.activity = activity;
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(final String toast) {
        // The application context is used so the toast does not depend on the activity still being
        // shown.
        Toast.makeText(activity.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
    }


    /**************** NOTIFICATIONS HANDLER ************/

    @JavascriptInterface
    public void notifyUser(String title, String message, String postUrl){

        try {

            // The id is taken and the counter advanced even when nothing is posted below, so ids
            // can skip: if the call with id 1 is a duplicate, the next posted notification gets id
            // 2.
            final int requestID = pushID;
            pushID++;

            Log.i ("TV5APP", "Request ID: " + requestID);

            final Context context = activity.getApplicationContext();

            // On versions older than Jelly Bean the call only consumes an id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (!postUrl.equals(previousPush)) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Tapping the notification opens WebViewerActivity with the post URL in the
                    // "url" extra.
                    Intent intent = new Intent(context, WebViewerActivity.class);
                    intent.putExtra("url", postUrl);

                    // FLAG_UPDATE_CURRENT together with the unique request code lets each
                    // notification carry its own URL extra instead of reusing an earlier intent's.
                    PendingIntent pIntent = PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    if (message.equals(""))
                        message = "";


                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                    // BigTextStyle shows the full message when expanded, auto-cancel removes the
                    // notification once tapped, and the default notification sound plays when it
                    // is posted.
                    builder
                            .setSmallIcon(activity.getResourceByName("logo", "drawable"))
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setContentText(message)
                            .setContentIntent(pIntent)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


                    Notification notification = builder.build();

                    notificationManager.notify(requestID, notification);


                    // Recorded only after a successful post, so if anything above throws, the same
                    // URL can be tried again.
                    previousPush = postUrl;
                }
            }
        }
        catch (Exception e){
            // Any exception, such as from a null message or URL, is logged and swallowed so the
            // JavaScript caller never receives it.
            Log.i ("TV5APP","Notification push error", e);
        }

    }

    @JavascriptInterface
    public void ping (){
        // Plays the default notification sound once without posting a notification.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), notification);
        r.play();
    }


    @JavascriptInterface
    public void addToCalendar (long startTime, long endTime, String event) {
        Log.i("TV5APP","Adding to calendar");
        // The times are passed to UiBroker unchanged.
        UiBroker.addToCalendar(startTime, endTime, event);
    }


    /**************** OPEN EXTERNAL URL ACTIVITY ************/


    /** Open URL in a new standalone activity */
    @JavascriptInterface
    public void openActivity (String url) {

        // The "command" value selects the action for the receiver on the "ui" channel; the other
        // keys are its arguments.
        Bundle data = new Bundle();

        data.putString("command", "ui/toggle_external_viewer");
        data.putBoolean("isVisible", true);
        data.putString("url",url);

        Dispatcher.deliver("ui",data);
    }

    /**************** UPDATE UI ELEMENT TEXT ************/

    @JavascriptInterface
    public void updateUIText (String value, String uiElement) {

        // The argument order is swapped here: UiBroker takes the element name first.
        UiBroker.updateUI(uiElement,value);
    }

    @JavascriptInterface
    public void updateConnectionStatus (String status){

        Bundle data = new Bundle();

        data.putString("command", "ui/update_connection_status");
        data.putString("status", status);

        Dispatcher.deliver("ui",data);

    }

    /** IS USER TUNED IN? */
    @JavascriptInterface
    public void userIsTunedIn (boolean isTunedIn){

        Bundle data = new Bundle();

        data.putString("command", "ui/update_tune_in_status");
        data.putBoolean("isTunedIn", isTunedIn);

        Dispatcher.deliver("ui",data);

    }


    /**************** APP IS LOADED FROM SERVER ************/

    /** Shows the app pre-loader */
    @JavascriptInterface
    public void showBodyPreloader() {

        Bundle data = new Bundle();

        // Paired with contentIsLoaded, which sends the matching hide command.
        data.putString("command","ui/show_body_preloader");

        Dispatcher.deliver("ui",data);
    }

    /** Need to hide loader when content has been loaded from server */
    @JavascriptInterface
    public void contentIsLoaded() {

        Bundle data = new Bundle();

        data.putString("command","ui/hide_body_preloader");

        Dispatcher.deliver("ui",data);
    }

    /** App is loaded in browser */
    @JavascriptInterface
    public void appIsLoaded () {
    }


    /**************** HANDLE APP BAR ************/


    @JavascriptInterface
    public void toggleAppBar (boolean show) {

        Bundle data = new Bundle();

        data.putString("command","ui/toggle_app_bar");
        // The page's boolean travels under the key "toggle".
        data.putBoolean("toggle",show);

        Dispatcher.deliver("ui",data);
    }


    /**************** HANDLE NOTIFICATION ************/

    @JavascriptInterface
    public void notifyNextShow (String showIcon) {

        Bundle data = new Bundle();

        data.putString("command","ui/notify_next_show");
        data.putString("showIcon", showIcon);

        Dispatcher.deliver("ui",data);
    }


    /** Hide the next show block */
    @JavascriptInterface
    public void hideNextShowNotification (){
        Bundle data = new Bundle();

        // Hiding uses its own command, while the show method below sends a toggle command with
        // "isVisible" true.
        data.putString("command","ui/hide_notify_next_show");
        data.putBoolean("isVisible",false);

        Dispatcher.deliver("ui",data);
    }

    /** Show the next show block */
    @JavascriptInterface
    public void showNextShowNotificationBlock (){

        Bundle data = new Bundle();

        data.putString("command","ui/toggle_next_show_block");
        data.putBoolean("isVisible",true);

        Dispatcher.deliver("ui",data);
    }


    /**************** LOG OUT ************/

    @JavascriptInterface
    public void logout (){

        // Clears every cookie, ending the web session, and sync writes the removal to storage
        // before the app UI is hidden.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        UiBroker.hideAppUI();
    }


    @JavascriptInterface
    public void watchLiveStream (){
        // Always passes true.
        UiBroker.watchLiveStream(true);
    }
}
