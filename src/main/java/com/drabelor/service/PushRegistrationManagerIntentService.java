/*
 * Registers the device for push messages and keeps the server's copy of the push token in step
 * with the signed-in account. Each intent runs on the IntentService worker thread. ACTION_REGISTER
 * fetches a token from InstanceID, stores it through SimpleApplication, clears the session's sent
 * flag and resends the token. ACTION_SEND_TOKEN and ACTION_DELETE_TOKEN read auth tokens from
 * EXTRA_AUTH_TOKENS and PUT or DELETE the stored token. The session's push-token-sent preference
 * is the shared state: it is set true only after a successful PUT made for the session that owns
 * those auth tokens.
 */
package com.drabelor.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.drabelor.R;
import com.drabelor.SimpleApplication;
import com.drabelor.data.SFAuthTokens;
import com.drabelor.http.PushApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.Response;

import hugo.weaving.DebugLog;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class PushRegistrationManagerIntentService extends IntentService {

    public static final String ACTION_REGISTER = "com.drabelor.action.REGISTER";
    public static final String ACTION_DELETE_TOKEN = "com.drabelor.action.DELETE_TOKEN";
    public static final String ACTION_SEND_TOKEN = "com.drabelor.action.SEND_TOKEN";
    public static final String EXTRA_AUTH_TOKENS = "com.drabelor.extra.AUTH_TOKENS";

    /**
     * The system creates the service through this public no-argument constructor, and the name
     * passed to super labels the worker thread.
     */
    @SuppressWarnings("unused")
    public PushRegistrationManagerIntentService() {
        super("PushRegistrationManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and an unknown action is only logged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REGISTER.equals(action)) {
                onRegister();
            } else if (ACTION_SEND_TOKEN.equals(action)) {
                // A missing extra yields null, which both token handlers reject with a log line
                // rather than an exception.
                SFAuthTokens authTokens = intent.getParcelableExtra(EXTRA_AUTH_TOKENS);
                onSendToken(authTokens);
            } else if (ACTION_DELETE_TOKEN.equals(action)) {
                SFAuthTokens authTokens = intent.getParcelableExtra(EXTRA_AUTH_TOKENS);
                onDeleteToken(authTokens);
            } else {
                SFLog.w("Failed to handle unknown action %s!", action);
            }
        }
    }

    @DebugLog
    private void onSendToken(SFAuthTokens authTokens) {
        // Each failed check (null or invalid auth, empty stored token, null response, non-2xx
        // status) ends in a log line only; nothing is retried here and no event is posted.
        if (authTokens != null && authTokens.isValid()) {
            final String token = SimpleApplication.getPushToken(this);
            if (!TextUtils.isEmpty(token)) {
                final PushApiClient pushApiClient = new PushApiClient(this, authTokens);
                final Response response = pushApiClient.putPushToken(token);
                if (response != null) {
                    if (response.isSuccessful()) {
                        SFLog.i("++ Sent push token!");
                        final Session session = SessionManager.getSession(this);
                        // The flag is recorded only when the current session's id matches the id
                        // of the auth tokens used, so a send made with another account's tokens
                        // does not mark the current session as sent.
                        if (session != null && authTokens.getId().equals(session.getId())) {
                            session.getSessionPreferences().setPushTokenSent(true);
                        } else {
                            SFLog.w("Failed to store push token status on session!");
                        }
                    } else {
                        SFLog.w("Failed to send push token to server!");
                        // The unread body of a failed response is closed so its connection can be
                        // released.
                        IOUtils.closeQuietly(response.body());
                    }
                } else {
                    SFLog.w("Failed to send push token to server!");
                }
            } else {
                SFLog.i("Failed to send push token, empty token!");
            }
        } else {
            SFLog.i("Failed to send push token, null or invalid auth!");
        }
    }

    @DebugLog
    private void onDeleteToken(final SFAuthTokens authTokens) {
        if (authTokens != null && authTokens.isValid()) {
            final String token = SimpleApplication.getPushToken(this);
            if (!TextUtils.isEmpty(token)) {
                final PushApiClient pushApiClient = new PushApiClient(this, authTokens);
                final Response response = pushApiClient.deletePushToken(token);
                if (response != null) {
                    if (response.isSuccessful()) {
                        SFLog.i("Successfully deleted push token from server.");
                    } else {
                        SFLog.w("Failed to delete push token from server!");
                        IOUtils.closeQuietly(response.body());
                    }
                } else {
                    SFLog.w("Failed to delete push token from server!");
                }
            } else {
                SFLog.i("Failed to delete push token, empty token!");
            }
        } else {
            SFLog.i("Failed to delete push token, null or invalid auth!");
        }
    }

    @DebugLog
    private void onRegister() {
        final InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // Requests a token for the sender id from the string resource with the "GCM" scope;
            // getToken blocks on the network, and an IOException leaves the stored token and the
            // session flag untouched.
            final String token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM", null);
            SFLog.i("Finished GCM registration!");
            SFLog.d(token);
            // The token is stored before onTokenRefresh because onSendToken reads it back through
            // SimpleApplication.getPushToken.
            SimpleApplication.setPushToken(this, token);
            onTokenRefresh();
        } catch (IOException e) {
            SFLog.w("Failed to register with GCM!", e);
        }
    }

    private void onTokenRefresh() {
        final Session session = SessionManager.getSession(this);
        if (session != null) {
            // The flag is cleared before sending, so if the send fails the session still records
            // the new token as unsent; with no session, nothing is sent until a later
            // ACTION_SEND_TOKEN.
            session.getSessionPreferences().setPushTokenSent(false);
            onSendToken(session.getAuthTokens());
        }
    }

}
