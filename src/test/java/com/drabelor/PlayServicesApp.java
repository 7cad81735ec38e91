package com.drabelor;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's Play services app: it is installed and up to date unless a test
 * says otherwise. Declared for every run in robolectric.properties.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesApp {
    private static int sStatus = ConnectionResult.SUCCESS;

    /** A ConnectionResult status, such as SERVICE_MISSING for a device without the app. */
    public static void setStatus(int status) {
        sStatus = status;
    }

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return sStatus;
    }
}
