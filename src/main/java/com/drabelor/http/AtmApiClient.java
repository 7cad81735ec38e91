/*
 * Looks up ATM locations inside a map box, or the one nearest to a point, over the ATM API. It
 * extends the plain base client, so these requests carry the common headers but are not signed.
 */
package com.drabelor.http;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Handles retrieving resources via the ATM API.
 */
public class AtmApiClient extends BaseApiClient {

    /**
     * Result cap used by the overload that takes no limit.
     */
    private static final int MAX_ATM_RESULTS = 150;

    public AtmApiClient(Context context) {
        super(context, "/atm-api");
    }

    public Response getAtmLocations(LatLng upperLeft, LatLng lowerRight, int limit) {
        // Locale.US formatting gives six decimals with a dot, e.g. corners (37.8, -122.5) and
        // (37.7, -122.4) give box/37.800000,-122.500000_37.700000,-122.400000?limit=150.
        String url = getUrl("box/%.6f,%.6f_%.6f,%.6f?limit=%s",
                upperLeft.latitude, upperLeft.longitude,
                lowerRight.latitude, lowerRight.longitude, limit);

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

    public Response getAtmLocations(LatLng upperLeft, LatLng lowerRight) {
        return getAtmLocations(upperLeft, lowerRight, MAX_ATM_RESULTS);
    }

    public Response getNearestAtmLocation(LatLng location) {
        String url = getUrl("nearest/%.6f,%.6f", location.latitude, location.longitude);

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

}
