/*
 * Base for activities that need an unlocked session. Lock state lives in static fields shared by
 * every instance, so unlocking in one activity counts for all of them. Each resume runs dispatch,
 * which may send the user to the lockout screen, to sign-in or to UnlockActivity. It also starts a
 * 2-minute foreground timer that locks the app and opens UnlockActivity, and user interaction
 * restarts that timer. On pause the timer is cancelled and the pause time recorded, so a resume
 * more than 60 seconds later counts as locked.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.drabelor.SimpleApplication;
import com.drabelor.event.BusProvider;
import com.drabelor.receiver.LogoutBroadcastReceiver;
import com.drabelor.session.Session;
import com.drabelor.session.SessionData;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.unlock.UnlockActivity;
import com.drabelor.util.ActivityUtils;
import com.crashlytics.android.Crashlytics;

import hugo.weaving.DebugLog;

public abstract class SecureBaseFragmentActivity extends BaseFragmentActivity {
    /**
     * 120000 ms with no interaction while resumed; 60000 ms spent paused before the next resume
     * counts as locked.
     */
    private static final long TIMEOUT_FOREGROUND = 2 * 60 * 1000;
    private static final long TIMEOUT_BACKGROUND = 60 * 1000;

    /**
     * sLastPause is 0 until unlock and after lock, which turns off the background check in
     * dispatch.
     */
    private static long sLastPause;
    private static boolean sIsLocked = true;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final StartUnlockActivity mStartUnlockActivity = new StartUnlockActivity();
    private final LogoutBroadcastReceiver mLogoutBroadcastReceiver = new LogoutBroadcastReceiver();

    private SessionData mSessionData;

    @DebugLog
    public static boolean isLocked() {
        return sIsLocked;
    }

    @DebugLog
    public static void unlock() {
        // Starts the background clock from now, so a resume within 60 s of unlocking stays
        // unlocked even before any pause.
        sLastPause = SystemClock.elapsedRealtime();
        sIsLocked = false;
    }

    @DebugLog
    public static void lock() {
        sLastPause = 0;
        sIsLocked = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // dispatch runs before the registrations below; onPause undoes those registrations.
        dispatch(SessionManager.getSession(this), getIntent());
        final Session session = SessionManager.getSession(this);
        if (session != null) {
            mSessionData = session.getSessionData();
            BusProvider.register(mSessionData);
        }
        // Registered here and unregistered in onPause, so the logout receiver is active only while
        // resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLogoutBroadcastReceiver, LogoutBroadcastReceiver.LOGOUT_FILTER);
        startTimeout();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        final Session session = SessionManager.getSession(this);
        if (session != null) {
            // FLAG_SECURE follows the session's preference, and clearing it can still be blocked
            // by isSecureWindowFlagRequired.
            if (session.getSessionPreferences().isRecentAppsThumbnailEnabled()) {
                clearSecureWindowFlag();
            } else {
                setSecureWindowFlag();
            }
            onSessionReady(session);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSessionData != null) {
            BusProvider.unregister(mSessionData);
            mSessionData = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutBroadcastReceiver);
        // Cancelled before the pause time is recorded, so the foreground timer cannot fire while
        // paused.
        cancelTimeout();
        markLastPause();
    }


    /**
     * Resets the unlock timeout
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        startTimeout();
    }


    /**
     * Called on each post-resume that has a session: tags crash reports with the session id when
     * it is non-empty, then calls identify().
     */
    protected void onSessionReady(Session session) {
        String userId = session.getId();
        if (!TextUtils.isEmpty(userId)) {
            Crashlytics.setUserIdentifier(userId);
        }
        session.identify();
    }

    /**
     * Sets the secure flag for activities so that the app isn't shown in clear
     * text in the recent apps switcher and also so that the user can't take a
     * screen capture of sensitive data.
     */
    protected void setSecureWindowFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Clears the secure flag unless a subclass requires it.
     *
     * @see #isSecureWindowFlagRequired()
     */
    protected void clearSecureWindowFlag() {
        if (!isSecureWindowFlagRequired()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Override this method in order prevent the
     * {@link WindowManager.LayoutParams#FLAG_SECURE} flag from being cleared.
     *
     * @return A value which determines if the
     * {@link WindowManager.LayoutParams#FLAG_SECURE} flag should remain set.
     */
    protected boolean isSecureWindowFlagRequired() {
        return false;
    }

    protected void setLightsOutModeEnabled(boolean enabled) {
        View v = findViewById(android.R.id.content);
        v.setSystemUiVisibility(enabled ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void startLockoutActivity() {
        ActivityUtils.startAppLockout(this);
    }

    private void startSignInActivity(@Nullable Intent nextIntent) {
        ActivityUtils.startSignOut(this, nextIntent);
    }

    private void startUnlockActivity() {
        final Intent intent = new Intent(this, UnlockActivity.class);
        // REORDER_TO_FRONT brings an existing UnlockActivity forward rather than stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @DebugLog
    private void dispatch(@Nullable Session session, @Nullable Intent intent) {
        // Example: paused at elapsed 100000 ms and resumed at 170000 ms gives 70000 > 60000, so
        // the app is locked; a resume at 130000 ms gives 30000 and sets sIsLocked to false.
        if (sLastPause > 0) {
            sIsLocked = SystemClock.elapsedRealtime() - sLastPause > TIMEOUT_BACKGROUND;
        }

        // Checks in order. App-level lockout finishes this activity. A missing session, or one
        // that cannot unlock, goes to sign-in with the current intent and finishes. Otherwise a
        // locked state opens UnlockActivity on top and keeps this activity.
        if (SimpleApplication.isLocked(this)) {
            startLockoutActivity();
            finish();
        } else if (session == null || !session.canUnlock()) {
            startSignInActivity(intent);
            finish();
        } else if (isLocked()) {
            startUnlockActivity();
        }
    }

    @DebugLog
    protected void startTimeout() {
        // Removing first keeps at most one pending runnable, so each call restarts the full
        // 2-minute window.
        mHandler.removeCallbacks(mStartUnlockActivity);
        mHandler.postDelayed(mStartUnlockActivity, TIMEOUT_FOREGROUND);
    }

    @DebugLog
    private void cancelTimeout() {
        mHandler.removeCallbacks(mStartUnlockActivity);
    }

    @DebugLog
    private static void markLastPause() {
        // Recorded only while unlocked; once locked, sLastPause stays 0 from lock().
        if (!isLocked()) {
            sLastPause = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Posted on the main looper by startTimeout. It runs after 2 minutes with no interaction,
     * locks every activity through the static state and starts UnlockActivity without the reorder
     * flag.
     */
    private final class StartUnlockActivity implements Runnable {
        @Override
        public void run() {
            lock();
            startActivity(new Intent(SecureBaseFragmentActivity.this, UnlockActivity.class));
        }
    }

}
