/*
 * Stamps every request with the user agent, the app version and a fresh request id before passing
 * it on. BaseApiClient adds this interceptor ahead of any others, so the auth interceptor later
 * signs a request that already carries these headers.
 */
package com.drabelor.http;

import com.drabelor.SimpleApplication;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

/**
 * Transparently handles request headers common to all request.
 */
public class ApiInterceptor implements Interceptor {

    // Non-Auth headers
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_X_SIMPLE_REQUEST_ID = "X-Simple-Request-Id";
    public static final String HEADER_X_SIMPLE_VERSION = "X-Simple-Version";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response;
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        // Build additional headers for all responses
        builder.header(HEADER_USER_AGENT, BaseApiClient.getUserAgent());
        builder.header(HEADER_X_SIMPLE_VERSION, SimpleApplication.getAppVersion());
        // A new random UUID is made for each call; header() replaces any existing value of the
        // same name.
        builder.header(HEADER_X_SIMPLE_REQUEST_ID, UUID.randomUUID().toString());
        request = builder.build();

        // Proceed with the request
        response = chain.proceed(request);

        return response;
    }

}
