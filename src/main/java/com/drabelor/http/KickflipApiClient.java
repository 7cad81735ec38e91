/*
 * Asks the signup service for a token for a given user with a single bodiless POST.
 */
package com.drabelor.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Client for requesting a Kickflip token through {@link #postToken(String)}.
 */
public class KickflipApiClient extends AuthenticatedApiClient {

    public KickflipApiClient(@NonNull Context context, @NonNull SFApiAuth userAuth) {
        super(context, "signup-api", userAuth);
    }

    /**
     * users/{user_id}/token
     */
    public Response postToken(String userId) {
        // The path uses the userId argument, not the id from getAuth(), so the caller chooses
        // which user the token is for.
        String urlString = getUrl("users/%s/token", userId);
        return execute(new Request.Builder()
                .post(new EmptyRequestBody())
                .url(urlString)
                .build());
    }
}
