/*
 * Authenticated client under the "/sec-api" base path that asks the server to verify the current
 * user by SMS.
 */
package com.drabelor.http;

import android.content.Context;

import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SecApiClient extends AuthenticatedApiClient {

    public SecApiClient(Context context, SFApiAuth auth) {
        super(context, "/sec-api", auth);
    }

    public Response postVerifyBySms(String message, int timeout) throws JSONException {
        // The user id from the auth object fills the path, and the body carries the message text
        // and timeout exactly as given.
        String url = getUrl("verify/%s/sms", getAuth().getId());
        JSONObject json = new JSONObject();
        json.put("message", message);
        json.put("timeout", timeout);
        RequestBody body = new JsonRequestBody(json);
        return execute(new Request.Builder().post(body).url(url).build());
    }

}
