/*
 * Static helpers that pack UI requests into a new Bundle and send them to the "ui" messenger
 * through Broker.talkTo, which adds the "command" key, for example "ui/toggle_view". Each call
 * returns at once. The work happens later, when the Dispatcher's thread posts it to UiMessenger.
 * The key names put here must match the keys UiMessenger reads for the same command.
 */
package com.elrador.sys.messaging.broker;

import android.os.Bundle;

import com.elrador.sys.messaging.Broker;

public class UiBroker extends Broker
{
    private static String messenger = "ui";

    /**
     * view is a view name that the receiver looks up, and value is set as that view's text without
     * change.
     */
    public static void updateUI(String view,String value) {
        Bundle payload = new Bundle();
        payload.putString("uiElement",view);
        payload.putString("value",value);
        talkTo(messenger,"update",payload);
    }

    /**
     * animateView and toggleView send the same keys and differ only in the command: one animates
     * the view, the other just sets its visibility.
     */
    public static void animateView(boolean visible,String view) {
        Bundle payload = new Bundle();
        payload.putString("view",view);
        payload.putBoolean("isVisible",visible);
        talkTo(messenger,"animate_view",payload);
    }

    public static void toggleView(boolean visible,String uiElement) {
        Bundle payload = new Bundle();
        payload.putString("view",uiElement);
        payload.putBoolean("isVisible",visible);
        talkTo(messenger,"toggle_view",payload);
    }

    public static void showAppUI() {
        Bundle args = new Bundle();
        talkTo(messenger,"show_app_ui",args);
    }

    public static void hideAppUI() {
        Bundle args = new Bundle();
        talkTo(messenger, "hide_app_ui", args);
    }

    /**
     * errorUiObj names a TextView that is made visible, and errorMessage is a text resource name
     * rather than the text that is shown.
     */
    public static void notifyError(String errorUiObj,String errorMessage) {
        Bundle args = new Bundle();
        args.putString("errorView",errorUiObj);
        args.putString("errorMessage",errorMessage);
        talkTo(messenger, "notify_user_for_error", args);
    }

    public static void resetAllTextFields() {
        Bundle payload = new Bundle();
        talkTo(messenger,"reset_all_fields",payload);
    }

    /**
     * Both arguments are text resource names that the receiver turns into strings with getText;
     * they are not display text.
     */
    public static void showErrorBlock(String titleKey,String messageKey) {
        Bundle args = new Bundle();
        args.putString("errorTitle",titleKey);
        args.putString("errorMessage",messageKey);
        talkTo(messenger,"show_error_block",args);
    }

    public static void hideNextShowNotification() {
        Bundle payload = new Bundle();
        talkTo(messenger,"hide_notify_next_show",payload);
    }

    public static void toggleNextShowNotificationBlock(boolean toggle) {
        Bundle payload = new Bundle();
        payload.putBoolean("isVisible",toggle);
        talkTo(messenger,"toggle_next_show_block",payload);
    }

    public static void toggleExternalViewer(boolean toggle,String url) {
        Bundle args = new Bundle();
        args.putBoolean("isVisible",toggle);
        args.putString("url",url);
        talkTo(messenger,"toggle_external_viewer",args);
    }

    public static void watchLiveStream(boolean watch) {
        Bundle args = new Bundle();
        args.putBoolean("watch",watch);
        talkTo(messenger, "watch_live_stream", args);
    }

    public static void toggleLiveStreamControls(boolean isVisible) {
        Bundle params = new Bundle();
        params.putBoolean("isVisible",isVisible);
        talkTo(messenger,"toggle_live_stream_controls",params);
    }

    /**
     * Times are epoch milliseconds, passed unchanged as the calendar event's begin and end.
     */
    public static void addToCalendar(long fromMillis,long toMillis,String show) {
        Bundle params = new Bundle();
        params.putString("show",show);
        params.putLong("startTime",fromMillis);
        params.putLong("endTime",toMillis);
        talkTo(messenger, "add_to_calendar", params);
    }
}
