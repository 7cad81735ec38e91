/*
 * Hosts the sign-up form and carries a registration from submit to a signed-in session. A submit
 * from SignUpFragment is sent as an intent to SignUpManagerIntentService, and the result comes
 * back as an Otto bus event. The mIsSignUpRequestPending flag allows one request at a time and
 * makes the activity ignore results it is not waiting for. Because the activity leaves the bus in
 * onPause, onResume reads the pending state from the service again. On success it stores a new
 * Session and opens UnlockActivity in a fresh task, carrying SignUpWebActivity as the next screen.
 */
package com.drabelor.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;

import com.drabelor.R;
import com.drabelor.data.SFAuthTokens;
import com.drabelor.data.SFSignUpError;
import com.drabelor.event.BusProvider;
import com.drabelor.event.SignUpEvents;
import com.drabelor.service.SignUpManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.BaseFragmentActivity;
import com.drabelor.ui.unlock.UnlockActivity;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

import java.util.List;

public class SignUpActivity extends BaseFragmentActivity {

    private SignUpFragment mSignUpFragment;

    private String mEmail;
    private String mUsername;
    private String mPassphrase;

    /**
     * True from submit until a completed or failed event arrives. It gates new submits and decides
     * whether a bus event is handled.
     */
    private boolean mIsSignUpRequestPending;
    private Zapper mErrorZapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);

        // Initialize the error message display
        mErrorZapper = new Zapper.Builder(this, R.layout.zap_error).build();

        mSignUpFragment
                = (SignUpFragment) getSupportFragmentManager().findFragmentById(R.id.sign_up_fragment);
        mSignUpFragment.setOnSubmitListener(mOnSubmitListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While paused, the activity is off the bus and gets no events, so the service's own flag
        // is the source of truth on return.
        mIsSignUpRequestPending = SignUpManagerIntentService.isSignUpRequestPending();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs after the fragment has resumed, so the pending state from the service overrides the
        // loading state the fragment restored from its own saved bundle.
        mSignUpFragment.setLoading(mIsSignUpRequestPending);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Subscribe
    public void onSignUpRequestComplete(SignUpEvents.SignUpCompleted event) {
        // An event that arrives when no request is pending, such as a repeat delivery, is dropped.
        if (mIsSignUpRequestPending) {
            mIsSignUpRequestPending = false;
            SFAuthTokens auth = event.getAuth();
            handleSignIn(auth);
        }
    }

    @Subscribe
    public void onSignUpRequestFailed(SignUpEvents.SignUpFailed event) {
        if (mIsSignUpRequestPending) {
            mIsSignUpRequestPending = false;

            List<SFSignUpError> errorMessages = event.getErrorMessages();
            // Server-supplied errors take priority, and only the first one is shown.
            if (!errorMessages.isEmpty()) {
                mErrorZapper.zap(errorMessages.get(0).getMessage());
            } else {
                // Used only when the server sent no messages. For example, 429 shows the
                // rate-limit text, 400 and 200 both show the unexpected-response text, 500 shows
                // sign-up failed, and any other code, such as 503, shows the network error.
                switch (event.getResponseCode()) {
                    case 429:
                        mErrorZapper.zap(R.string.error_too_many_requests);
                        break;
                    case 400:
                        // Fall through
                    case 200:
                        mErrorZapper.zap(R.string.error_unexpected_response_short);
                        break;
                    case 500:
                        mErrorZapper.zap(R.string.error_sign_up_failed);
                        break;
                    default:
                        mErrorZapper.zap(R.string.error_network);
                        break;
                }
            }

            // The loading state is cleared only on failure. On success the activity moves on to
            // the unlock screen.
            mSignUpFragment.setLoading(false);
        }
    }

    private SignUpFragment.OnSubmitListener mOnSubmitListener = new SignUpFragment.OnSubmitListener() {
        @Override
        public void onSubmit(String email, String username, String passphrase) {
            // Repeat submits while a request is in flight are ignored, so only one sign-up intent
            // is started.
            if (!mIsSignUpRequestPending) {
                mIsSignUpRequestPending = true;

                hideSoftKeyboard();

                mSignUpFragment.setLoading(true);

                // Cache the submitted email, username, and passphrase
                mEmail = email;
                mUsername = username;
                mPassphrase = passphrase;

                // Kick off sign up task
                final Intent intent = new Intent(SignUpActivity.this, SignUpManagerIntentService.class);
                // The service is told what to do by this action string and the three extra keys.
                intent.setAction("com.drabelor.action.SIGNUP");
                intent.putExtra("com.drabelor.extra.EMAIL", email);
                intent.putExtra("com.drabelor.extra.USERNAME", username);
                intent.putExtra("com.drabelor.extra.PASSPHRASE", passphrase);
                startService(intent);
            }
        }
    };

    /**
     * Finalize creating a new session/sign-in the registering user.
     */
    private void handleSignIn(SFAuthTokens auth) {
        Session session = new Session(this, auth.getId());
        session.setAuthTokens(auth);

        session.getSessionPreferences().setSignature(false);

        // The session is installed as current before UnlockActivity starts, so it exists when that
        // screen opens.
        SessionManager.setSession(this, session);

        final Intent nextIntent = new Intent(this, SignUpWebActivity.class);
        // SignUpWebActivity throws if this id is empty, so auth.getId() must be set.
        nextIntent.putExtra(SignUpWebActivity.EXTRA_USER_ID, auth.getId());

        final Intent unlockIntent = new Intent(this, UnlockActivity.class);
        unlockIntent.setAction("com.drabelor.ui.action.CREATE");
        // NEW_TASK together with CLEAR_TASK removes the sign-up screens from the back stack, so
        // Back cannot return to the form.
        unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        unlockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // UnlockActivity receives SignUpWebActivity's intent as an extra, so it can continue there
        // afterwards.
        unlockIntent.putExtra("com.drabelor.ui.extra.NEXT_INTENT", nextIntent);
        // Finalize the session
        startActivity(unlockIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
