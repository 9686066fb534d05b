/*
 * Sends login, registration and password-reset requests to the current environment's base URL and
 * reports outcomes through UiBroker. Each request is a blocking HttpClient execute call whose
 * response handler runs before the method returns. The in-flight HttpPost is kept so abortRequest
 * can cancel it, and the abort flag tells the catch blocks to stay quiet about the failure that
 * cancel causes. A successful login saves the email and password to an app-private file and hands
 * the client to UserLoginTask; a successful registration logs the user in through loginUser.
 */
package com.elrador.util.user;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elrador.BaseActivity;
import com.elrador.sys.messaging.broker.UiBroker;
import com.elrador.util.AppSettings;
import com.elrador.web.HttpsDefaultClient;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivityManager {
    private String       LOG_TAG =  "";
    private String       URL =  "";
    /**
     * The one request abortRequest can cancel; each request method replaces it, and handling a
     * reply clears it.
     */
    private HttpPost     currentRequest          = null;
    /**
     * Set by abortRequest and read by the catch blocks, so a user cancel is not reported as a
     * connection error; it stays set until requestNotAborted is called.
     */
    private boolean      abortRequest            = false;
    private boolean      USER_IS_AUTHENTICATED   = false;
    private String       CREDENTIALS             = "";
    private BaseActivity activity;
    /**
     * Raised at the start of loginUser and lowered on success, on a rejected login, or on a
     * reported failure.
     */
    private boolean      isLoggingIn             = false;

    /**
     * Builds an HTTP/1.1 client with ISO-8859-1 as its content charset and a pooled, thread-safe
     * connection manager that serves http on port 80 and https on port 443.
     */
    private static HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion( params, HttpVersion.HTTP_1_1 );
        HttpProtocolParams.setContentCharset( params, "ISO-8859-1" );
        HttpProtocolParams.setUseExpectContinue( params, true );

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register( new Scheme( "http", PlainSocketFactory.getSocketFactory(), 80 ) );
        schReg.register( new Scheme( "https", SSLSocketFactory.getSocketFactory(), 443 ) );
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager( params, schReg );

        return new DefaultHttpClient( conMgr, params );
    }

    public void userIsLoggingIn() {
        this.isLoggingIn = true;
    }

    public void userIsNotLoggingIn() {
        this.isLoggingIn = false;
    }

    public boolean isLoggingIn() {
        return this.isLoggingIn;
    }

    public void initialize( BaseActivity activity ) {
        this.LOG_TAG = "TV5APP";
        this.CREDENTIALS = "app-credential.key";
        this.URL = AppSettings.getCurrentSettings().getUrl();
        this.activity = activity;
    }

    public void setRequestAsCurrent( HttpPost request ) {
        currentRequest = request;
    }

    public boolean thereIsACurrentRequest() {
        return currentRequest != null;
    }

    public void clearRequest() {
        currentRequest = null;
    }

    public boolean userIsAuthenticated() {
        return USER_IS_AUTHENTICATED;
    }

    public boolean userAbortedTheRequest() {
        return abortRequest;
    }

    public void requestNotAborted() {
        abortRequest = false;
    }

    public void abortRequest() {
        // Aborting the post makes the blocked execute call fail with an exception; the flag lets
        // that call's catch block treat the failure as a cancel.
        if (currentRequest != null) currentRequest.abort();
        abortRequest = true;
        clearRequest();
    }

    public void loginUser( final String emailAddressVal, final String passwordVal ) {
        final Activity _activity = (Activity) activity;

        this.userIsLoggingIn();
        // Cleared first, so an earlier success never outlives a new attempt.
        this.USER_IS_AUTHENTICATED = false;

        try {
            JSONObject authObject = new JSONObject();
            try {
                authObject.put("email", emailAddressVal);
                authObject.put("password", passwordVal);
                authObject.put("fullAuth", true);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error creating JSON object", e);
            }

            final DefaultHttpClient httpClient = new HttpsDefaultClient(activity.getApplicationContext());
            HttpPost post = new HttpPost(URL + "api/user/authenticate");
            UserActivityManager.this.setRequestAsCurrent(post);

            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
            // The credentials travel as JSON in one URL-encoded form field, e.g.
            // param={"email":...,"password":...,"fullAuth":true}.
            nameValuePairList.add(new BasicNameValuePair("param", authObject.toString()));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairList));

            // Runs inside execute on the calling thread; a non-200 status is rethrown as
            // HttpResponseException, so it reaches the general catch and is shown as a connection
            // error.
            ResponseHandler responseHandler = new ResponseHandler() {
                @Override
                public Object handleResponse(HttpResponse httpResponse) throws ClientProtocolException, IOException {
                    StatusLine status = httpResponse.getStatusLine();

                    if (status.getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = httpResponse.getEntity();
                        InputStream is = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuilder response = new StringBuilder();
                        JSONObject jsonObject = null;

                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }

                        try {
                            jsonObject = new JSONObject(response.toString());

                            // Only a non-null accessToken counts as success; the same reply object
                            // later supplies accessToken and accessedFrom to UserLoginTask.
                            if (!jsonObject.isNull("accessToken")) {
                                UserActivityManager.this.USER_IS_AUTHENTICATED = true;
                                JSONObject credentials = new JSONObject();
                                credentials.put("emailAddress", emailAddressVal);
                                credentials.put("password", passwordVal);

                                // MODE_PRIVATE keeps the file in this app's own storage and
                                // replaces any earlier contents.
                                FileOutputStream fos = _activity.openFileOutput(CREDENTIALS, Context.MODE_PRIVATE);
                                fos.write(credentials.toString().getBytes());
                                fos.close();
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "There seems to be a problem with the JSON", e);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "There is a problem", e);
                        }

                        // A reply that is not JSON leaves jsonObject null and the flag false, so
                        // it is reported as an invalid login.
                        if (UserActivityManager.this.userIsAuthenticated()) {
                            UserActivityManager.this.userIsNotLoggingIn();
                            UserActivityManager.this.clearRequest();
                            UserLoginTask loginTask = new UserLoginTask();
                            // Passing the same client hands over its cookie store, which holds any
                            // cookies the authenticate reply set.
                            loginTask.initialize(UserActivityManager.this.activity, httpClient, jsonObject).execute();
                        } else {
                            Log.e(LOG_TAG, "Error found in user's credentials");
                            UserActivityManager.this.userIsNotLoggingIn();
                            UserActivityManager.this.clearRequest();
                            UiBroker.notifyError("error_login", "error_invalid_login");
                            UiBroker.updateUI("go_login", UserActivityManager.this.activity.getText("label_login"));
                        }
                    } else {
                        throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
                    }

                    return null;
                }
            };

            httpClient.execute(post, responseHandler);
        } catch(HttpHostConnectException e) {
            this.userIsNotLoggingIn();
            this.clearRequest();
            UiBroker.showErrorBlock("error_title_network", "error_message_network");
        } catch(Exception e) {
            // When the user cancelled, the failure is expected and nothing is shown.
            if( !this.userAbortedTheRequest() ) {
                Log.e(LOG_TAG, "Error on request", e);
                this.userIsNotLoggingIn();
                UiBroker.notifyError("error_login", "error_connection");
                UiBroker.updateUI("go_login", this.activity.getText("label_login"));
                // abortRequest also clears the stored post here.
                this.abortRequest();
                this.requestNotAborted(); // a failed request is no cancel of the user's: the next try reports its own
            }
        }
    }

    public void registerUser( final JSONObject userDetails ) {
        String view;
        // The current screen picks the id set: on signUpScreen the ids are error_signUp, go_signUp
        // and label_signUp, otherwise error_demo, go_demo and label_demo.
        if( activity.getCurrentView().equals("signUpScreen") ) {
            view = "signUp";
        } else {
            view = "demo";
        }
        final String errorView = "error_" + view;
        final String executeButton = "go_" + view;
        final String executeButtonLabel = "label_" + view;

        try {
            final DefaultHttpClient httpClient = new HttpsDefaultClient(activity.getApplicationContext());
            HttpPost post = new HttpPost(URL + "api/user/register");

            this.setRequestAsCurrent(post);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("param", userDetails.toString()));
            Log.i(LOG_TAG, "User Details: " + userDetails.optString("email"));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            httpClient.execute(post, new ResponseHandler() {
                @Override
                public Object handleResponse(HttpResponse httpResponse) throws ClientProtocolException, IOException {
                    StatusLine status = httpResponse.getStatusLine();

                    if(status.getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = httpResponse.getEntity();
                        InputStream is = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuilder response = new StringBuilder();

                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }

                        try {
                            Log.i(LOG_TAG, response.toString());
                            JSONObject message = new JSONObject(response.toString());
                            // A reply with a created key counts as success, and the user is then
                            // logged in with the email and password from userDetails, which must
                            // hold both keys.
                            if( message.has("created") ) {
                                Log.i(LOG_TAG, "Logging user...");
                                // loginUser blocks on its own request and replaces currentRequest
                                // with it, so the clear on the next line runs only after login is
                                // over.
                                loginUser( userDetails.getString("email"), userDetails.getString("password") );
                                UserActivityManager.this.clearRequest();
                            } else {
                                Log.e(LOG_TAG, "Unable to create the account.");
                                UserActivityManager.this.clearRequest();

                                UiBroker.toggleView(true, "signUpEmailAddressErrorNotification");
                                UiBroker.notifyError(errorView, "error_unable_to_create_account");
                                UiBroker.updateUI(executeButton, activity.getText(executeButtonLabel));
                            }
                        } catch (JSONException e) {
                            // An unreadable reply, or userDetails without email or password, is
                            // rethrown so the outer catch reports a connection error.
                            throw new ClientProtocolException("Unreadable reply", e);
                        }
                    } else {
                        throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
                    }

                    return null;
                }
            });
        } catch( Exception e ) {
            // Unlike login, there is no separate unreachable-host case; every failure other than a
            // user cancel shows the connection error for the chosen screen.
            if( !this.userAbortedTheRequest() ) {
                Log.e(LOG_TAG, "Error on request", e);

                UiBroker.notifyError(errorView, "error_connection");
                UiBroker.updateUI(executeButton, this.activity.getText(executeButtonLabel));
                this.abortRequest();
                this.requestNotAborted(); // a failed request is no cancel of the user's: the next try reports its own
            }
        }
    }

    public void resetPassword( String emailAddress ) {
        try {
            final DefaultHttpClient httpClient = new HttpsDefaultClient(activity.getApplicationContext());
            // Unlike the other requests, this sends the email as a plain form field, not as JSON
            // in param.
            HttpPost post = new HttpPost(URL + "help-me-remember");

            this.setRequestAsCurrent(post);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("email", emailAddress));
            Log.i(LOG_TAG, "Resetting password of: " + emailAddress);

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httpClient.execute(post, new ResponseHandler() {
                @Override
                public Object handleResponse(HttpResponse httpResponse) throws ClientProtocolException, IOException {
                    StatusLine status = httpResponse.getStatusLine();

                    // The reply body is not read; a 200 status alone reveals the
                    // additionalInstructions view.
                    if( status.getStatusCode() == HttpStatus.SC_OK ) {
                        UiBroker.animateView(true, "additionalInstructions");
                        UserActivityManager.this.clearRequest();

                        Log.i( LOG_TAG, "Reset done" );
                    } else {
                        throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
                    }

                    return null;
                }
            });
        } catch( Exception e ) {
            // Logged even after a user cancel, when only the on-screen message is skipped. This
            // path clears the request but neither aborts it nor resets the abort flag.
            Log.e(LOG_TAG, "Error on reset password", e);
            if( !this.userAbortedTheRequest() ) {
                UiBroker.notifyError("error_remindMe", "error_connection");
                UiBroker.updateUI("go_remindMe", this.activity.getText("label_remindMe"));
                this.clearRequest();
            }
        }
    }
}
