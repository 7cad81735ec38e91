/*
 * Application subclass whose onCreate runs process startup in a fixed order: crash reporting
 * first, then PRNG fixes, an asynchronous security provider install, date-time zone data, push
 * registration, the Picasso singleton and a once-per-version analytics event. Static helpers
 * around the default SharedPreferences store client settings as a JSON string and the push token
 * tagged with the version code that saved it, so changing the version code invalidates the token.
 * Build flavor, build type and version come from fixed values in this class.
 */
package com.drabelor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.drabelor.app.ImageDownloader;
import com.drabelor.data.SFClientSettings;
import com.drabelor.http.PicassoHttpClientProvider;
import com.drabelor.security.PrngFixes;
import com.drabelor.service.PushRegistrationManagerIntentService;
import com.drabelor.util.SFLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.security.ProviderInstaller;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.segment.analytics.Analytics;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleApplication extends Application {
    private static final String PREF_CLIENT_SETTINGS = "com.drabelor.preference.client_settings";
    private static final String PREF_GCM_TOKEN = "com.drabelor.preference.GCM_TOKEN";
    private static final String PREF_GCM_VERSION_CODE = "com.drabelor.preference.GCM_VERSION_CODE";
    private static final String PREF_TRACK_OPENED_APP_VERSION_CODE = "com.drabelor.preference.TRACK_OPENED_APP";
    /**
     * Guards applyPrngFixes so the fixes run at most once per process; it is read and written only
     * inside that synchronized method.
     */
    private static boolean sPrngFixed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // getBuildType here always yields RELEASE, so isBuildType(DEBUG) is false and crash
        // reporting is built enabled.
        Crashlytics crashlytics = new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(isBuildType(BuildType.DEBUG)).build()).build();
        Fabric.with(this, crashlytics);
        // A failure in the PRNG fixes is only logged, and startup continues with the remaining
        // steps.
        try {
            applyPrngFixes();
        } catch (Exception e) {
            SFLog.e("Failed to apply PRNG fixes!", e);
        }
        // Does not block onCreate; the listener only logs the outcome and elapsed time, so startup
        // neither waits for nor depends on the result.
        ProviderInstaller.installIfNeededAsync(this, new SimpleProviderInstallListener());
        AndroidThreeTen.init(this);
        registerForPush(this);
        initPicasso(this);
        trackAppOpen(this);
    }

    public enum BuildFlavor {
        DEMO,
        DEV,
        PROD
    }

    public enum BuildType {
        DEBUG,
        NIGHTLY,
        RELEASE
    }

    public static BuildFlavor getBuildFlavor() {
        // Locale.US keeps the upper-casing independent of the device locale, so valueOf receives
        // "PROD"; a name with no matching constant would throw IllegalArgumentException.
        return BuildFlavor.valueOf("prod".toUpperCase(Locale.US));
    }

    public static BuildType getBuildType() {
        return BuildType.valueOf("release".toUpperCase(Locale.US));
    }

    public static boolean isBuildFlavor(BuildFlavor buildFlavor) {
        return getBuildFlavor().equals(buildFlavor);
    }

    public static boolean isBuildType(BuildType buildType) {
        return getBuildType().equals(buildType);
    }

    public static String getAppVersion() {
        return "2.4.2";
    }

    /**
     * getPushToken and trackAppOpen compare stored codes against this value, so changing it
     * invalidates the saved push token and sends the open event again.
     */
    public static int getAppVersionCode() {
        return 20402;
    }

    @DebugLog
    public static boolean isTouchExplorationEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService("accessibility");
        return accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
    }

    /**
     * If toJson throws JSONException the error is logged and the previously stored value stays in
     * place; apply writes in the background.
     */
    public static void setClientSettings(Context context, SFClientSettings clientSettings) {
        try {
            SharedPreferences prefs = getAppPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_CLIENT_SETTINGS, clientSettings.toJson().toString());
            editor.apply();
        } catch (JSONException e) {
            SFLog.e("Failed to serialize client settings!", e);
        }
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed, so callers must
     * handle null.
     */
    public static SFClientSettings getClientSettings(Context context) {
        SFClientSettings clientSettings = null;
        SharedPreferences prefs = getAppPreferences(context);
        if (prefs.contains(PREF_CLIENT_SETTINGS)) {
            try {
                JSONObject data = new JSONObject(prefs.getString(PREF_CLIENT_SETTINGS, null));
                clientSettings = new SFClientSettings.Builder(data).build();
            } catch (JSONException e) {
                SFLog.e("Failed to parse saved client settings!", e);
            }
        }
        return clientSettings;
    }

    @DebugLog
    public static boolean isLocked(Context context) {
        SFClientSettings clientSettings = getClientSettings(context);
        // With no usable stored settings the app counts as unlocked; otherwise the settings decide
        // using the current version code.
        return clientSettings != null && clientSettings.isLocked(getAppVersionCode());
    }

    @DebugLog
    public static void setPushToken(Context context, String token) {
        SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_GCM_TOKEN, token);
        editor.putInt(PREF_GCM_VERSION_CODE, getAppVersionCode());
        editor.apply();
    }

    @DebugLog
    public static String getPushToken(Context context) {
        SharedPreferences prefs = getAppPreferences(context);
        String result = prefs.getString(PREF_GCM_TOKEN, null);
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        // A token saved by another app version is treated as stale
        int versionCode = prefs.getInt(PREF_GCM_VERSION_CODE, Integer.MIN_VALUE);
        int currentVersionCode = getAppVersionCode();
        // A missing version reads as Integer.MIN_VALUE, which never matches; e.g. a token saved
        // under 20401 returns null once the code is 20402, and registerForPush then registers
        // again.
        if (versionCode != currentVersionCode) {
            return null;
        }
        return result;
    }

    @DebugLog
    public static boolean hasPushToken(Context context) {
        return !TextUtils.isEmpty(getPushToken(context));
    }

    @DebugLog
    public static void registerForPush(Context context) {
        // Runs on every launch from onCreate; the service is started with the REGISTER action only
        // when no token saved under this version code exists.
        String existingToken = getPushToken(context);
        if (TextUtils.isEmpty(existingToken)) {
            SFLog.i("Starting GCM registration!");
            Intent registerIntent = new Intent(context, PushRegistrationManagerIntentService.class);
            registerIntent.setAction("com.drabelor.action.REGISTER");
            context.startService(registerIntent);
            return;
        }
        SFLog.i("Found valid GCM token! Skipping registration.");
    }

    private static SharedPreferences getAppPreferences(Context context) {
        // Always resolves through the application context, so every caller gets the same default
        // preferences whatever context it passes.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * If PrngFixes.apply throws, the flag stays false and a later call tries again.
     */
    private static synchronized void applyPrngFixes() {
        if (!sPrngFixed) {
            PrngFixes.apply();
            sPrngFixed = true;
        }
    }

    private static void initPicasso(Context context) {
        OkHttpClient downloaderClient = PicassoHttpClientProvider.getInstance(context);
        Downloader downloader = new ImageDownloader(context, downloaderClient);
        Picasso picassoInstance = new Picasso.Builder(context).downloader(downloader).listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                SFLog.e(String.format("Picasso failed to load image: %s", uri.toString()), e);
            }
        }).build();
        // Picasso accepts a singleton instance only once and only before its default instance is
        // created, so this must run in onCreate before any image load.
        Picasso.setSingletonInstance(picassoInstance);
    }

    private static class SimpleProviderInstallListener implements ProviderInstaller.ProviderInstallListener {
        private final long mStart;

        public SimpleProviderInstallListener() {
            this.mStart = System.nanoTime();
        }

        @Override
        public void onProviderInstalled() {
            // Nanoseconds divided by 1,000,000 give milliseconds; e.g. 12,345,678 ns elapsed
            // prints 12.3 ms.
            SFLog.d(String.format("GMS security provider installed in %.1f ms.", Double.valueOf((System.nanoTime() - this.mStart) / 1000000.0d)));
        }

        @Override
        public void onProviderInstallFailed(int errorCode, Intent intent) {
            SFLog.e(String.format("Failed to install GMS security provider! Error %d", Integer.valueOf(errorCode)));
        }
    }

    private static void trackAppOpen(Context context) {
        SharedPreferences prefs = getAppPreferences(context);
        // The Integer.MIN_VALUE default never matches a real code, so "Opened App" is sent on the
        // first launch and on the first launch after each version change; the stored code
        // suppresses it on every other launch.
        int lastAppVersionCode = prefs.getInt(PREF_TRACK_OPENED_APP_VERSION_CODE, Integer.MIN_VALUE);
        int currentVersionCode = getAppVersionCode();
        if (lastAppVersionCode != currentVersionCode) {
            Analytics.with(context).track("Opened App");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_TRACK_OPENED_APP_VERSION_CODE, getAppVersionCode());
            editor.apply();
        }
    }
}
