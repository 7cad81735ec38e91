/*
 * Registers and removes a push token for the signed-in user. The token is a path segment, so
 * neither call sends a JSON body.
 */
package com.drabelor.http;

import android.content.Context;

import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class PushApiClient extends AuthenticatedApiClient {

    public PushApiClient(Context context, SFApiAuth auth) {
        super(context, "/push-api", auth);
    }

    /**
     * users/{user_id}/tokens/gcm/{push_token}
     */
    public Response putPushToken(String pushToken) {
        String urlString = getUrl("users/%s/tokens/gcm/%s",
                getAuth().getId(),
                pushToken);
        // An EmptyRequestBody is passed because OkHttp's builder requires a body object for PUT
        // even when nothing is sent.
        return execute(new Request.Builder()
                .put(new EmptyRequestBody())
                .url(urlString)
                .build());
    }

    /**
     * users/{user_id}/tokens/gcm/{push_token}
     */
    public Response deletePushToken(String pushToken) {
        // Removal uses the same path as registration and differs only in the DELETE method.
        String urlString = getUrl("users/%s/tokens/gcm/%s",
                getAuth().getId(),
                pushToken);
        return execute(new Request.Builder()
                .delete()
                .url(urlString)
                .build());
    }
}
