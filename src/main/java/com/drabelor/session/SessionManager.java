package com.drabelor.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.drabelor.appwidget.AppWidgetUtils;
import com.drabelor.http.PicassoHttpClientProvider;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.SFLog;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;

/**
 * Holds the singleton {@link Session} instance and persists the identifier of the active session.
 * The singleton is lazily created using double-checked locking.
 */
public class SessionManager {

    /** {@link android.content.SharedPreferences} key that lets us retrieve the default session identifier */
    private static final String PREF_SESSION_IDENTIFIER =
            "com.drabelor.preference.SESSION_IDENTIFIER";

    /**
     * Volatile so the unlocked null check in getSession sees a fully built Session.
     */
    private static volatile Session sSession;

    private SessionManager() {
        // Statics only!
    }

    /**
     * Sets the current {@link Session} singleton instance and persists its identifier.
     */
    public static synchronized void setSession(Context context, Session session) {
        // Takes the same class lock as getSession's inner block. The stored id is already
        // dash-free, so rebuilding a Session from it gives the same id.
        sSession = session;
        setActiveSessionId(context, session.getSessionId());
    }

    /**
     * Returns the current {@link Session} singleton instance
     */
    @Nullable
    public static Session getSession(Context context) {
        // Returns null while no id is persisted and does not cache that result, so a later call
        // can still build the session.
        if (sSession == null) {
            synchronized (SessionManager.class) {
                if (sSession == null) {
                    String activeSessionId = getActiveSessionId(context);
                    if (!TextUtils.isEmpty(activeSessionId)) {
                        sSession = new Session(context , activeSessionId);
                    }
                }
            }
        }

        return sSession;
    }

    /**
     * Removes the singleton Session instance as well as the persistent active session identifier,
     * deletes the session preferences, updates the app widget, and clears the crash reporting
     * user identifier, cookies and the Picasso cache.
     */
    public static synchronized void removeSession(Context context) {
        // The session's preferences are deleted before the reference is dropped. Afterwards the
        // Session object cannot reach them again.
        if (sSession != null) {
            sSession.delete();
            sSession = null;
        }

        // Clearing the stored id stops getSession from rebuilding the old session on its next
        // call. This and the steps below run even when no session was loaded.
        removeActiveSessionId(context);

        AppWidgetUtils.updateAppWidgetView(context);

        // Null clears the user identifier attached to crash reports.
        Crashlytics.setUserIdentifier(null);

        SessionManager.removeCookies();
        try {
            PicassoHttpClientProvider.getInstance(context).getCache().evictAll();
        } catch (IOException e) {
            SFLog.e("Could not clear the Picasso cache!", e);
        }
    }

    /**
     * Saves the provided identifier into persistent storage that allows us
     * to look up the session associated with this device.
     */
    private static void setActiveSessionId(Context context, String sessionId) {
        // A null context or empty id is silently ignored. apply() writes to disk asynchronously.
        if (context == null || TextUtils.isEmpty(sessionId)) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(PREF_SESSION_IDENTIFIER, sessionId);
        editor.apply();
    }

    /**
     * Retrieves the active session identifier from shared preferences or null if it has not been set.
     */
    @Nullable
    private static String getActiveSessionId(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getString(PREF_SESSION_IDENTIFIER, null);
    }

    /**
     * Removes the active session identifier from shared preferences.
     */
    private static void removeActiveSessionId(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(PREF_SESSION_IDENTIFIER);
        editor.apply();
    }

    /**
     * Removes all app cookies stored on the device. No failure indicator is returned.
     * It uses the deprecated methods below API 21, which means it is safe to
     * call this method on all API levels.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(21)
    private static void removeCookies() {
        try {
            CookieSyncManager.getInstance();

            if (CompatibilityUtils.isAtLeast(21)) {
                // The API 21 methods run asynchronously; null means no completion callback.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().removeSessionCookies(null);
            } else {
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeExpiredCookie();
                CookieManager.getInstance().removeSessionCookie();
            }
        } catch (IllegalStateException e) {
            // It's ok, it just means CookieSyncManager wasn't created.
            //   No cookies to remove, and if in fact we get here, we don't care
        }
    }

}
