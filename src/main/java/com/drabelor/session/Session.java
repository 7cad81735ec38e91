/*
 * Holds the state of one signed-in session. It strips hyphens from the session id to form a stable
 * key, keeps in-memory SessionData, and keeps a SessionPreferences store named by that key. Auth
 * tokens are read lazily from those preferences and written back when they change; the id, token
 * and secret accessors all read through them. identify() reports the user to analytics at most
 * once per Session, and only after a user with a tracking id is available.
 */
package com.drabelor.session;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.drabelor.SimpleApplication;
import com.drabelor.data.SFAuthTokens;
import com.drabelor.data.SFUser;
import com.drabelor.security.SFApiAuth;
import com.drabelor.util.SFLog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.Locale;

/**
 * Extensible generic class that stores shared application states during an active user session.
 */
public class Session implements SFApiAuth {

    private final String mSessionId;

    private final SessionData mSessionData;
    private final SessionPreferences mSessionPreferences;

    private final Context mContext;

    /**
     * Declared volatile so the unlocked first check in getAuthTokens sees a fully set reference
     * written by another thread.
     */
    private volatile SFAuthTokens mAuthTokens;

    /**
     * Guarded by the synchronized identify(). It only becomes true after a successful identify, so
     * calls made before a user is loaded retry later.
     */
    private boolean mHasIdentified;

    public Session(Context context, String sessionId) {
        // Example: "ab-12-cd" becomes "ab12cd". This stripped value names the preferences file.
        mSessionId = sessionId.replace("-", "");
        mContext = context.getApplicationContext();
        mSessionData = new SessionData();
        // Must come last: SessionPreferences reads getSessionId() and getApplicationContext() from
        // this half-built object, so both fields must already be assigned.
        mSessionPreferences = new SessionPreferences(this);
    }

    /**
     * Deletes the session preferences from persistent storage.
     */
    public synchronized boolean delete() {
        // Returns true only when both the synchronous clear and the file deletion succeed.
        if (mSessionPreferences.delete()) {
            SFLog.i("Successfully deleted session preferences!");
            return true;
        }

        SFLog.w("Failed to delete session preferences!");
        return false;
    }

    public synchronized void identify() {
        if (!mHasIdentified) {
            SFUser user = getSessionData().getUser();
            // With no user or an empty tracking id nothing is sent, and the flag stays false.
            if (user != null && !TextUtils.isEmpty(user.getTrackingId())) {

                Analytics.with(mContext).identify(user.getTrackingId());

                boolean isTouchAccessEnabled = SimpleApplication.isTouchExplorationEnabled(mContext);

                Properties optionsProperties = new Properties();
                // Boolean.toString gives "true" or "false". Locale.US makes the upper-casing yield
                // "TRUE" or "FALSE" on every device locale.
                optionsProperties.put("VoiceAccessibility", Boolean.toString(isTouchAccessEnabled).toUpperCase(Locale.US));
                Analytics.with(mContext).track("LaunchOptions", optionsProperties);

                mHasIdentified = true;

            }
        }
    }

    /**
     * Checks if the user has an unlock code hash saved in the session preferences.
     */
    public boolean canUnlock() {
        final String passcode = getSessionPreferences().getUnlockCodeHash();
        return !TextUtils.isEmpty(passcode);
    }

    @NonNull
    public String getSessionId() {
        return mSessionId;
    }

    @NonNull
    public Context getApplicationContext() {
        return mContext;
    }

    @NonNull
    public SessionData getSessionData() {
        return mSessionData;
    }

    @NonNull
    public SessionPreferences getSessionPreferences() {
        return mSessionPreferences;
    }

    @Override
    public String getId() {
        return getAuthTokens().getId();
    }

    @Override
    public String getToken() {
        return getAuthTokens().getToken();
    }

    @Override
    public String getSecret() {
        return getAuthTokens().getSecret();
    }

    @NonNull
    public SFAuthTokens getAuthTokens() {
        // Double-checked lazy load. With no stored credentials this yields tokens of empty strings
        // with state -1, never null.
        if (mAuthTokens == null) {
            synchronized (this) {
                if (mAuthTokens == null) {
                    mAuthTokens = getSessionPreferences().getAccountCredentials();
                }
            }
        }
        return mAuthTokens;
    }

    public synchronized void setAuthTokens(SFAuthTokens authTokens) {
        // A null argument is ignored, and equal tokens skip the preference write.
        if (authTokens != null && !authTokens.equals(mAuthTokens)) {
            mAuthTokens = authTokens;
            getSessionPreferences().setAccountCredentials(authTokens);
        }
    }

    public int getAccountState() {
        return getAuthTokens().getAccountState();
    }

    public boolean isAccountStateActive() {
        // With no stored state, the value checked here is -1.
        return SFUser.AccountState.isActive(getAccountState());
    }
}
