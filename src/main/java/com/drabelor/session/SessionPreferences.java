/*
 * Persists per-session settings in a private SharedPreferences file named after the session id,
 * inside the app's own shared_prefs directory. Setters write through Editor.apply(), and getters
 * fall back to a fixed default when a key is absent. clear() and delete() instead commit
 * synchronously, and delete() also removes the backing XML file. Credentials are stored as four
 * separate keys and rebuilt into SFAuthTokens on read. Two values carry extra encoding: the
 * push-token flag is paired with the app version code, and notification dismissals are stored as
 * "key:value" strings.
 */
package com.drabelor.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.drabelor.SimpleApplication;
import com.drabelor.data.SFAuthTokens;
import com.drabelor.util.SFLog;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Saves the bare minimum information needed for persistent, session-based preferences.
 */
public final class SessionPreferences {

    /**
     * Stored in place of a null Uri. SharedPreferences treats putString with null as removing the
     * key, so this marker keeps "no sound chosen" distinct from "never set".
     */
    private static final String NULL_TOKEN = "(null)";

    /* Local constants: must remain constant (i.e. backwards-compatible) across application updates! */
    private static final String PREF_UNLOCK_CODE_HASH =
            "com.drabelor.preference.UNLOCK_CODE_HASH";

    /** Authorization information */
    private static final String PREF_ACCOUNT_EMAIL =
            "com.drabelor.preference.ACCOUNT_EMAIL";
    private static final String PREF_ACCOUNT_UUID =
            "com.drabelor.preference.ACCOUNT_UUID";
    private static final String PREF_ACCOUNT_TOKEN =
            "com.drabelor.preference.ACCOUNT_TOKEN";
    private static final String PREF_ACCOUNT_SECRET =
            "com.drabelor.preference.ACCOUNT_SECRET";
    private static final String PREF_ACCOUNT_STATE_ID =
            "com.drabelor.preference.ACCOUNT_STATE_ID";

    /** Card information */
    private static final String PREF_LAST_CARD_ACTIVATION_REMINDER_TIMESTAMP =
            "com.drabelor.preference.PREF_LAST_CARD_ACTIVATION_REMINDER_TIMESTAMP";
    private static final String PREF_HAS_ACTIVATED_CARD =
            "com.drabelor.preference.HAS_ACTIVATED_CARD";

    /** Electronic signature information */
    private static final String PREF_HAS_SIGNATURE =
            "com.drabelor.preference.HAS_SIGNATURE";

    /** Notification preferences */
    private static final String PREF_VIBRATE_ENABLED =
            "com.drabelor.preference.VIBRATE_ENABLED";
    private static final String PREF_PUSH_SOUND_URI =
            "com.drabelor.preference.PUSH_SOUND_URI";
    private static final String PREF_PUSH_LIGHT_ENABLED =
            "com.drabelor.preference.PUSH_LIGHT_ENABLED";

    /** General user preferences */
    private static final String PREF_RECENT_APPS_THUMBNAIL_ENABLED =
            "com.drabelor.preference.RECENT_APPS_THUMBNAIL_ENABLED";

    /** Push notifications */
    private static final String PREF_HAS_SENT_GCM_TOKEN =
            "com.drabelor.preference.HAS_SENT_GCM_TOKEN";
    /**
     * Written together with the push-token flag so the flag only counts for the version that sent
     * it.
     */
    private static final String PREF_HAS_SENT_GCM_TOKEN_VERSION =
            "com.drabelor.preference.HAS_SENT_GCM_TOKEN_VERSION";

    /**
     * Holds a string set whose entries each pack one map entry as "key:value".
     */
    private static final String PREF_STATIC_NOTIFICATION_DISMISSALS =
            "com.drabelor.preference.STATIC_NOTIFICATION_DISMISSALS";

    /**
     * A single static listener is shared by every instance and logs each changed key.
     * SharedPreferences holds its listeners weakly, so this strong static reference keeps it
     * alive.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener sLoggingListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences genericPrefs, String key) {
                    SFLog.d("Session preference '%s' was modified!", key);
                }
            };

    /**
     * Built by hand to match the file that getSharedPreferences creates for the same name.
     * delete() removes it directly.
     */
    private final File mSharedPreferencesFile;
    private final SharedPreferences mPreferences;

