/*
 * Reads location state from the system LocationManager. isLocationAccessEnabled reports whether
 * the network or GPS provider is enabled. The last-known-location getters return null rather than
 * throwing when the context is null, fine location permission is missing, or the lookup fails.
 * getLastKnownLocation prefers the network fix and falls back to GPS only when that fix is null.
 */
package com.drabelor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

public class LocationUtils {

    private LocationUtils() {}

    public static boolean isLocationAccessEnabled(Context context) {
        if (context != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    public static Location getLastKnownNetworkLocation(Context context) {
        // The permission is checked up front, and the catch below still handles a
        // SecurityException raised by the lookup itself.
        if (context == null || !PermissionUtils.hasLocationPermission(context)) {
            return null;
        }

        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException e) {
            SFLog.e("Failed to get the last known location!", e);
        } catch (SecurityException e) {
            SFLog.e("Failed to get the last known location!", e);
        }

        return null;
    }

    @Nullable
    public static Location getLastKnownGpsLocation(Context context) {
        if (context == null || !PermissionUtils.hasLocationPermission(context)) {
            return null;
        }

        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {
            SFLog.e("Failed to get the last known location!", e);
        } catch (SecurityException e) {
            SFLog.e("Failed to get the last known location!", e);
        }

        return null;
    }

    @Nullable
    public static Location getLastKnownLocation(Context context) {
        // Accuracy and age are not compared: any non-null network fix wins, even one older than
        // the GPS fix.
        Location location = getLastKnownNetworkLocation(context);
        if (location == null) {
            location = getLastKnownGpsLocation(context);
        }

        return location;
    }
}
