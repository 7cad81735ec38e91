/*
 * Fetches the Android client settings as an unsigned GET to the android path under
 * /client-settings-api.
 */
package com.drabelor.http;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Handles uploading and invoking HTTP requests on the client settings API.
 */
public class ClientSettingsApiClient extends BaseApiClient {

    public ClientSettingsApiClient(Context context) {
        super(context, "/client-settings-api");
    }

    /**
     * Returns null when the request fails with an I/O error.
     */
    public Response getAndroidSettings() {
        Request request;

        request = new Request.Builder()
                .get().url(getUrl("android"))
                .build();

        return execute(request);
    }

}
