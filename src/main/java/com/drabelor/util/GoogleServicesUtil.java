package com.drabelor.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Wraps the Play Services availability check in a callback.
 */
public class GoogleServicesUtil {

    /**
     * Interface to receive the result of {@link #getStatus(Context, OnGooglePlayServicesStatusResult)}.
     */
    public interface OnGooglePlayServicesStatusResult {
        void onGooglePlayServicesAvailable();
        void onGooglePlayServicesNotAvailable(int status);
    }

    /**
     * Instances of this class should not be created. Use the static methods instead.
     */
    private GoogleServicesUtil() {}

    /**
     * Get the availability status of Google Play Services on the current device.
     * @param context The application context.
     * @param listener The listener to receive the callback.
     */
    public static void getStatus(Context context, OnGooglePlayServicesStatusResult listener) {
        // The check is synchronous. The listener is called on the caller's thread before getStatus
        // returns.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        switch (status) {
            case ConnectionResult.SUCCESS:
                listener.onGooglePlayServicesAvailable();
                break;
            default:
                // Any status other than SUCCESS is passed through unchanged, so the caller can
                // choose how to react.
                listener.onGooglePlayServicesNotAvailable(status);
                break;
        }
    }
}
