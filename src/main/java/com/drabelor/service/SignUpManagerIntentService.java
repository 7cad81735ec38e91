/*
 * Runs sign-up and invite-token requests off the main thread and reports their results as
 * SignUpEvents through postEvent. ACTION_SIGNUP sends email, username and passphrase; on success
 * it parses an invitation, a user and auth tokens from one JSON body, and on failure it collects
 * the server's error list. ACTION_GET_INVITE_TOKEN uses the current session to fetch a token for a
 * user id. Two static flags, exposed through the static getters, mark a request in flight. Each
 * handler sets its flag before sending and clears it after posting its completed or failed event.
 */
package com.drabelor.service;

import android.content.Intent;
import android.text.TextUtils;

import com.drabelor.data.SFAuthTokens;
import com.drabelor.data.SFSignUpError;
import com.drabelor.data.SFUser;
import com.drabelor.data.SFUserInvitation;
import com.drabelor.event.SignUpEvents;
import com.drabelor.http.KickflipApiClient;
import com.drabelor.http.SignUpApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpManagerIntentService extends AbstractIntentService {

    public static final String ACTION_SIGNUP = "com.drabelor.action.SIGNUP";
    public static final String EXTRA_EMAIL = "com.drabelor.extra.EMAIL";
    public static final String EXTRA_USERNAME = "com.drabelor.extra.USERNAME";
    public static final String EXTRA_PASSPHRASE = "com.drabelor.extra.PASSPHRASE";

    public static final String ACTION_GET_INVITE_TOKEN = "com.drabelor.action.GET_TOKEN";
    public static final String EXTRA_USER_ID = "com.drabelor.extra.USER_ID";

    /**
     * Static, so the flags belong to the process rather than to one service instance and stay
     * readable after the service stops; they are not persisted.
     */
    private static boolean sIsSignUpRequestPending;
    private static boolean sIsInviteTokenRequestPending;

    @SuppressWarnings("unused")
    public SignUpManagerIntentService() {
        super("SignUpManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SIGNUP.equals(action)) {
                final String email = intent.getStringExtra(EXTRA_EMAIL);
                final String username = intent.getStringExtra(EXTRA_USERNAME);
                final String passphrase = intent.getStringExtra(EXTRA_PASSPHRASE);
                signup(email, username, passphrase);
            } else if (ACTION_GET_INVITE_TOKEN.equals(action)) {
                final String userId = intent.getStringExtra(EXTRA_USER_ID);
                getInviteToken(userId);
            } else {
                SFLog.w(String.format(Locale.US, "Failed to handle unknown action %s!", action));
            }
        }
    }

    /**
     * True from the moment a non-empty email is accepted until the completed or failed event has
     * been posted.
     */
    public static boolean isSignUpRequestPending() {
        return sIsSignUpRequestPending;
    }

    public static boolean isInviteTokenRequestPending() {
        return sIsInviteTokenRequestPending;
    }

    /**
     * A null or empty email returns at once without setting the flag or posting any event;
     * username and passphrase are passed through unchecked.
     */
    private void signup(String email, String username, String passphrase) {
        if (!TextUtils.isEmpty(email)) {
            sIsSignUpRequestPending = true;
            // -1 stands for "no HTTP response" in SignUpFailed, which separates a network or
            // serialization failure from a server status.
            int responseCode = -1;
            boolean isSuccess = false;
            Response response = null;
            final List<SFSignUpError> errorMessages = new ArrayList<>();
            try {
                final SignUpApiClient signUpApiClient = new SignUpApiClient(this);
                response = signUpApiClient.postSignup(email, username, passphrase);
            } catch (JSONException e) {
                SFLog.e("Failed to serialize signup request!", e);
            }
            if (response != null) {
                responseCode = response.code();
                if (response.isSuccessful()) {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        // All three objects must parse. If any key is missing, the catch logs and
                        // isSuccess stays false, so a 2xx response can still end in SignUpFailed
                        // with its status code and an empty error list.
                        final SFUserInvitation userInvitation = new SFUserInvitation.Builder(json.getJSONObject("invitation")).build();
                        final SFUser sfUser = new SFUser.Builder(json.getJSONObject("user")).build();
                        final SFAuthTokens authTokens = new SFAuthTokens.Builder(json.getJSONObject("mobile_auth_token")).build();
                        SFLog.i("Sent new sign-up request!");
                        postEvent(new SignUpEvents.SignUpCompleted(userInvitation, sfUser, authTokens));
                        // Set only after the completed event is posted, so a failure in any
                        // earlier step falls through to the single SignUpFailed below.
                        isSuccess = true;
                    } catch (Exception e) {
                        SFLog.e("Failed to deserialize sign-up response!", e);
                    }
                } else {
                    SFLog.w("Failed to send sign-up request!");
                    // Example: a 422 body with an errors array of two objects yields
                    // SignUpFailed(422, two SFSignUpError items). If the second item fails to
                    // parse, the first is kept, and an unparsable body keeps the code with an
                    // empty list.
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        final JSONArray jsonErrors = json.getJSONArray("errors");
                        for (int i = 0; i < jsonErrors.length(); i++) {
                            errorMessages.add(new SFSignUpError.Builder(jsonErrors.getJSONObject(i)).build());
                        }
                    } catch (Exception e) {
                        SFLog.e("Failed to deserialize sign-up response!", e);
                    }
                }
            } else {
                SFLog.w("Failed to send sign-up request: null result!");
            }
            if (!isSuccess) {
                postEvent(new SignUpEvents.SignUpFailed(responseCode, errorMessages));
            }
            sIsSignUpRequestPending = false;
        }
    }

    /**
     * Unlike signup, this handler checks its pending flag and silently drops a request while one
     * is in flight; with no session it does nothing and posts no event.
     */
    private void getInviteToken(String userId) {
        final Session session = SessionManager.getSession(this);
        if (session != null) {
            if (!sIsInviteTokenRequestPending) {
                sIsInviteTokenRequestPending = true;
                // -1 marks "no response" in InviteTokenFailed, as it does in signup.
                int responseCode = -1;
                boolean isSuccess = false;
                final KickflipApiClient kickflipApiClient = new KickflipApiClient(this, session);
                final Response response = kickflipApiClient.postToken(userId);
                if (response != null) {
                    responseCode = response.code();
                    // Success follows the HTTP status. A successful response whose body fails
                    // to parse is treated as a failure and posts InviteTokenFailed.
                    isSuccess = response.isSuccessful();
                    if (response.isSuccessful()) {
                        try {
                            final JSONObject json = new JSONObject(response.body().string());
                            // getString throws when the "token" key is absent, and the catch turns
                            // that into InviteTokenFailed carrying the 2xx code.
                            final String inviteToken = json.getString("token");
                            SFLog.i("Fetched new invite token!");
                            postEvent(new SignUpEvents.InviteTokenCompleted(inviteToken));
                        } catch (Exception e) {
                            SFLog.e("Failed to deserialize sign-up response!", e);
                            isSuccess = false;
                        }
                    } else {
                        SFLog.w("Failed to send invite token request!");
                        IOUtils.closeQuietly(response.body());
                    }
                } else {
                    SFLog.w("Failed to send invite token request: null result!");
                }
                if (!isSuccess) {
                    postEvent(new SignUpEvents.InviteTokenFailed(responseCode));
                }
                // Cleared on every path that reaches the request, so the next
                // ACTION_GET_INVITE_TOKEN is accepted.
                sIsInviteTokenRequestPending = false;
            }
        }
    }

}
