/*
 * Base Handler that reads the "command" string from each message's data and passes it, with the
 * whole Bundle, to execute, which subclasses override. It uses Handler's no-argument constructor,
 * so messages run on the looper of the thread that constructs it.
 */
package com.elrador.sys.messaging;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elrador.BaseActivity;

public class Messenger extends Handler
{
    protected static String LOG_TAG = "";
    protected BaseActivity activity;

    public void setActivity(BaseActivity act) {
        LOG_TAG = "TV5APP";
        activity = act;
    }

    protected void execute(String command, Bundle payload) {
        // super function placeholder
        // subclasses override this to handle their commands
    }

    protected BaseActivity getActivity() {
        return activity;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle payload = msg.getData();
        String command = payload.getString("command");
        activity = getActivity();

        execute(command, payload);
    }
}
