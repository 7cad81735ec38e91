package com.drabelor.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.drabelor.SimpleApplication;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.CertificatePinner;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Handles uploading and invoking HTTP requests on any specific HTTP endpoint.
 * Use this class to interact with APIs which *do not* require request signing.
 */
public class BaseApiClient {

    public static class ContentType {
        public static final String APPLICATION_JSON = "application/json";
        public static final String APPLICATION_PDF = "application/pdf";
        public static final String IMAGE_JPEG = "image/jpeg";
    }

    /**
     * Default timeouts in seconds for every client. Upload calls override them on a clone.
     */
    private static final long DEFAULT_TIMEOUT_CONNECT = 5;
    private static final long DEFAULT_TIMEOUT_READ = 10;
    private static final long DEFAULT_TIMEOUT_WRITE = 10;

    /**
     * Built once on first use and then shared by all clients in the process.
     */
    private static String sUserAgent;

    private final Context mContext;
    private final Uri mBaseUri;

    protected final OkHttpClient mHttpClient;

    /**
     * Constructs a new HTTP client with an explicit {@link ApiClientConfig}.
     */
    public BaseApiClient(@NonNull Context context, @NonNull String basePath, @NonNull ApiClientConfig config) {
        mContext = context.getApplicationContext();

        // Setup common parameters and client configuration
        mBaseUri = config.getBaseUri().buildUpon().path(basePath).build();
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(DEFAULT_TIMEOUT_CONNECT, TimeUnit.SECONDS);
        httpClient.setReadTimeout(DEFAULT_TIMEOUT_READ, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(DEFAULT_TIMEOUT_WRITE, TimeUnit.SECONDS);

        // Always add the base API interceptor
        httpClient.interceptors().add(new ApiInterceptor());

        // Add any additional interceptors
        List<Interceptor> interceptors = config.getInterceptors();
        if (null != interceptors) {
            httpClient.interceptors().addAll(interceptors);
        }

        // Configure certificate pinning (if enabled)
        CertificatePinner certificatePinner = config.getCertificatePinner();
        if (null != certificatePinner) {
            httpClient.setCertificatePinner(certificatePinner);
        }

        mHttpClient = httpClient;
    }

    /**
     * Constructs a new HTTP client for a base path using the default configuration. This
     * is equivalent to passing a new instance of {@link BaseApiClientConfig} for the config
     * parameter.
     * @param context Context used when executing requests
     * @param basePath URL path which requests will be appended to.
     */
    public BaseApiClient(@NonNull Context context, @NonNull String basePath) {
        this(context, basePath, new BaseApiClientConfig(context));
    }

    /**
     * Handle the common task of invoking a single HTTP request.
     *
     * @param request the built request to execute
     */
    @Nullable
    protected Response execute(OkHttpClient httpClient, Request request) {
        Response response = null;

        try {
            Call call = httpClient.newCall(request);
            response = call.execute();
        } catch (IOException e) {
            SFLog.w("HTTP Request Failed!", e);
        }

        return response;
    }

    /**
    * Handle the common task of invoking a single HTTP request.
    *
    * @param request the built request to execute
    */
    protected Response execute(Request request) {
        return execute(mHttpClient, request);
    }

    @NonNull
    protected Context getApplicationContext() {
        return mContext;
    }

    @NonNull
    protected OkHttpClient getHttpClient() {
        // A clone lets callers change timeouts for one call without touching the shared client.
        // Interceptors and the pinner are carried over.
        return mHttpClient.clone();
    }

    protected String getUrl(String path) {
        return mBaseUri.buildUpon().appendEncodedPath(path).toString();
    }

    protected String getUrl(String pathFormat, Object... args) {
        // Locale.US keeps numbers formatted with ASCII digits and '.' whatever the device locale.
        return getUrl(String.format(Locale.US, pathFormat, args));
    }

    public static String getUserAgent() {
        if (null == sUserAgent) {
            synchronized (BaseApiClient.class) {
                if (null == sUserAgent) {
                    // The user agent carries the app version, Android release, device model and
                    // build display id.
                    sUserAgent = String.format(Locale.US, "Banko/%s (Android %s; %s Build/%s)",
                            SimpleApplication.getAppVersion(),
                            Build.VERSION.RELEASE,
                            Build.MODEL, Build.DISPLAY);
                }
            }
        }

        return sUserAgent;
    }

}
