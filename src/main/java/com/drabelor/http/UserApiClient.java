/*
 * Wraps the user service. It covers a credential check that posts a username and password to auth,
 * reads of the signed-in user's profile, features, preferences and bank accounts, preference
 * updates, referrals, and removal of the current mobile token. Except for verifyUser and the
 * preference update, every path takes the id or token from the shared auth object. Each method
 * returns the inherited execute result without parsing it, and methods that build JSON may throw
 * JSONException before sending.
 */
package com.drabelor.http;

import android.content.Context;

import com.drabelor.data.SFAccountPreferences;
import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApiClient extends AuthenticatedApiClient {

    public UserApiClient(Context context, SFApiAuth auth) {
        super(context, "/user-api", auth);
    }

    /**
     * Posts the credentials as JSON to auth; this path uses no id from the auth object.
     */
    public Response verifyUser(String username, String password) throws JSONException {
        JSONObject requestJson = new JSONObject();
        requestJson.put("username", username);
        requestJson.put("password", password);

        RequestBody body = new JsonRequestBody(requestJson);
        Request request = new Request.Builder()
                .post(body)
                .url(getUrl("auth"))
                .build();

        return execute(request);
    }

    public Response getUser() {
        final String url = getUrl("users/%s", getAuth().getId());

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return execute(request);
    }

    public Response getAllowedFeatures() {
        final String url = getUrl("users/%s/features", getAuth().getId());

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return execute(request);
    }

    public Response getAccountPreferences() {
        final String url = getUrl("users/%s/preferences", getAuth().getId());

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return execute(request);
    }

    public Response updateAccountPreferences(SFAccountPreferences preferences) throws JSONException {
        // The path takes the user id stored in the preferences object rather than the auth id used
        // by the other calls, so whichever id the preferences carry decides whose record is
        // written.
        final String url = getUrl("users/%s/preferences", preferences.getUserId());

        RequestBody body = new JsonRequestBody(preferences.toJson());
        Request request = new Request.Builder()
                .put(body)
                .url(url)
                .build();

        return execute(request);
    }

    public Response getBankAccounts() {
        final String url = getUrl("users/%s/bank-accounts", getAuth().getId());

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return execute(request);
    }

    /**
     * Sends a referral to the given email address; the sender's id appears both in the path and in
     * the body.
     */
    public Response sendReferral(String recipient) throws JSONException {
        final String url = getUrl("users/%s/referrals", getAuth().getId());

        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", getAuth().getId());
        jsonObject.put("email", recipient);

        RequestBody body = new JsonRequestBody(jsonObject);
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();

        return execute(request);
    }

    public Response deleteAuthToken() {
        // The token value itself forms the last path segment, in place of the user id.
        final String url = getUrl("mobile-auth-tokens/%s", getAuth().getToken());

        Request request = new Request.Builder()
                .delete()
                .url(url)
                .build();

        return execute(request);
    }

}
