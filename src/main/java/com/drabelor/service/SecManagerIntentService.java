/*
 * Asks the server to send a verification SMS for the current session. ACTION_VERIFY_BY_SMS carries
 * a message and a timeout, which verifyBySms passes to SecApiClient.postVerifyBySms. Every outcome
 * is only logged; no event is posted and no session state is changed.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.http.SecApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public class SecManagerIntentService extends AbstractIntentService {

    private static final String TAG = "SecManagerIntentService";

    /**
     * Used when the intent carries no EXTRA_TIMEOUT; the value is passed unchanged to
     * postVerifyBySms.
     */
    private static final int DEFAULT_SMS_TIMEOUT = 300;

    public static final String ACTION_VERIFY_BY_SMS = "com.drabelor.action.VERIFY_BY_SMS";
    public static final String EXTRA_MESSAGE = "com.drabelor.extra.MESSAGE";
    public static final String EXTRA_TIMEOUT = "com.drabelor.extra.TIMEOUT";

    @SuppressWarnings("unused")
    public SecManagerIntentService() {
        super("SecManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_VERIFY_BY_SMS.equals(action)) {
                final String message = intent.getStringExtra(EXTRA_MESSAGE);
                final int timeout = intent.getIntExtra(EXTRA_TIMEOUT, DEFAULT_SMS_TIMEOUT);
                verifyBySms(message, timeout);
            } else {
                SFLog.w(String.format("Failed to handle unknown action %s!", action));
            }
        }
    }

    /**
     * With no session, no request is made. A JSONException while building the request leaves
     * response null, so that path logs both the error and the generic failure below.
     */
    private void verifyBySms(String message, int timeout) {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to generate new pin verification!");
        } else {
            Response response = null;
            try {
                final SecApiClient secApiClient = new SecApiClient(this, session);
                response = secApiClient.postVerifyBySms(message, timeout);
            } catch (JSONException e) {
                SFLog.e("Failed to generate new pin verification!", e);
            }
            if (response != null) {
                if (response.isSuccessful()) {
                    SFLog.i("Sent new pin verification!");
                } else {
                    SFLog.w("Failed to generate new pin verification!");
                    // The body of a non-2xx response is closed unread so its connection can be
                    // released.
                    IOUtils.closeQuietly(response.body());
                }
            } else {
                SFLog.w("Failed to generate new pin verification!");
            }
        }
    }

}
