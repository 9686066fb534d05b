package com.elrador.web;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The client of every backend call (UserActivityManager). DefaultHttpClient's own schemes serve
 * the app URL: https on 443 through the platform's trust store.
 */
public class HttpsDefaultClient extends DefaultHttpClient {

    /**
     * The context goes unused; the client keeps DefaultHttpClient's default setup.
     */
    public HttpsDefaultClient(Context context) {
        super();
    }
}
