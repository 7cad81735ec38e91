/*
 * Runs the sign-in and sign-out flow around SignInFragment. A normal launch with a stored session
 * that canUnlock goes straight to MainActivity; otherwise the form is shown, and a submit asks
 * UserManagerIntentService for auth tokens. The answer arrives as an Otto bus event, handled only
 * while the activity is resumed and a request is pending. Valid tokens become a new Session, a
 * signature check is started, and UnlockActivity opens to create a passcode. Launching with
 * ACTION_SIGN_OUT instead cancels notifications, asks the services to delete the push and auth
 * tokens, and removes the session.
 */
package com.drabelor.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.drabelor.R;
import com.drabelor.data.SFAuthTokens;
import com.drabelor.event.BusProvider;
import com.drabelor.event.UserEvents;
import com.drabelor.service.PushRegistrationManagerIntentService;
import com.drabelor.service.SignatureCaptureIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.unlock.UnlockActivity;
import com.drabelor.util.SFLog;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public class SignInActivity extends BaseFragmentActivity {

    /**
     * Checked in both onCreate and onStart: with this action the shortcut to MainActivity is
     * skipped and handleSignOut runs on each start.
     */
    public static final String ACTION_SIGN_OUT = "com.drabelor.action.SIGN_OUT";
    /**
     * Read in handleSignIn and passed on to UnlockActivity, so the caller's destination survives
     * sign-in and passcode creation.
     */
    public static final String EXTRA_NEXT_INTENT = "com.drabelor.extra.NEXT_INTENT";

    /**
     * Set on submit and cleared by whichever result event arrives first. It blocks duplicate
     * submits and makes the bus handlers ignore events this activity did not wait for.
     * onResumeFragments re-reads it from the service, because events posted while paused are not
     * delivered here.
     */
    private boolean mIsAuthTokensRequestPending;
    private SignInFragment mSignInFragment;
    private Zapper mErrorZapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a launch that is not a sign-out may skip the form. A session that canUnlock sends
        // the user to MainActivity in a fresh task.
        if (!TextUtils.equals(getIntent().getAction(), ACTION_SIGN_OUT)) {
            Session session = SessionManager.getSession(this);
            if (session != null && session.canUnlock()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The result is set before finishing, so a caller that started this activity for a
                // result sees RESULT_OK.
                setResult(RESULT_OK);
                startActivity(intent);
                finish();
            }
        }

        setContentView(R.layout.sign_in);

        mSignInFragment = (SignInFragment) getSupportFragmentManager()
            .findFragmentById(R.id.sign_in_fragment);
        mSignInFragment.setOnSubmitListener(mOnSubmitListener);

        mErrorZapper = new Zapper.Builder(this, R.layout.zap_error).build();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sign-out runs after the layout is set, so the form is available for signing in again
        // once the session is removed.
        if (TextUtils.equals(getIntent().getAction(), ACTION_SIGN_OUT)) {
            handleSignOut();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, which pairs with the unregister in
        // onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Sync the loading state with any auth tokens request still running in the service
        boolean isAuthTokensRequestPending = UserManagerIntentService.isAuthTokensRequestPending();
        // If the request ended while the activity was paused, this clears both the spinner and the
        // pending flag, so the user can submit again.
        mSignInFragment.setLoading(isAuthTokensRequestPending);
        mIsAuthTokensRequestPending = isAuthTokensRequestPending;
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onAuthTokensRequestCompleted(UserEvents.AuthTokensRequestCompletedEvent event) {
        // Drops events that no submit from this activity is waiting for.
        if (mIsAuthTokensRequestPending) {
            mIsAuthTokensRequestPending = false;

            SFAuthTokens auth = event.getTokens();
            // A completed request can still carry tokens that fail isValid. That case shows the
            // unexpected-response error and re-enables the form without creating a session.
            if (!auth.isValid()) {
                SFLog.i("Invalid auth tokens response!");
                mErrorZapper.zap(R.string.error_unexpected_response);
                mSignInFragment.setLoading(false);
            } else {
                // The spinner is left on, because handleSignIn navigates away.
                handleSignIn(auth);
            }
        }
    }

    @Subscribe
    public void onAuthTokensRequestFailed(UserEvents.AuthTokensRequestFailedEvent event) {
        if (mIsAuthTokensRequestPending) {
            mIsAuthTokensRequestPending = false;

            Exception e = event.getException();
            // An exception means there is no status to inspect; otherwise the response code
            // chooses the message.
            if (e != null) {
                SFLog.w("Failed to sign-in!", e);
                mErrorZapper.zap(R.string.error_unexpected_response);
            } else {
                SFLog.w(String.format("Sign in failed with error %s", event.getResponseCode()));

                switch (event.getResponseCode()) {
                    // -1 is the code that marks a missing network connection.
                    case -1: // No network connection
                        SFLog.w("Failed to sign-in; no network connection!");
                        mErrorZapper.zap(R.string.error_network);
                        break;

                    // 401 and 403 both show the invalid-credentials message.
                    case 401:
                    case 403:
                        mErrorZapper.zap(R.string.login_error_invalid_credentials);
                        break;

                    // Any other code shows the generic message with the code appended, e.g. 500
                    // gives "<unexpected response text> [500]". Locale.US fixes how the number is
                    // formatted.
                    default:
                        mErrorZapper.zap(String.format(
                            Locale.US,
                            "%s [%s]",
                            getString(R.string.error_unexpected_response),
                            event.getResponseCode()
                        ));
                        break;
                }

            }

            // Reached on every failure branch, so the submit button always comes back.
            mSignInFragment.setLoading(false);
        }
    }

    private SignInFragment.OnSubmitListener mOnSubmitListener
        = new SignInFragment.OnSubmitListener() {
        @Override
        public void onSubmit(String username, String passphrase) {
            // A second submit while a request is pending is ignored.
            if (!mIsAuthTokensRequestPending) {
                // Start the request to get auth tokens
                mIsAuthTokensRequestPending = true;

                hideSoftKeyboard();
                mSignInFragment.setLoading(true);

                // The credentials go to the service as extras; the answer returns as
                // AuthTokensRequestCompletedEvent or AuthTokensRequestFailedEvent.
                Intent intent = new Intent(SignInActivity.this, UserManagerIntentService.class);
                intent.setAction("com.drabelor.action.GET_AUTH_TOKENS");
                intent.putExtra("com.drabelor.extra.EXTRA_USERNAME", username);
                intent.putExtra("com.drabelor.extra.EXTRA_PASSPHRASE", passphrase);
                startService(intent);
            }
        }
    };

    /**
     * Only starts the service; this class does not handle any result from it.
     */
    private void refreshHasSignature() {
        Intent intent = new Intent(this, SignatureCaptureIntentService.class);
        intent.setAction("com.drabelor.action.HAS_SIGNATURE");
        startService(intent);
    }

    private void handleSignIn(SFAuthTokens auth) {
        // Create new session and set auth tokens

        Session session = new Session(this, auth.getId());
        // The session is keyed by the token id and stored through SessionManager before the
        // signature check starts and before navigating.
        session.setAuthTokens(auth);
        SessionManager.setSession(this, session);

        refreshHasSignature();

        // Move to unlock screen for new user to create passcode

        Intent intent = new Intent(this, UnlockActivity.class);
        intent.setAction("com.drabelor.ui.action.CREATE");
        // The cast selects the Parcelable overload of putExtra. If the caller gave no next intent,
        // null is forwarded.
        intent.putExtra("com.drabelor.ui.extra.NEXT_INTENT", (Parcelable) getIntent().getParcelableExtra(
            EXTRA_NEXT_INTENT));
        // NEW_TASK plus CLEAR_TASK clears the current task, so Back cannot return to the sign-in
        // form.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void handleSignOut() {
        // Cancel all notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(
            NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        notificationManager.cancelAll();

        // Remove push notification token and auth token
        Session session = SessionManager.getSession(this);
        // The token deletions need the old session's tokens, so they are read and sent before
        // removeSession. With no session, only notifications are cleared, and removeSession still
        // runs.
        if (session != null) {
            Intent intent = new Intent(this, PushRegistrationManagerIntentService.class);
            intent.setAction("com.drabelor.action.DELETE_TOKEN");
            intent.putExtra("com.drabelor.extra.AUTH_TOKENS", session
                    .getAuthTokens());
            startService(intent);

            intent = new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.DELETE_AUTH_TOKEN");
            intent.putExtra("com.drabelor.extra.AUTH_TOKENS", session.getAuthTokens());
            startService(intent);
        }

        SessionManager.removeSession(this);
    }

}
