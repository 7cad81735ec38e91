/*
 * Runs the unlock screen: it collects a passphrase, asks UserManagerIntentService to verify it and
 * reacts to the replies posted on the event bus. The flag mRequestInProgress allows one
 * outstanding request. authorizePassphrase sets it, disables the field and shows the progress
 * child, and the bus handlers clear it and restore the input. When the username is not yet known,
 * a submit first asks the service for the user, and onUserAvailable then retries the verification.
 * Bus registration spans onResume to onPause, and pausing drops any pending request and clears the
 * field.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.app.ResetPasswordDialogFragment;
import com.drabelor.event.BusProvider;
import com.drabelor.event.UserEvents;
import com.drabelor.graphics.CircleCropTransformation;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

public class PassphraseFragment extends Fragment {
    /**
     * Child indices inside mSubmitAnimator: 0 shows the submit button and 1 shows the progress
     * view.
     */
    public static final int ANIMATOR_CHILD_BUTTON = 0;
    public static final int ANIMATOR_CHILD_PROGRESS = 1;

    private static final String RESET_PASSWORD_DIALOG_TAG = "RESET_PASSWORD";

    private Vibrator mVibrator;
    private Animation mErrorAnimation;
    private Zapper mZapper;
    private ImageView mUserFace;
    private EditText mPassphraseEditText;
    private ViewAnimator mSubmitAnimator;
    private Button mSubmitButton;
    private Button mResetPassphraseButton;
    /**
     * Set by authorizePassphrase and cleared by onUserAvailable, onAuthFailure, the non-401 branch
     * of onVerifyFailed and onPause. While it is set, further submits are ignored.
     */
    private boolean mRequestInProgress = false;
    /**
     * Stays null until a UserAvailableEvent arrives, and decides whether authorizePassphrase
     * starts GET_USER or VERIFY_USER.
     */
    private String mUsername;

    public static PassphraseFragment newInstance() {
        return new PassphraseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passphrase_fragment, container, false);
        mUserFace = (ImageView)view.findViewById(R.id.user_face);
        mPassphraseEditText = (EditText) view.findViewById(R.id.passphrase);
        mSubmitAnimator = (ViewAnimator) view.findViewById(R.id.submit_animator);
        mSubmitButton = (Button) view.findViewById(R.id.submit);
        mResetPassphraseButton = (Button) view.findViewById(R.id.reset_passphrase_button);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("", "Passphrase");
        mPassphraseEditText.addTextChangedListener(mTextWatcher);
        mPassphraseEditText.setOnEditorActionListener(mOnEditorActionListener);
        mSubmitButton.setOnClickListener(mOnClickListener);
        // Stays disabled until the text watcher sees at least one character.
        mSubmitButton.setEnabled(false);
        mResetPassphraseButton.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mVibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();
        mErrorAnimation = AnimationUtils.loadAnimation(activity, R.anim.unlock_error);
    }


    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        if (mRequestInProgress) {
            // A reply posted while paused is not received, so the pending submit is dropped.
            mRequestInProgress = false;
            mPassphraseEditText.setEnabled(true);
            mSubmitAnimator.setDisplayedChild(ANIMATOR_CHILD_BUTTON);
        }
        // The field is cleared on every pause, whether or not a request was pending.
        mPassphraseEditText.setText(R.string.empty);
    }

    @Subscribe
    public void onUserAvailable(UserEvents.UserAvailableEvent event) {
        mUsername = event.getUser().getUsername();
        FaceHelper.getInstance(getActivity()).loadUserFace(event.getUser(), 1).fit().centerCrop()
                .transform(CircleCropTransformation.getInstance())
                .placeholder(R.drawable.face_default)
                .into(mUserFace);
        // The flag is cleared before the retry because authorizePassphrase ignores calls while it
        // is set. The retry sets it again, reads the still-disabled field and, now that mUsername
        // is known, starts VERIFY_USER.
        if (mRequestInProgress) {
            // The user was fetched for a pending submit; retry the verification now.
            mRequestInProgress = false;
            authorizePassphrase();
        }
    }

    @Subscribe
    public void onUserRequestFailed(UserEvents.UserRequestFailedEvent event) {
        // A failed user fetch counts as a failed unlock only while a submit is waiting on it;
        // other fetch failures are ignored.
        if (mRequestInProgress) {
            onAuthFailure();
        }
    }

    @Subscribe
    public void onVerifyFailed(UserEvents.UserVerifyRequestFailedEvent event) {
        // A 401 is treated as a wrong passphrase and plays the shake. Any other code shows a
        // network error and restores the input without clearing the typed text.
        if (event.getResponseCode() == 401) {
            onAuthFailure();
        } else {
            mZapper.zap(getString(R.string.error_network_short));
            mPassphraseEditText.setEnabled(true);
            mPassphraseEditText.requestFocus();
            mRequestInProgress = false;
            mSubmitAnimator.setDisplayedChild(ANIMATOR_CHILD_BUTTON);
        }
    }

    /**
     * Posts UserVerifySubmitted before starting the service, and reads the passphrase after the
     * field is disabled so it can't change mid-request. In the GET_USER branch the value read here
     * is not sent, and the retry in onUserAvailable reads the field again.
     */
    public synchronized void authorizePassphrase() {
        if (!mRequestInProgress) {
            mRequestInProgress = true;
            BusProvider.getInstance().post(new UserEvents.UserVerifySubmitted());

            mPassphraseEditText.setEnabled(false);
            String passphrase = mPassphraseEditText.getText().toString();
            mSubmitAnimator.setDisplayedChild(ANIMATOR_CHILD_PROGRESS);

            if (mUsername == null) {
                Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
                intent.setAction("com.drabelor.action.GET_USER");
                getActivity().startService(intent);
            } else {
                Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
                intent.setAction("com.drabelor.action.VERIFY_USER");
                intent.putExtra("com.drabelor.extra.EXTRA_USERNAME", mUsername);
                intent.putExtra("com.drabelor.extra.EXTRA_PASSPHRASE", passphrase);
                getActivity().startService(intent);
            }
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps submit enabled exactly when the field is non-empty, for example disabled again
            // after the field is cleared.
            if (s.length() > 0) {
                mSubmitButton.setEnabled(true);
            } else {
                mSubmitButton.setEnabled(false);
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit:
                    authorizePassphrase();
                    break;
                case R.id.reset_passphrase_button:
                    resetPassphrase();
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Done submits only when there is text, but it is reported as handled even when the
            // field is empty, so nothing else acts on that key.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.getText().length() > 0) {
                    authorizePassphrase();
                }
                handled = true;
            }
            return handled;
        }
    };

    public void resetPassphrase() {
        ResetPasswordDialogFragment dialogFragment = ResetPasswordDialogFragment.newInstance();
        // The tag names the dialog inside the child fragment manager.
        dialogFragment.show(getChildFragmentManager(), RESET_PASSWORD_DIALOG_TAG);
    }

    /**
     * Clears the flag at once, but the field stays disabled and the progress view stays up until
     * the animation ends. At that point the text is cleared and the button returns. The listener
     * is replaced on each call because the same Animation object is reused.
     */
    public void onAuthFailure() {
        mRequestInProgress = false;
        mErrorAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Vibrates for 100 ms as the shake begins.
                mVibrator.vibrate(100L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPassphraseEditText.setText(R.string.empty);
                mPassphraseEditText.setEnabled(true);
                mPassphraseEditText.requestFocus();
                mSubmitAnimator.setDisplayedChild(ANIMATOR_CHILD_BUTTON);
            }
        });
        mPassphraseEditText.startAnimation(mErrorAnimation);
    }

}
