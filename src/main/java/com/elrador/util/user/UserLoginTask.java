/*
 * Moves a finished login into the app's WebView session and then reveals the app UI. On the UI
 * thread, before the background step, it wipes the WebView cookies, copies every cookie from the
 * login HTTP client, and adds auth and source cookies taken from the login reply. The background
 * step only waits, and the final step hides the current screen.
 */
package com.elrador.util.user;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elrador.BaseActivity;
import com.elrador.sys.messaging.broker.UiBroker;
import com.elrador.util.AppSettings;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

    private CookieManager       cookieManager;
    private DefaultHttpClient   httpClient;
    private BaseActivity        activity;
    private JSONObject          authObj;
    private String              DOMAIN = "";
    private String              LOG_TAG = "";

    /**
     * Must be called before execute, because onPreExecute uses all three values; it returns this
     * so the call can chain into execute.
     */
    public UserLoginTask initialize( BaseActivity activity, DefaultHttpClient httpClient, JSONObject authObj ) {
        this.activity = activity;
        this.httpClient = httpClient;
        this.authObj = authObj;
        LOG_TAG = "TV5APP";

        return this;
    }

    @Override
    protected void onPreExecute() {
        CookieSyncManager.createInstance(this.activity.getViewById("appWebView").getContext());
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        cookieManager.removeAllCookie();
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        DOMAIN = AppSettings.getCurrentSettings().getDomain();

        for (int i = 0; i < cookies.size(); i++) {
            Cookie c = cookies.get(i);
            String cookieString = c.getName() + "=" + c.getValue();
            cookieManager.setCookie(DOMAIN, cookieString);
        }

        try {
            cookieManager.setCookie(DOMAIN, "tv5app_auth="   + authObj.getString("accessToken"));
            // If accessedFrom is missing, the auth cookie is already set but the sync call is
            // skipped.
            cookieManager.setCookie(DOMAIN, "tv5app_source=" + authObj.getString("accessedFrom") );
            CookieSyncManager.getInstance().sync();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error on JSON object", e);
        }

        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Short pause before the app UI is shown.
        SystemClock.sleep(1000);

        return null;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        Log.i(LOG_TAG, "Showing App UI");
        UiBroker.animateView(false, this.activity.getCurrentView());
        UiBroker.showAppUI();
    }
}
