package com.elrador.sys.messaging;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.elrador.BaseActivity;

import java.util.HashMap;

/**
 * Process-wide registry mapping messenger names to Handler-based messengers; all state is static,
 * so the last activity set wins.
 */
public class Dispatcher
{
    private static String LOG_TAG = "";
    private static BaseActivity activity;
    private static Dispatcher theOne = null;
    private HashMap<String,Messenger> messengers = null;

    protected Dispatcher() {
        messengers = new HashMap<String,Messenger>();
    }

    /**
     * Lazy singleton with no synchronization; deliver runs getMessenger on a worker thread, so
     * first use should happen on the main thread, as setActivity does.
     */
    public static Dispatcher getInstance() {
        if (theOne == null) {
            theOne = new Dispatcher();
        }
        return theOne;
    }

    public static void setActivity(BaseActivity act) {
        LOG_TAG = "TV5APP";
        getInstance();
        activity = act;
    }

    /**
     * The messenger receives whichever activity was set before this call, so setActivity must come
     * first.
     */
    public static void registerMessenger(String name,Messenger messenger) {
        Dispatcher dispatcher = getInstance();
        messenger.setActivity(activity);
        dispatcher.messengers.put(name,messenger);
    }

    public static Messenger getMessenger(String nameOfMessenger) {
        Dispatcher dispatcher = getInstance();
        return dispatcher.messengers.get(nameOfMessenger);
    }

    /**
     * Each message gets a new thread that only posts to the messenger's Handler; execution happens
     * on the Handler's looper. An unregistered name throws NullPointerException inside that
     * thread.
     */
    public static void deliver(final String nameOfMessenger, final Bundle payload) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Log.i(LOG_TAG,"Dispatching message to: "+nameOfMessenger);
                Log.i(LOG_TAG,"Payload: "+payload.toString());
                Messenger messenger = getMessenger(nameOfMessenger);
                Message msg = messenger.obtainMessage();
                msg.setData(payload);
                messenger.sendMessage(msg);
            }
        });

        //Start the thread
        thread.start();
    }
}
