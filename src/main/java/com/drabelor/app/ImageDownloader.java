/*
 * Picasso downloader that fetches images through OkHttp with the current session's API
 * authentication. load returns null when there is no session, when the response is missing, or
 * when it has an error status. Otherwise it wraps the body stream and notes whether the response
 * came from OkHttp's cache.
 */
package com.drabelor.app;

import android.content.Context;
import android.net.Uri;

import com.drabelor.http.ApiAuthInterceptor;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttpDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ImageDownloader extends OkHttpDownloader {
    /**
     * Status 300; any code at or above it counts as a failure.
     */
    private static final int MIN_ERROR_RESPONSE_CODE = HttpURLConnection.HTTP_MULT_CHOICE;

    private Context mContext;

    public ImageDownloader(Context context, OkHttpClient client) {
        super(client);
        mContext = context;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        Session session = SessionManager.getSession(mContext);
        if (session == null) {
            return null;
        }

        CacheControl cacheControl = null;
        // A policy of 0 adds no cache directives. Offline-only forces the disk cache; otherwise
        // noCache is added when reading from the disk cache is turned off and noStore when writing
        // to it is turned off.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }

        Request.Builder requestBuilder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            requestBuilder.cacheControl(cacheControl);
        }

        // The interceptor is added to a clone so the shared client does not gain another auth
        // interceptor on every load.
        OkHttpClient client = getClient().clone();
        client.interceptors().add(new ApiAuthInterceptor(mContext, session));

        Call call = client.newCall(requestBuilder.build());
        com.squareup.okhttp.Response okResponse = call.execute();

        if (okResponse == null) {
            SFLog.i(String.format("Failed to load image: null response! (%s)", uri.toString()));
            return null;
        }

        int responseCode = okResponse.code();
        if (responseCode >= MIN_ERROR_RESPONSE_CODE) {
            // The body is closed before returning so its connection is released.
            okResponse.body().close();
            SFLog.i(String.format("Failed to load image! Error %s (%s)", responseCode, uri.toString()));
            return null;
        }

        boolean fromCache = okResponse.cacheResponse() != null;
        ResponseBody responseBody = okResponse.body();
        // contentLength is -1 when the length is unknown.
        return new Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
    }
}