    /**
     * Create a new set of shared preferences with a unique identifier within the same directory Android uses.
     * By doing this, we also ensure that preferences are automatically deleted when the user deletes their app.
     */
    public SessionPreferences(Session session) {
        final Context context = session.getApplicationContext();
        // Resolves to dataDir/shared_prefs, the directory where getSharedPreferences keeps its
        // files.
        final String sharedPrefsPath =
                new File(context.getApplicationInfo().dataDir, "shared_prefs").getAbsolutePath();

        mSharedPreferencesFile = new File(sharedPrefsPath, session.getSessionId() + ".xml");
        if (!mSharedPreferencesFile.exists()) {
            SFLog.i("Creating new session preferences in %s", mSharedPreferencesFile.getAbsolutePath());
        }

        // The name must equal the session id used for mSharedPreferencesFile, or delete() would
        // remove a different file than the one written.
        mPreferences = context.getSharedPreferences(session.getSessionId(), Context.MODE_PRIVATE);
        // Unregistering first means that constructing another instance over the same preferences
        // object leaves the shared listener registered once.
        mPreferences.unregisterOnSharedPreferenceChangeListener(sLoggingListener);
        mPreferences.registerOnSharedPreferenceChangeListener(sLoggingListener);
    }

    public SharedPreferences getSharedPreferences() {
        return mPreferences;
    }

    public File getSharedPreferencesFile() {
        // Hands out a new File object rather than the field itself.
        return new File(mSharedPreferencesFile.getAbsolutePath());
    }

    @SuppressLint("CommitPrefEdits")
    public boolean clear() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        // commit() clears synchronously, unlike Editor#apply()
        return editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    public boolean delete() {
        // Short-circuits: if the commit fails, the file is kept and false is returned.
        // File.delete() also returns false when the file was never written, so a session that
        // never stored anything reports failure.
        return clear() && mSharedPreferencesFile.delete();
    }

