/*
 * Drives a numeric-code screen in one of three modes, chosen by the launching intent's action:
 * creating a code by entering it twice, verifying the code for a calling screen, or unlocking a
 * locked app. Codes from UnlockFragment arrive through a listener and go to a handler for the
 * current mode. The handler then passes them to a single background thread, which hashes or checks
 * the code against the session, clears the shared lock in SecureBaseFragmentActivity and posts the
 * outcome back to the UI thread. After a successful creation or unlock, the activity starts the
 * data-sync services and then either launches the next intent or finishes with a result. Failed
 * attempts are counted and kept in preferences across pauses, and the fifth failure in a row signs
 * out; in creation mode, one minute of inactivity also signs out.
 */
package com.drabelor.ui.unlock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.SimpleApplication;
import com.drabelor.app.SignOutDialogFragment;
import com.drabelor.event.BusProvider;
import com.drabelor.receiver.LogoutBroadcastReceiver;
import com.drabelor.service.CardManagerIntentService;
import com.drabelor.service.ClientSettingsManagerIntentService;
import com.drabelor.service.NotificationManagerIntentService;
import com.drabelor.service.PushRegistrationManagerIntentService;
import com.drabelor.service.SignatureCaptureIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionData;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.AtmFinderActivity;
import com.drabelor.ui.BaseFragmentActivity;
import com.drabelor.ui.MainActivity;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.util.ActivityUtils;
import com.drabelor.util.SecurityUtils;
import com.crashlytics.android.Crashlytics;
import com.segment.analytics.Analytics;

