package com.drabelor.http;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues the mobile auth tokens that sign every later request. The request itself is unsigned,
 * since the tokens do not exist yet.
 */
public class UserAuthenticationApiClient extends BaseApiClient {
    public UserAuthenticationApiClient(Context context) {
        super(context, "/user-api");
    }

    /**
     * Posts the credentials to "mobile-auth-tokens"; signing out deletes the token under the same
     * path.
     */
    public Response getAuthTokens(String username, String password) throws JSONException {
        JSONObject requestJson = new JSONObject();
        requestJson.put("username", username);
        requestJson.put("password", password);

        RequestBody body = new JsonRequestBody(requestJson);
        Request request = new Request.Builder()
                .post(body)
                .url(getUrl("mobile-auth-tokens"))
                .build();

        return execute(request);
    }
}