    /** Unlock code [hash] */
    public void setUnlockCodeHash(String passcode) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Passing null removes the key, after which getUnlockCodeHash returns null and
        // Session.canUnlock() is false.
        editor.putString(PREF_UNLOCK_CODE_HASH, passcode);
        editor.apply();
    }

    @Nullable
    public String getUnlockCodeHash() {
        return mPreferences.getString(PREF_UNLOCK_CODE_HASH, null);
    }

    /** Account credentials */
    public void setAccountCredentials(SFAuthTokens authTokens) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // All four fields go into one editor, so a single apply() stores them together.
        editor.putString(PREF_ACCOUNT_UUID, authTokens.getId());
        editor.putString(PREF_ACCOUNT_TOKEN, authTokens.getToken());
        editor.putString(PREF_ACCOUNT_SECRET, authTokens.getSecret());
        editor.putInt(PREF_ACCOUNT_STATE_ID, authTokens.getAccountState());
        editor.apply();
    }

    @NonNull
    public SFAuthTokens getAccountCredentials() {
        SFAuthTokens.Builder builder = new SFAuthTokens.Builder();

        // Missing keys default to empty strings and state -1, so a fresh session still yields a
        // non-null SFAuthTokens.
        builder.setId(mPreferences.getString(PREF_ACCOUNT_UUID, ""));
        builder.setToken(mPreferences.getString(PREF_ACCOUNT_TOKEN, ""));
        builder.setSecret(mPreferences.getString(PREF_ACCOUNT_SECRET, ""));
        builder.setAccountState(mPreferences.getInt(PREF_ACCOUNT_STATE_ID, -1));

        return builder.build();
    }

    /** PREF_ACCOUNT_EMAIL */
    public void setEmail(String email) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // A null email removes the key, so getEmail() returns null again.
        editor.putString(PREF_ACCOUNT_EMAIL, email);
        editor.apply();
    }

    /**
     * Returns the account email address, or null if it has not been set.
     */
    @Nullable
    public String getEmail() {
        return mPreferences.getString(PREF_ACCOUNT_EMAIL, null);
    }

    /** PREF_LAST_CARD_ACTIVATION_REMINDER_TIMESTAMP */
    public void setLastCardActivationReminderTimestamp(long timestamp) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREF_LAST_CARD_ACTIVATION_REMINDER_TIMESTAMP, timestamp);
        editor.apply();
    }

    public long getLastCardActivationReminderTimestamp() {
        // Returns 0 when no reminder time has been recorded.
        return mPreferences.getLong(PREF_LAST_CARD_ACTIVATION_REMINDER_TIMESTAMP, 0);
    }

    /** PREF_HAS_ACTIVATED_CARD */
    public void setActivatedCard(boolean hasActivatedCard) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_HAS_ACTIVATED_CARD, hasActivatedCard);
        editor.apply();
    }

    /**
     * Defaults to false, unlike most of the other flags here.
     */
    public boolean hasActivatedCard() {
        return mPreferences.getBoolean(PREF_HAS_ACTIVATED_CARD, false);
    }

    /** PREF_HAS_SIGNATURE */
    public void setSignature(boolean hasSignature) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_HAS_SIGNATURE, hasSignature);
        editor.apply();
    }

    public boolean hasSignature() {
        // Defaults to true. SessionDispatcher only shows the signature wizard once false has been
        // stored and touch exploration is off.
        return mPreferences.getBoolean(PREF_HAS_SIGNATURE, true);
    }

    /** Notification vibration */
    public void setNotificationVibrateEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_VIBRATE_ENABLED, enabled);
        editor.apply();
    }

    public boolean isNotificationVibrateEnabled() {
        // Defaults to true when the user never changed the setting, as do the light and
        // recent-apps flags.
        return mPreferences.getBoolean(PREF_VIBRATE_ENABLED, true);
    }

    /** Notification sound */
    public void setNotificationSound(Uri uri) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Example: null is stored as "(null)", while a real Uri is stored by its toString() and
        // parsed back by the getter.
        editor.putString(PREF_PUSH_SOUND_URI, uri == null ? NULL_TOKEN : uri.toString());
        editor.apply();
    }

    @Nullable
    public Uri getNotificationSound() {
        Uri uri = null;

        // Three outcomes: key absent gives the system default notification sound, "(null)" gives
        // null, and any other string is parsed into a Uri.
        if (mPreferences.contains(PREF_PUSH_SOUND_URI)) {
            String uriString = mPreferences.getString(PREF_PUSH_SOUND_URI, null);
            if (uriString != null && !NULL_TOKEN.equals(uriString)) {
                uri = Uri.parse(uriString);
            }
        } else {
            uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        }

        return uri;
    }

    /** Notification light flash */
    public void setNotificationLightEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_PUSH_LIGHT_ENABLED, enabled);
        editor.apply();
    }

    public boolean isNotificationLightEnabled() {
        return mPreferences.getBoolean(PREF_PUSH_LIGHT_ENABLED, true);
    }

    /** Recent apps thumbnail */
    public void setRecentAppsThumbnailEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_RECENT_APPS_THUMBNAIL_ENABLED, enabled);
        editor.apply();
    }

    public boolean isRecentAppsThumbnailEnabled() {
        return mPreferences.getBoolean(PREF_RECENT_APPS_THUMBNAIL_ENABLED, true);
    }

    /** Push token registration with backend, tied to the app version code */
    public void setPushTokenSent(boolean pushTokenSent) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_HAS_SENT_GCM_TOKEN, pushTokenSent);
        // Tags the flag with the current version code, whether the flag is true or false.
        editor.putInt(PREF_HAS_SENT_GCM_TOKEN_VERSION, SimpleApplication.getAppVersionCode());
        editor.apply();
    }

    public boolean hasSentPushToken() {
        final boolean hasSentPushToken = mPreferences.getBoolean(PREF_HAS_SENT_GCM_TOKEN, false);
        final int hasSentPushTokenVersion =
                mPreferences.getInt(PREF_HAS_SENT_GCM_TOKEN_VERSION, Integer.MIN_VALUE);

        // Example: the flag was saved as true under version 40 and the app now runs version 41, so
        // this returns false and the token counts as unsent.
        return hasSentPushToken && (hasSentPushTokenVersion == SimpleApplication.getAppVersionCode());
    }

    /**
     * Saves the dismissed static notifications, each stored as a "key:value" string.
     *
     * @param staticNotificationDismissals A map of notification keys to long values
     */
    public void setStaticNotificationDismissals(@NonNull Map<String, Long> staticNotificationDismissals) {
        SharedPreferences.Editor editor = mPreferences.edit();

        // SharedPreferences has no map type, so each entry is flattened into one string. For
        // example, "promo" mapped to 1500 becomes "promo:1500".
        Set<String> dismissalSets = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry : staticNotificationDismissals.entrySet()) {
            // Combine the key and value into a single string
            sb.setLength(0);
            sb.append(entry.getKey()).append(":").append(entry.getValue());
            dismissalSets.add(sb.toString());
        }

        // Replaces the whole stored set. An empty map stores an empty set.
        editor.putStringSet(PREF_STATIC_NOTIFICATION_DISMISSALS, dismissalSets);
        editor.apply();
    }

    @NonNull
    public Map<String, Long> getStaticNotificationDismissals() {
        Map<String, Long> staticNotificationDismissals = new HashMap<>();

        // An absent key yields an empty set, and so an empty map.
        Set<String> dismissalSets =
                mPreferences.getStringSet(PREF_STATIC_NOTIFICATION_DISMISSALS, new HashSet<String>());
        for (String dismissalSet : dismissalSets) {
            // Entries that do not split into exactly two parts are skipped. For example, a key
            // containing a colon, as in "a:b:5", splits into three parts and is dropped. A second
            // part that is not a number makes Long.valueOf throw NumberFormatException.
            String[] dismissal = dismissalSet.split(":");
            if (dismissal.length == 2) {
                // Add the key and value into a map
                staticNotificationDismissals.put(dismissal[0], Long.valueOf(dismissal[1]));
            }
        }

        return staticNotificationDismissals;
    }

}