import hugo.weaving.DebugLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that creates, verifies and uses the unlock code.
 * Note that the {@link SecureBaseFragmentActivity#lock()} state is controlled in this class.
 * However, all other Activities just have to check the lock state using {@link
 * SecureBaseFragmentActivity#isLocked()} and never modify it.
 */
public class UnlockActivity extends BaseFragmentActivity {

    /**
     * The max unlock attempts allowed before requiring a full sign-in.
     */
    private static final int MAX_UNLOCK_ATTEMPTS = 5;

    /**
     * Key for the failed-attempt count in this activity's private preferences, so that pausing and
     * returning does not reset the count.
     */
    private static final String PREF_UNLOCK_ATTEMPTS = "com.drabelor.preference.UNLOCK_ATTEMPTS";

    /**
     * One minute in elapsedRealtime milliseconds; used both as the inactivity delay for
     * mStartSignOutRunnable and as the limit for time spent away, in creation mode only.
     */
    private static final long TIMEOUT = 60 * 1000l;
    /**
     * The background check posts the loading state with this delay, so the loading state appears
     * only if the work takes longer than 2.5 s; the failure paths cancel it, and onPause removes
     * it.
     */
    private static final long TIMEOUT_DELAY_UNTIL_PROGRESS = 2500;
    /**
     * Bundle key for the elapsedRealtime value taken in onSaveInstanceState; onCreate compares it
     * against TIMEOUT.
     */
    private static final String PARAM_TIMESTAMP_MILLIS
            = "com.drabelor.ui.extra.TIMESTAMP_MILLIS";

    /**
     * Unlock screen is in creation mode.
     */
    public static final String ACTION_CREATE = "com.drabelor.ui.action.CREATE";

    /**
     * Unlock screen is in unlock mode.
     */
    public static final String ACTION_LOCK = "com.drabelor.ui.action.LOCK";

    /**
     * Verifies that the user knows the unlock code and will finish with success/failure.
     */
    public static final String ACTION_VERIFY = "com.drabelor.ui.action.VERIFY";

    /**
     * Intent that should be launched after the MUC has been completed. If not present, this Activity
     * will finish with a result.
     */
    public static final String EXTRA_NEXT_INTENT = "com.drabelor.ui.extra.NEXT_INTENT";

    /**
     * Bound to the main looper, so runnables posted from the background thread, such as
     * mSetLoadingRunnable, still run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs code checks one at a time, in the order they are submitted, off the UI
     * thread; it is shut down in onDestroy.
     */
    private ExecutorService mThreadPool = Executors.newSingleThreadExecutor();

    private UnlockFragment mUnlockFragment;
    private LogoutBroadcastReceiver mLogoutBroadcastReceiver = new LogoutBroadcastReceiver();
    private SharedPreferences mPreferences;
    private SessionData mSessionData;
    private Intent mNextIntent;
    /**
     * Consecutive failures. Loaded in onCreate and saved in onPause; reset to 0 on success, or
     * when reaching the limit triggers sign-out.
     */
    private int mUnlockAttempts;
    /**
     * The first entry during creation. While it is empty, the next code is treated as a first
     * entry; otherwise the next code must equal it.
     */
    private String mCodeToConfirm;
    /**
     * elapsedRealtime of the last onPause. It stays 0 until the first pause, and isTimedOut treats
     * 0 as not timed out.
     */
    private long mLastPause;

    /**
     * The mode is read again from getIntent() for every code received, so each code is routed
     * according to the current intent action.
     */
    private final UnlockFragment.OnCodeReceivedListener mOnCodeReceivedListener
            = new UnlockFragment.OnCodeReceivedListener() {

        @Override
        public void onCodeReceived(String code) {
            if (isInCreationMode()) {
                onCodeCreation(code);
            } else if (isInVerifyMode()) {
                onVerify(code);
            } else {
                onUnlock(code);
            }
        }
    };

    /**
     * May run after the screen has gone away, so it only touches the fragment while that fragment
     * is still visible.
     */
    private final Runnable mSetLoadingRunnable = new Runnable() {

        @Override
        public void run() {
            if (mUnlockFragment != null && mUnlockFragment.isVisible()) {
                mUnlockFragment.setLoading(true);
            }
        }
    };

    /**
     * Posted by startTimeout as the inactivity sign-out for creation mode.
     */
    private final Runnable mStartSignOutRunnable = new Runnable() {

        @Override
        public void run() {
            startSignOut();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session session = SessionManager.getSession(this);

        // Without a session there is nothing to unlock, so sign-out starts here; onCreate keeps
        // running afterwards, so the later steps do not rely on a session.
        if (session == null) {
            startSignOut();
        }

        // A session that can already unlock should not reach creation mode. The code records
        // whether the stored hash is empty and which component the next intent targets, logs a
        // non-fatal exception, shows a toast and signs out.
        if (isInCreationMode() && session != null && session.canUnlock()) {
            String nextIntentComponentName = "null";
            Intent nextIntent = getIntent().getParcelableExtra(EXTRA_NEXT_INTENT);
            if (nextIntent != null) {
                nextIntentComponentName = nextIntent.getComponent().getClassName();
            }

            Crashlytics.setBool("session_unlock_code_is_empty", TextUtils.isEmpty(
                    session.getSessionPreferences().getUnlockCodeHash()));
            Crashlytics.setString("next_intent_component_name", nextIntentComponentName);
            Crashlytics.logException(new IllegalStateException(
                    "Active session can already unlock!"));

            Toast.makeText(this, R.string.error_muc_session_can_already_unlock,
                    Toast.LENGTH_SHORT).show();

            startSignOut();
        }

        // Recreated from saved state: if more than TIMEOUT has passed since saving (creation mode
        // only), the user is signed out. For example, saved at 100000 ms and recreated at 170000
        // ms gives 70000 > 60000, so the screen times out.
        if (savedInstanceState != null
                && isTimedOut(savedInstanceState.getLong(PARAM_TIMESTAMP_MILLIS))) {
            startSignOut();
            finish();
        }

        mNextIntent = getIntent().getParcelableExtra(EXTRA_NEXT_INTENT);

        // Screen tracking.
        Analytics.with(this).screen("", "MUC");

        mPreferences = getPreferences(MODE_PRIVATE);
        // Restores the persisted counter, so failures made before a pause still count toward
        // MAX_UNLOCK_ATTEMPTS.
        mUnlockAttempts = mPreferences.getInt(PREF_UNLOCK_ATTEMPTS, 0);

        setContentView(R.layout.unlock);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The navigation icon is handled as android.R.id.home in onOptionsItemSelected: it cancels
        // in verify mode and asks to sign out otherwise.
        toolbar.setNavigationIcon(R.drawable.ic_menu_close);
        toolbar.setNavigationContentDescription(R.string.menu_title_sign_out);

        setTitle(R.string.empty);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment comes from the layout, and the listener is attached here, before any code
        // can be entered.
        mUnlockFragment = (UnlockFragment) fragmentManager.findFragmentById(R.id.unlock_fragment);
        mUnlockFragment.setOnCodeReceivedListener(mOnCodeReceivedListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only the lock action sets the shared lock; it is cleared only in doCreateVerifyUnlock,
        // and other screens just read it.
        if (TextUtils.equals(ACTION_LOCK, getIntent().getAction())) {
            SecureBaseFragmentActivity.lock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Signs out after a long absence in creation mode; on the first resume mLastPause is still
        // 0, so this never triggers then.
        if (isTimedOut(mLastPause)) {
            startSignOut();
            finish();
        }

        Session session = SessionManager.getSession(this);
        if (session != null) {
            // Session data stays on the bus only while the screen is resumed; onPause unregisters
            // it and clears the field.
            mSessionData = session.getSessionData();
            BusProvider.register(mSessionData);
        }

        BusProvider.register(this);

        // Creation mode shows the animated header instead of the plain one; every other mode shows
        // the plain header.
        if (isInCreationMode()) {
            mUnlockFragment.showPrimaryHeader(false);
            mUnlockFragment.showPrimaryHeaderAnimator(true);
        } else {
            mUnlockFragment.showPrimaryHeader(true);
            mUnlockFragment.showPrimaryHeaderAnimator(false);
        }

        // If the shared lock is already cleared when an unlock-mode screen resumes, no code is
        // needed and it continues exactly as after a successful unlock.
        if (isInUnlockMode() && !isLocked() && session != null) {
            onPostUnlock(session);
        }

        // Logout broadcasts are received only while the screen is resumed; the receiver is
        // unregistered in onPause.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mLogoutBroadcastReceiver, LogoutBroadcastReceiver.LOGOUT_FILTER);

        // Arms the inactivity sign-out, which has an effect only in creation mode.
        startTimeout();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mSessionData != null) {
            BusProvider.unregister(mSessionData);
            mSessionData = null;
        }

        BusProvider.unregister(this);

        // Saves the failure count asynchronously with apply(), so that onCreate can restore it
        // next time.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_UNLOCK_ATTEMPTS, mUnlockAttempts);
        editor.apply();

        // Stops a pending loading state from appearing after the screen has paused.
        mHandler.removeCallbacks(mSetLoadingRunnable);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutBroadcastReceiver);

        cancelTimeout();

        // Recorded last, so onResume can measure how long the screen was away.
        markLastPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A verification screen does not survive going to the background, except for configuration
        // changes; the caller then receives whatever result was set, RESULT_CANCELED by default.
        if (isInVerifyMode() && !isChangingConfigurations()) {
            finish();
        }

        // Every mode except creation leaves with a fade.
        if (isFinishing() && !isInCreationMode()) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mThreadPool.shutdown();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or stretch the
        // timeout.
        outState.putLong(PARAM_TIMESTAMP_MILLIS, SystemClock.elapsedRealtime());
    }

    @Override
    public void onBackPressed() {
        // During the confirmation step, Back returns to the first entry instead of leaving the
        // screen.
        if (isInCreationMode() && !TextUtils.isEmpty(mCodeToConfirm)) {
            resetCodeCreation();
        } else if (isLocked()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Any touch or key press restarts the creation timer, so only idle time counts toward the
        // one-minute limit.
        startTimeout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the first chance at each key event; keys it does not consume go to the
        // default handling.
        if (mUnlockFragment != null) {
            if (mUnlockFragment.onKeyDown(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.unlock, menu);

        // The ATM finder is offered only in unlock mode.
        if (isInCreationMode() || isInVerifyMode()) {
            menu.findItem(R.id.menu_item_atm_finder).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doPropagate = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (isInVerifyMode()) {
                    finish(); // The verification screen can be canceled.
                } else {
                    // In every mode other than verify, closing the screen means signing out, so
                    // the user confirms through a dialog.
                    DialogFragment dialog = SignOutDialogFragment.newInstance(R.string.confirm_sign_out);
                    dialog.show(getSupportFragmentManager(), "SIGN_OUT_DIALOG");
                }

                doPropagate = false;
                break;

            case R.id.menu_item_atm_finder:
                startActivity(new Intent(this, AtmFinderActivity.class));

                doPropagate = false;
                break;
        }

        // Items handled above consume the event; all other items go to the superclass.
        return doPropagate ? super.onOptionsItemSelected(item) : true;
    }

    @DebugLog
    private void markLastPause() {
        mLastPause = SystemClock.elapsedRealtime();
    }

    @DebugLog
    private void startTimeout() {
        // Removing the runnable before posting keeps a single pending sign-out, and each call
        // restarts the full 60 s countdown.
        if (isInCreationMode()) {
            mHandler.removeCallbacks(mStartSignOutRunnable);
            mHandler.postDelayed(mStartSignOutRunnable, TIMEOUT);
        }
    }

    @DebugLog
    private void cancelTimeout() {
        mHandler.removeCallbacks(mStartSignOutRunnable);
    }

    private boolean isTimedOut(long lastPauseMillis) {
        // Always false outside creation mode. For example, in creation mode with lastPauseMillis
        // 50000 and a current time of 120000, the difference is 70000 > 60000, so the result is
        // true.
        return isInCreationMode() && lastPauseMillis != 0
                && SystemClock.elapsedRealtime() - lastPauseMillis > TIMEOUT;
    }

    private boolean isInUnlockMode() {
        // Any action other than create or verify counts as unlock mode, including ACTION_LOCK and
        // a missing action.
        return !isInCreationMode() && !isInVerifyMode();
    }

    private boolean isInCreationMode() {
        return TextUtils.equals(ACTION_CREATE, getIntent().getAction());
    }

    private boolean isInVerifyMode() {
        return TextUtils.equals(ACTION_VERIFY, getIntent().getAction());
    }

    private boolean isLocked() {
        return SecureBaseFragmentActivity.isLocked();
    }

    /**
     * Drops the first entry and returns the fragment to the first-entry prompt.
     */
    private void resetCodeCreation() {
        mCodeToConfirm = null;
        mUnlockFragment.clear();
        mUnlockFragment.animateToCreationMessage();
    }

    private void cancelLoading() {
        // Removes the pending runnable in case it has not fired yet, then clears the loading state
        // in case it has already been shown.
        mHandler.removeCallbacks(mSetLoadingRunnable);

        if (mUnlockFragment != null && mUnlockFragment.isVisible()) {
            mUnlockFragment.setLoading(false);
        }
    }

    private void runOnBackgroundThread(Runnable r) {
        mThreadPool.execute(r);
    }

    /**
     * Runs on the single worker thread and reads the mode again there. Creation stores the hash of
     * the code without checking it, while verify and unlock check the code against the session.
     * Each outcome is handed to a callback that moves back to the UI thread.
     */
    private void doCreateVerifyUnlock(@NonNull final Session session, final String code) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Posted from the worker thread, but through the main-looper handler, so the
                // loading state is set on the UI thread.
                mHandler.postDelayed(mSetLoadingRunnable, TIMEOUT_DELAY_UNTIL_PROGRESS);

                if (isInCreationMode()) {
                    session.getSessionPreferences().setUnlockCodeHash(
                            SecurityUtils.hashUnlockCode(code));

                    // The lock must be cleared before the success callback, because onPostUnlock
                    // throws while the app is still locked.
                    SecureBaseFragmentActivity.unlock();
                    onCodeCreationSuccessful(session);

                } else if (isInVerifyMode()) {
                    if (SecurityUtils.isUnlockCodeValid(code, session)) {
                        SecureBaseFragmentActivity.unlock();
                        onVerifySuccessful();
                    } else {
                        // Verify failures end in onUnlockFailed, so they share the attempt counter
                        // and its limit with unlock failures.
                        onVerifyFailed();
                    }
                } else {
                    if (SecurityUtils
                            .isUnlockCodeValid(code, session)) {
                        SecureBaseFragmentActivity.unlock();
                        onUnlockSuccessful(session);
                    } else {
                        onUnlockFailed();
                    }
                }
            }
        });
    }

    private void onCodeCreation(String code) {
        // The code is entered twice. For example, "1234" followed by "1234" reaches the background
        // step, while "1234" followed by "1243" shows an error and starts over.
        if (TextUtils.isEmpty(mCodeToConfirm)) {
            mCodeToConfirm = code;
            mUnlockFragment.clear();
            mUnlockFragment.animateToConfirmationMessage();
        } else {
            // The two entries are compared on the UI thread; only a matching pair reaches hashing
            // on the worker thread.
            if (mCodeToConfirm.equals(code)) {

                Session session = SessionManager.getSession(this);
                if (session != null) {
                    doCreateVerifyUnlock(session, code);
                } else {
                    startSignOut();
                }

            } else {
                onCodeCreationFailed();
            }
        }
    }

    private void onCodeCreationSuccessful(final Session session) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPostUnlock(session);
            }
        });
    }

    private void onCodeCreationFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // resetCodeCreation is passed to the fragment's error display, so both entries are
                // discarded and the user starts again.
                mUnlockFragment.showError(new Runnable() {

                    @Override
                    public void run() {
                        resetCodeCreation();
                    }
                });

                cancelLoading();
            }
        });
    }

    private void onVerify(String code) {
        Session session = SessionManager.getSession(this);
        if (session != null) {
            doCreateVerifyUnlock(session, code);
        } else {
            startSignOut();
        }
    }

    /**
     * Verify success resets the counter and finishes with RESULT_OK; it starts neither the next
     * intent nor background sync.
     */
    private void onVerifySuccessful() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnlockAttempts = 0;
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void onVerifyFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onUnlockFailed();
            }
        });
    }

    private void onUnlock(String code) {
        Session session = SessionManager.getSession(this);
        if (session != null) {
            doCreateVerifyUnlock(session, code);
        } else {
            startSignOut();
        }
    }

    private void onUnlockSuccessful(@NonNull final Session session) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A successful unlock clears the failure count before moving on.
                mUnlockAttempts = 0;
                onPostUnlock(session);
            }
        });
    }

    private void onUnlockFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, a count of 3 becomes 4, and since 4 < 5 an error is shown; a count
                // of 4 becomes 5, which resets the count to 0 and signs out.
                mUnlockAttempts++;
                if (mUnlockAttempts < MAX_UNLOCK_ATTEMPTS) {
                    mUnlockFragment.showError();
                } else {
                    mUnlockAttempts = 0;
                    startSignOut();
                }

                // Clears the loading state in both branches, so the fragment is ready for the next
                // entry.
                cancelLoading();
            }
        });
    }

    /**
     * Precondition: the shared lock must already be cleared. This is called from the creation and
     * unlock success paths and from onResume.
     */
    private void onPostUnlock(@NonNull Session session) {
        if (isLocked()) {
            throw new IllegalStateException("The session cannot be locked when calling onPostUnlock!");
        }

        startBackgroundSync(session);
        // Order of choice: the supplied next intent first, then the main screen for a newly
        // created code, otherwise RESULT_OK for the caller; in every case the activity finishes
        // afterwards.
        if (mNextIntent != null) {
            startActivity(mNextIntent);
        } else if (isInCreationMode()) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            // The calling Activity will be notified and can verify if the unlock was successful.
            setResult(RESULT_OK);
        }

        finish();
    }

    private void startSignOut() {
        ActivityUtils.startSignOut(this);
    }

    /**
     * Starts the background intent services necessary to synchronize user data with the server.
     */
    private void startBackgroundSync(@NonNull Session session) {
        // Only active accounts sync; for any other account state, every service start is skipped,
        // including push registration.
        if (session.isAccountStateActive()) {
            Intent intent = new Intent(this, ClientSettingsManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_CLIENT_SETTINGS");
            startService(intent);

            intent = new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_USER");
            startService(intent);

            intent = new Intent(this, SignatureCaptureIntentService.class);
            intent.setAction("com.drabelor.action.HAS_SIGNATURE");
            startService(intent);

            intent = new Intent(this, CardManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_CARDS");
            startService(intent);

            intent = new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_ACCOUNT_PREFERENCES");
            startService(intent);

            intent = new Intent(this, NotificationManagerIntentService.class);
            intent.setAction("com.drabelor.action.VERIFY_GOOGLE_PLAY_SERVICES");
            startService(intent);

            registerForPush(session);
        }
    }

    private void registerForPush(@NonNull Session session) {
        // With a push token already present, it is sent only while the session preferences say it
        // has not been sent yet; without a token, registration starts instead.
        if (SimpleApplication.hasPushToken(this)) {
            if (!session.getSessionPreferences().hasSentPushToken()) {
                Intent intent = new Intent(this, PushRegistrationManagerIntentService.class);
                intent.setAction("com.drabelor.action.SEND_TOKEN");
                intent.putExtra("com.drabelor.extra.AUTH_TOKENS",
                        session.getAuthTokens());
                startService(intent);
            }
        } else {
            SimpleApplication.registerForPush(this);
        }
    }
}
