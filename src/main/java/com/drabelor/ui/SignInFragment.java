/*
 * Provides the sign-in form: username and passphrase fields, a submit button that swaps with a
 * progress bar while loading, a reset-password dialog and a sign-up link. Submit is enabled only
 * when both fields have non-blank text. A valid submit hands the raw text to the OnSubmitListener
 * set by the host, and the host drives setLoading. The loading state survives recreation through
 * the saved instance state. A static pause timestamp, shared by every instance, decides on resume
 * whether the username is kept; the passphrase is always cleared. An optional secondary header
 * fades and slides in after layout.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.drabelor.R;
import com.drabelor.app.ResetPasswordDialogFragment;
import com.drabelor.ui.onboarding.SignUpActivity;
import com.segment.analytics.Analytics;

public class SignInFragment extends Fragment {

    public interface OnSubmitListener {
        void onSubmit(String username, String passphrase);
    }

    /**
     * A pause longer than this clears the username. It is compared with elapsedRealtime, so time
     * spent asleep also counts.
     */
    private static final long USERNAME_TIMEOUT = 60000L; // 60 seconds in milliseconds
    /**
     * Static, so the timestamp survives recreated fragments. Starting at 0, the first resume after
     * the process starts normally clears the username too, because elapsedRealtime counts from
     * boot.
     */
    private static long sLastPauseTime = 0;

    private static final String PARAM_IS_LOADING = "IS_LOADING";

    private OnSubmitListener mOnSubmitListener;

    /**
     * Mirrors the last setLoading value; it is saved in onSaveInstanceState.
     */
    private boolean mIsLoading;

    @Bind(R.id.secondary_header) @Nullable TextView mSecondaryHeaderText;
    @Bind(R.id.username) EditText mUsernameEditText;
    @Bind(R.id.passphrase) EditText mPassphraseEditText;
    @Bind(R.id.submit_button) Button mSubmitButton;
    @Bind(R.id.loading) ProgressBar mLoadingView;


    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sign_in_fragment, container, false);
        // The views must be bound before they are touched below.
        ButterKnife.bind(this, v);

        // Submit button starts off disabled since there isn't any input text
        mSubmitButton.setEnabled(false);

        if (mSecondaryHeaderText != null) {
            // Only animate secondary header if it's shown in this layout
            mSecondaryHeaderText.setAlpha(0f);
            // The header starts hidden and transparent; the global-layout listener repeats the
            // offset with the laid-out height before animating it in.
            mSecondaryHeaderText.setTranslationY(-mSecondaryHeaderText.getMeasuredHeight());
            mSecondaryHeaderText.setVisibility(View.INVISIBLE);
        }
        // The listener stays registered and fires on every layout. Once the header is shown it
        // does nothing more.
        v.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "SignIn");

        if (savedInstanceState != null) {
            // A saved value takes priority after recreation. Either branch reapplies visibility to
            // the freshly bound views.
            setLoading(savedInstanceState.getBoolean(PARAM_IS_LOADING));
        } else {
            setLoading(mIsLoading);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the username request has timed-out, clear all the fields.
        // Otherwise, just clear the password.
        long realtime = SystemClock.elapsedRealtime();

        // Example: paused at 100000 ms and resumed at 170000 ms gives 70000 > 60000, so the
        // username is cleared. Resumed at 150000 ms, only the passphrase is cleared.
        if (realtime - sLastPauseTime > USERNAME_TIMEOUT) {
            mUsernameEditText.setText(null);
        }
        // The passphrase is cleared on every resume, including the first one.
        mPassphraseEditText.setText(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        sLastPauseTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_IS_LOADING, mIsLoading);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener
        = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(mSecondaryHeaderText != null && !mSecondaryHeaderText.isShown()){
                mSecondaryHeaderText.setAlpha(0f);
                mSecondaryHeaderText.setTranslationY(-mSecondaryHeaderText.getHeight());
                mSecondaryHeaderText.setVisibility(View.VISIBLE);
                // animate() returns the view's single ViewPropertyAnimator, so these calls set up
                // one animation: 150 ms delay, then 500 ms decelerating to full opacity and its
                // resting position.
                mSecondaryHeaderText.animate().setDuration(500);
                mSecondaryHeaderText.animate().setStartDelay(150);
                mSecondaryHeaderText.animate().setInterpolator(new DecelerateInterpolator());
                mSecondaryHeaderText.animate().alpha(1f).translationY(0f);
            }
        }
    };

    public void setOnSubmitListener(OnSubmitListener listener) {
        mOnSubmitListener = listener;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Needs the bound views, so it is valid only between onCreateView and onDestroyView.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            // INVISIBLE keeps the button's space while the spinner shows; GONE removes the
            // spinner's space when idle.
            mSubmitButton.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mSubmitButton.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
        mIsLoading = isLoading;
    }

    public boolean isFormValid() {
        // Trimmed lengths make whitespace-only input such as "   " count as empty. The text is
        // submitted untrimmed.
        return TextUtils.getTrimmedLength(mUsernameEditText.getText()) > 0
            && TextUtils.getTrimmedLength(mPassphraseEditText.getText()) > 0;
    }

    @OnClick(R.id.submit_button)
    protected void onSubmit() {
        // Also reached from the keyboard Done action, which bypasses the disabled button, so
        // validity is checked again here. Without a listener the submit is dropped.
        if (isFormValid() && mOnSubmitListener != null) {
            String username = mUsernameEditText.getText().toString();
            String passphrase = mPassphraseEditText.getText().toString();
            mOnSubmitListener.onSubmit(username, passphrase);
        }
    }

    private static final String RESET_PASSWORD_DIALOG_TAG = "RESET_PASSWORD";

    @OnClick(R.id.reset_passphrase_button)
    protected void onPasswordReset() {
        ResetPasswordDialogFragment dialogFragment = ResetPasswordDialogFragment.newInstance();
        dialogFragment.show(getChildFragmentManager(), RESET_PASSWORD_DIALOG_TAG);
    }

    @OnClick(R.id.sign_up_button)
    protected void onGoToSignUp() {
        Intent intent = new Intent(getActivity(), SignUpActivity.class);
        // REORDER_TO_FRONT brings an existing SignUpActivity forward instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @OnTextChanged(callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED, value = {
        R.id.username, R.id.passphrase })
    protected void onTextChanged(Editable s) {
        // Fires for both fields, including when onResume clears them, so the button disables
        // again.
        mSubmitButton.setEnabled(isFormValid());
    }

    // Submits the form when the keyboard's done action is pressed on the passphrase field
    @OnEditorAction(R.id.passphrase)
    protected boolean onPassphraseEntryDone(int actionId) {
        // Other actions return false so the TextView handles them by default.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                onSubmit();
                return true;

            default:
                return false;
        }
    }
}
