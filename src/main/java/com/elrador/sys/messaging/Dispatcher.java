/*
 * Keeps one process-wide registry of named Messenger handlers and routes payloads to them off the
 * caller's thread. setActivity must run before registerMessenger, because each messenger is handed
 * the activity stored at the moment it is registered. deliver queues work on a single background
 * thread, which looks the messenger up by name only when the task runs. A registration made after
 * deliver but before the task runs is therefore still found.
 */
package com.elrador.sys.messaging;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.elrador.BaseActivity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Dispatcher
{
    /**
     * Stays empty until setActivity runs, so log calls made before then use an empty tag.
     */
    private static String LOG_TAG = "";
    private static BaseActivity activity;
    private static Dispatcher theOne = null;
    private static final ExecutorService deliveries = Executors.newSingleThreadExecutor();
    private ConcurrentHashMap<String,Messenger> messengers = null;

    protected Dispatcher() {
        messengers = new ConcurrentHashMap<String,Messenger>();
    }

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

    public static void registerMessenger(String name,Messenger messenger) {
        Dispatcher dispatcher = getInstance();
        messenger.setActivity(activity);
        // Registering a name again replaces the earlier messenger.
        dispatcher.messengers.put(name,messenger);
    }

    public static Messenger getMessenger(String nameOfMessenger) {
        Dispatcher dispatcher = getInstance();
        return dispatcher.messengers.get(nameOfMessenger);
    }

    /**
     * Messages are posted to the messenger's Handler from one delivery thread, in the order they
     * come; execution happens on the Handler's looper. An unregistered name throws
     * NullPointerException inside that thread.
     */
    public static void deliver(final String nameOfMessenger, final Bundle payload) {
        deliveries.execute(new Runnable() {
            public void run() {
                Log.i(LOG_TAG,"Dispatching message to: "+nameOfMessenger);
                Log.i(LOG_TAG,"Payload: "+payload.toString());
                Messenger messenger = getMessenger(nameOfMessenger);
                Message msg = messenger.obtainMessage();
                msg.setData(payload);
                messenger.sendMessage(msg);
            }
        });
    }
}
