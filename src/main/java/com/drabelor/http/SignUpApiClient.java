/*
 * Unauthenticated client under the "/signup-api" base path that sends account creation requests.
 */
package com.drabelor.http;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpApiClient extends BaseApiClient {
    public SignUpApiClient(Context context) {
        super(context, "/signup-api");
    }

    /**
     * Sends email, username and passphrase together as one JSON body in a POST to the "instant"
     * path and returns the raw response unread.
     */
    public Response postSignup(String email, String username, String passphrase) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("username", username);
        json.put("passphrase", passphrase);
        RequestBody body = new JsonRequestBody(json);
        return execute(new Request.Builder().post(body).url(getUrl("instant")).build());
    }
}
