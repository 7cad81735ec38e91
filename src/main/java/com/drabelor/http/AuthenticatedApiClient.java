package com.drabelor.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.drabelor.security.SFApiAuth;

/**
 * Handles uploading and invoking HTTP requests on any specific HTTP endpoint.
 * Use this class to interact with APIs which require request signing.
 */
public class AuthenticatedApiClient extends BaseApiClient {

    private final SFApiAuth mAuth;

    public AuthenticatedApiClient(@NonNull Context context, @NonNull String basePath, @NonNull SFApiAuth auth) {
        super(context, basePath);

        // Setup auth parameters and add interceptor
        mAuth = auth;
        // Added after the interceptors set up in BaseApiClient, so signing runs after the common
        // headers. Clones from getHttpClient keep it.
        mHttpClient.interceptors().add(new ApiAuthInterceptor(context, auth));
    }

    @NonNull
    protected SFApiAuth getAuth() {
        return mAuth;
    }

}
