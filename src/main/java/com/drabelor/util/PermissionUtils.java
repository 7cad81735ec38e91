/*
 * Wraps runtime permission checks and records in default SharedPreferences whether each permission
 * has been requested. With that record, later calls can tell a first request from a repeated or
 * silently refused one. setResults marks every permission in a request result as prompted, and
 * getPromptState combines that flag with the platform's rationale hint into one of three states.
 * The Snackbar builders turn a refusal into a message and, for a silent refusal, add an action
 * that opens the app's details screen in Settings.
 */
package com.drabelor.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.drabelor.R;

import java.util.ArrayList;

/**
 * Utility class for permission-related tasks.
 */
public class PermissionUtils {
    private PermissionUtils() {}

    /** Permission check result code:  Indicates that the user has already been prompted for a permission. */
    public static final int STATE_PROMPTED = 0;

    /** Permission check result code:  Indicates that a permission should be prompted for. */
    public static final int STATE_UNPROMPTED = 1;

    /** Permission check result code:  Indicates that prompting for a permission should be limited. */
    public static final int STATE_STOP_PROMPTING = 2;

    /** The shared preferences key prefix for permissions-related values when tracking permission states. */
    private static final String PREF_PREFIX = "com.drabelor.preference.permission.";

    public static boolean hasCameraPermission(@NonNull Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasReadContactsPermission(@NonNull Context context) {
        return hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasWriteExternalStoragePermission(@NonNull Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasLocationPermission(@NonNull Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True only if both camera and external storage write are granted.
     */
    public static boolean hasCameraAndStoragePermissions(@NonNull Context context) {
        return hasCameraPermission(context) && hasWriteExternalStoragePermission(context);
    }

    /**
     * Keeps the input order, and returns an empty array when every permission is granted.
     */
    public static String[] getUngrantedPermissions(@NonNull Context context, String[] permissions) {
        ArrayList<String> ungrantedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                ungrantedPermissions.add(permission);
            }
        }

        return ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
    }

    /**
     * True only when no prompt has been recorded and no rationale is advised, which means a first
     * request.
     */
    public static boolean shouldPromptForExternalStorage(@NonNull Activity activity) {
        int promptState = getPromptState(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return promptState == STATE_UNPROMPTED;
    }

    public static boolean isSilentlyDenied(@NonNull Activity activity, @NonNull String permission) {
        return getPromptState(activity, permission) == STATE_STOP_PROMPTING;
    }

    /**
     * Checks prompting state for the given permission. Should only be called if the permission has not been granted!
     *
     * @param permission The permission to check.
     *
     * @return One of: {@link #STATE_PROMPTED}, {@link #STATE_UNPROMPTED}, {@link #STATE_STOP_PROMPTING}.
     */
    public static int getPromptState(@NonNull Activity activity, @NonNull String permission) {
        // check preferences to see if we've already prompted the user.
        boolean hasPrompted = PermissionUtils.hasPrompted(activity, permission);

        // check if we should show the rationale bubble
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        // Not prompted and no rationale gives UNPROMPTED. A rationale advised gives PROMPTED
        // whether or not the flag is set. Prompted with no rationale gives STOP_PROMPTING, the
        // state isSilentlyDenied tests for.
        return (hasPrompted || shouldShowRationale) ?
                (hasPrompted && !shouldShowRationale ? STATE_STOP_PROMPTING : STATE_PROMPTED) :
                STATE_UNPROMPTED;
    }

    public static void setPrompted(@NonNull Context context, @NonNull String permission) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // apply writes to disk asynchronously, but hasPrompted sees the new value in memory at
        // once.
        editor.putBoolean(getPreferencesKey(permission), true);
        editor.apply();
    }

    public static boolean hasPrompted(@NonNull Context context, @NonNull String permission) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so a permission never recorded counts as not prompted.
        return prefs.getBoolean(getPreferencesKey(permission), false);
    }

    /**
     * The arrays are read by index, so grantResults needs at least as many entries as permissions.
     * The grant result is only logged: each permission is marked prompted whether it was granted
     * or denied.
     */
    public static void setResults(@NonNull Context context, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            SFLog.d("Permission '%s' was %s.", permission, granted ? "granted" : "denied");

            PermissionUtils.setPrompted(context, permission);
        }
    }

    public static void openApplicationSettings(@NonNull Context context) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app's own details page.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets the activity start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static Snackbar makeCameraPermissionError(@NonNull final Context context, @NonNull View anchor, boolean deniedSilently) {
        return makePermissionError(context, anchor, R.string.error_permission_camera, deniedSilently);
    }

    public static Snackbar makeLocationPermissionError(@NonNull final Context context, @NonNull View anchor, boolean deniedSilently) {
        return makePermissionError(context, anchor, R.string.error_permission_location, deniedSilently);
    }

    public static Snackbar makeContactPermissionError(@NonNull final Context context, @NonNull View anchor, boolean deniedSilently) {
        return makePermissionError(context, anchor, R.string.error_permission_contacts, deniedSilently);
    }

    public static Snackbar makePermissionError(@NonNull final Context context, @NonNull View anchor, @StringRes int errorMsgId, boolean deniedSilently) {
        final int color = context.getResources().getColor(R.color.goals_blue);
        // A silent denial stays on screen until it is dismissed, because only that case offers the
        // Settings action; other errors go away after the long duration.
        final Snackbar sb = Snackbar
                .make(anchor, errorMsgId, deniedSilently ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG)
                .setActionTextColor(color);

        if (deniedSilently) {
            sb.setAction(R.string.btn_text_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionUtils.openApplicationSettings(context);
                    // sb is final, so the listener can dismiss this same bar after opening
                    // settings.
                    sb.dismiss();
                }
            });
        }

        return sb;
    }

    /**
     * Creates the shared preferences key to use with a given permission.
     * @param permission The permission to create the key for.
     * @return The preferences key.
     */
    private static String getPreferencesKey(String permission) {
        // For example, the camera permission maps to the prefix followed by
        // android.permission.CAMERA.
        return PREF_PREFIX + permission;
    }

    private static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // Only PERMISSION_GRANTED counts as true; any other result counts as missing.
        int permissionState = ContextCompat.checkSelfPermission(context, permission);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }
}
