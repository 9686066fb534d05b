/*
 * Stamps a payload with a "messenger/about" command, for example "ui/update", and hands it to
 * Dispatcher.deliver.
 */
package com.elrador.sys.messaging;

import android.os.Bundle;

public class Broker
{
    public static void talkTo(String messenger,String about,Bundle payload) {
        // pre-process payload
        payload.putString("command",messenger+"/"+about);

        // dispatching the message
        Dispatcher.deliver(messenger,payload);
    }
}
