/*
 * OkHttp interceptor that logs each call through SFLog.v. Before the call it logs the method, URL,
 * connection, request headers and any JSON request body. After the call it logs the response code,
 * URL, headers and elapsed time. The request is passed on unchanged and the response is returned
 * as received. Response bodies are never read, so the caller can still consume them.
 */
package com.drabelor.http;

import com.drabelor.util.SFLog;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;
import java.util.TreeSet;

public class LoggingInterceptor implements Interceptor {

    /**
     * NOTE WELL
     * All methods in this interceptor are concerned only with logging and debugging sessions.
     * The JSON payloads that might be logged could leak data.
     *
     * This constructor always throws to prevent unintended use of the interceptor.
     */
    public LoggingInterceptor() {
        throw new RuntimeException("The LoggingInterceptor should only be used by debug builds!");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Timing starts before the request is logged, so the measured duration covers the request
        // logging as well as the network exchange.
        long t1 = System.nanoTime();
        logRequest(chain, request);

        Response response = chain.proceed(request);

        long t2 = System.nanoTime();
        logResponse(response, (t2 - t1));

        return response;
    }

    private void logHeaders(Headers headers) {
        // sort the headers alphabetically for readability
        TreeSet<String> formattedHeaders = new TreeSet<>();
        // Each header becomes a "Name: value" string in a TreeSet, which sorts them and also
        // collapses exact duplicates that have the same name and value.
        for (int i = 0; i < headers.size(); i++) {
            formattedHeaders.add(headers.name(i) + ": " + headers.value(i));
        }
        StringBuilder headerLong = new StringBuilder();
        for (String hd : formattedHeaders) {
            headerLong.append(hd).append('\n');
        }
        SFLog.v(headerLong.toString());
    }

    private void logRequest(Chain chain, Request request) {
        SFLog.v(String.format(
                Locale.US,
                "--> Sending %s to '%s' on %s",
                request.method(),
                request.url(),
                chain.connection()));
        logHeaders(request.headers());
        // Only JsonRequestBody bodies are printed, through their toString(); other body types are
        // not logged.
        if (request.body() instanceof JsonRequestBody) {
            SFLog.v(request.body().toString());
        }
    }

    private void logResponse(Response response, long durationNanoseconds) {
        // Nanoseconds divided by 1,000,000 give milliseconds shown to one decimal place; for
        // example, 12,345,678 ns prints as "(12.3ms)".
        SFLog.v(String.format(
                Locale.US,
                "<-- (%.1fms) Received a [%d] response for '%s'",
                (double) durationNanoseconds / 1000000.0,
                response.code(),
                response.request().url()));
        logHeaders(response.headers());
    }
}
