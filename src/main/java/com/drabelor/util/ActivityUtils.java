package com.drabelor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.provider.Browser;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.ui.LockoutActivity;
import com.drabelor.ui.SignInActivity;
import com.drabelor.ui.tour.MarketingTourActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Static helpers for starting activities. The class cannot be instantiated.
 */
public class ActivityUtils {
    private ActivityUtils() {/* NOP */}

    /**
     * Starts the lockout screen as the only activity of a new task.
     */
    public static void startAppLockout(Context context) {
        Intent intent = new Intent(context, LockoutActivity.class);
        // Together these make the lockout screen the task root, so Back cannot return to earlier
        // screens. CLEAR_TASK only works alongside NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Logs out the user, placing them at the marketing tour.
     *
     * @see #startSignOut(Context, Intent)
     */
    public static void startSignOut(@NonNull Context context) {
        startSignOut(context, null);
    }

    /**
     * Logs out the user, placing them at the marketing tour before placing them at the sign out flow.
     *
     * If {@code nextIntent} is provided, it is available at the
     * extra {@code com.drabelor.extra.NEXT_INTENT}.
     *
     * @param context Context to use for starting intents.
     * @param nextIntent Intent to forward to the sign-out flow.
     */
    public static void startSignOut(@NonNull Context context,  @Nullable Intent nextIntent) {
        // Clears the task and makes the tour its root, so leaving sign-in lands on the tour.
        Intent tourIntent = new Intent(context, MarketingTourActivity.class);
        tourIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tourIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent signInIntent = new Intent(context, SignInActivity.class);
        // The action tells the sign-in screen it was reached through sign-out.
        signInIntent.setAction("com.drabelor.action.SIGN_OUT");

        if (nextIntent != null) {
            signInIntent.putExtra("com.drabelor.extra.NEXT_INTENT", nextIntent);
        }

        // The first intent added becomes the bottom of the stack, so the order of these calls sets
        // the back order.
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntent(tourIntent);
        builder.addNextIntent(signInIntent);

        builder.startActivities();
    }

    /**
     * Starts a map viewer app to open the target destination that is defined by {@code latLng}.
     *
     * <p class="note">
     *
     * Throws an {@link android.content.ActivityNotFoundException ActivityNotFoundException} if
     * no installed activity is able to handle the intent.
     *
     * @param context The context to use to start the activity.
     * @param latLng The target destination to point to.
     * @param query The query with which to prefill a search activity.
     */
    public static void startForLatLng(Context context, LatLng latLng, String query)
            throws ActivityNotFoundException {
        // Locale.US is specified for lat/lng locations.
        final Uri uri = Uri.parse(String.format(Locale.US, "geo:0,0?q=%.6f,%.6f(%s)&z=16",
                latLng.latitude, latLng.longitude, Uri.encode(query)));

        // Locale.US forces '.' as the decimal separator. For example, 37.7749, -122.4194 with
        // query "Cafe" gives "geo:0,0?q=37.774900,-122.419400(Cafe)&z=16".
        // ActivityNotFoundException is not caught here and reaches the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Starts a map viewer app to open the target destination that is defined by {@code address}.
     *
     * <p class="note">
     *
     * Throws an {@link android.content.ActivityNotFoundException ActivityNotFoundException} if
     * no installed activity is able to handle the intent.
     *
     * @param context The context to use to start the activity.
     * @param address The target destination to point to.
     */
    public static void startForAddress(Context context, Address address)
            throws ActivityNotFoundException {
        // Use the address as the query portion so there is certainty that it locates properly.
        final String query = String.format(Locale.US, "%s %s %s", address.getAddressLine(0),
                address.getLocality(), address.getAdminArea());

        // A missing coordinate counts as 0.
        final double latitude;
        final double longitude;

        if (address.hasLatitude()) {
            latitude = address.getLatitude();
        } else {
            latitude = 0;
        }

        if (address.hasLongitude()) {
            longitude = address.getLongitude();
        } else {
            longitude = 0;
        }

        // When both coordinates are zero, the map app searches on the address text alone.
        if (latitude == 0 && longitude == 0) {
            // Use the Locale.US when building for lat/lng Uri's.
            final Uri uri = Uri.parse(String.format(Locale.US, "geo:0,0?q=%s&z=16",
                    Uri.encode(query)));

            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            startForLatLng(context, new LatLng(latitude, longitude), query);
        }
    }

    /**
     * Opens {@code uri} in a web browser. Shows a toast if no installed activity can handle it.
     *
     * @param context Context to use for starting intents.
     * @param uri Uri to resolve with a browser.
     */
    public static void startBrowser(Context context, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Runs in its own task, with Back leaving the browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Lets the browser reuse one window or tab for all links opened with this application id.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.drabelor");

        // Unlike the map helpers, a missing handler is shown as a toast instead of thrown.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_no_activity_to_handle_url, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Clears the backstack of the application. This method adds the flags
     * {@link Intent#FLAG_ACTIVITY_NEW_TASK FLAG_ACTIVITY_NEW_TASK} and
     * {@link Intent#FLAG_ACTIVITY_CLEAR_TASK FLAG_ACTIVITY_CLEAR_TASK} to ensure that the new
     * activity is the one and root activity and that the rest of the stack is clear.
     *
     * @param context The current context to start the activity from.
     * @param clazz The target clazz to start a new frame with.
     */
    public static void startWithNoBackstack(Context context, Class clazz) {
        final Intent intent = new Intent(context, clazz);

        startWithNoBackstack(context, intent);
    }

    /**
     * Clears the backstack of the application. This method adds the flags
     * {@link android.content.Intent#FLAG_ACTIVITY_NEW_TASK FLAG_ACTIVITY_NEW_TASK} and
     * {@link android.content.Intent#FLAG_ACTIVITY_CLEAR_TASK FLAG_ACTIVITY_CLEAR_TASK} to ensure
     * that the new activity is the one and root activity and that the rest of the stack is
     * clear.
     *
     * @param context The current context to start the activity from.
     * @param intent The intent to start a new activity with. The flags are added to it.
     */
    public static void startWithNoBackstack(Context context, Intent intent) {
        // The flags are added to the caller's intent object itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }
}
