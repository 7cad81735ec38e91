/*
 * Collects an email, username and passphrase, checks them, and passes them to an OnSubmitListener
 * set by the host. The submit button stays disabled until isFormValid passes, and validity is
 * checked again after every edit to any of the three fields. The email field offers a dropdown of
 * device account names that look like emails. Those names are collected once into a static list
 * shared by all instances. A loading state swaps the submit button for a progress bar and survives
 * recreation through the saved bundle. The passphrase and its unmask state are kept across
 * configuration changes only; any other resume clears the text and masks it again.
 */
package com.drabelor.ui.onboarding;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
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
import com.drabelor.ui.SignInActivity;
import com.drabelor.widget.AutoCompleteEmailTextView;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpFragment extends Fragment {

    /** Loose email pattern: non-whitespace text around a single @. */
    private static final Pattern EMAIL_PATTERN
            = Pattern.compile("^[^\\s]+@[^\\s]+$");

    private static final String IS_PASSPHRASE_UNMASKED
            = "com.drabelor.onboarding.IS_PASSPHRASE_UNMASKED";

    private static final String IS_CHANGING_CONFIGURATIONS
            = "com.drabelor.onboarding.IS_CHANGING_CONFIGURATIONS";

    private static final String PARAM_IS_LOADING = "IS_LOADING";

    /**
     * Static, so it outlives any one fragment. It is filled only while empty and then reused by
     * later instances.
     */
    private static ArrayList<String> sAccountsList = new ArrayList<>();

    @Bind(R.id.email)
    AutoCompleteEmailTextView mEmailEditText;
    @Bind(R.id.username)
    EditText mUsernameEditText;
    @Bind(R.id.passphrase)
    EditText mPassphraseEditText;
    @Bind(R.id.toggle_passphrase_mask_button)
    Button mTogglePassphraseMaskButton;
    @Bind(R.id.submit_button)
    Button mSubmitButton;
    @Bind(R.id.loading)
    ProgressBar mLoadingView;

    @Nullable
    @Bind(R.id.primary_header)
    TextView mPrimaryHeaderText;

    private boolean mIsLoading;
    private boolean mIsPassphraseUnmasked;
    /**
     * Read in onResume to decide whether the passphrase text survives. It comes from the saved
     * bundle and is reset after each resume.
     */
    private boolean mIsChangingConfigurations;

    /**
     * Null until the host calls setOnSubmitListener. While it is null, submits do nothing.
     */
    private OnSubmitListener mOnSubmitListener;

    public static SignUpFragment newInstance() {
        SignUpFragment instance = new SignUpFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_up_fragment, container, false);
        ButterKnife.bind(this, view);

        // Disable submit button, will only be enabled once the user provides valid input
        mSubmitButton.setEnabled(false);
        if (mPrimaryHeaderText!=null) {
            mPrimaryHeaderText.setText("First, the basics");
        }

        // Restores the two flags that onResume uses to decide whether to keep the passphrase and
        // its unmask state.
        if (savedInstanceState!=null) {
            mIsChangingConfigurations = savedInstanceState.getBoolean(IS_CHANGING_CONFIGURATIONS);
            mIsPassphraseUnmasked = savedInstanceState.getBoolean(IS_PASSPHRASE_UNMASKED);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "SignUp");

        // If the device has no matching accounts, the list stays empty and the scan runs again on
        // every creation.
        if (sAccountsList.isEmpty()) {
            final AccountManager accountManager
                    = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                // Empty names, names already collected and names that fail EMAIL_PATTERN are
                // skipped, so each address appears once.
                if (!TextUtils.isEmpty(account.name) && !sAccountsList.contains(account.name)) {
                    final Matcher matcher
                            = EMAIL_PATTERN.matcher(account.name);
                    if (matcher.matches()){
                        sAccountsList.add(account.name);
                    }
                }
            }
            // Sorted in String natural order, which is case-sensitive, so uppercase names come
            // before lowercase ones.
            Collections.sort(sAccountsList);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_dropdown_item_1line, sAccountsList);
        mEmailEditText.setAdapter(adapter);

        // The saved bundle wins on recreation. Otherwise the field's value is used, which is false
        // for a new fragment. The host activity may override this later in onResumeFragments.
        if (savedInstanceState!=null) {
            setLoading(savedInstanceState.getBoolean(PARAM_IS_LOADING));
        } else {
            setLoading(mIsLoading);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_IS_LOADING, mIsLoading);
        // True when the activity is being rebuilt for a change such as rotation. That lets the
        // next onResume keep the passphrase.
        outState.putBoolean(IS_CHANGING_CONFIGURATIONS, getActivity().isChangingConfigurations());
        outState.putBoolean(IS_PASSPHRASE_UNMASKED, mIsPassphraseUnmasked);
    }

    @Override
    public void onResume() {
        super.onResume();

        // *** IMPORTANT! ***
        //
        // After config changes we cannot allow the passphrase to be accessible, clear text if not
        // preserving
        // IMPORTANT - On orientation events, this is ignored so that the unmask state is maintained.

        if (!mIsChangingConfigurations) {
            mPassphraseEditText.setText(null);

            setPassphraseUnmasked(false);
        } else {
            setPassphraseUnmasked(mIsPassphraseUnmasked);
        }

        // Reset the configuration change flag
        mIsChangingConfigurations = false;
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        mOnSubmitListener = listener;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * The submit button becomes INVISIBLE rather than GONE, so it keeps its space and the layout
     * does not shift while loading.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            mSubmitButton.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mSubmitButton.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
        // Needs the bound views, so it must not be called before onCreateView or after
        // onDestroyView.
        mIsLoading = isLoading;
    }

    /**
     * Username and passphrase each need at least one character that is not whitespace. A
     * passphrase of only spaces fails, while " x " passes, untrimmed.
     */
    public boolean isFormValid() {
        final Matcher matcher
                = EMAIL_PATTERN.matcher(mEmailEditText.getText());
        return (matcher.matches()
                && TextUtils.getTrimmedLength(mUsernameEditText.getText()) > 0
                && TextUtils.getTrimmedLength(mPassphraseEditText.getText()) > 0);
    }

    public void reset() {
        mEmailEditText.setText(null);
        mUsernameEditText.setText(null);
        mPassphraseEditText.setText(null);
    }

    @OnClick(R.id.submit_button)
    protected void onSubmit() {
        // Checks validity again, because the IME Done path can reach here while the button is
        // disabled.
        if (isFormValid() && mOnSubmitListener!=null) {
            String email = mEmailEditText.getText().toString();
            String username = mUsernameEditText.getText().toString();
            String passphrase = mPassphraseEditText.getText().toString();
            mOnSubmitListener.onSubmit(email, username, passphrase);
        }
    }

    @OnClick(R.id.sign_in_button)
    protected void onGoToSignIn() {
        final Intent i = new Intent(getActivity(), SignInActivity.class);
        // REORDER_TO_FRONT brings an existing SignInActivity in this task to the front instead of
        // stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    @OnClick(R.id.toggle_passphrase_mask_button)
    protected void onTogglePassphraseMask() {
        setPassphraseUnmasked(!mIsPassphraseUnmasked);
    }

    @OnTextChanged(value = {R.id.email, R.id.username, R.id.passphrase},
            callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    protected void onTextChanged(Editable s) {
        // Called after edits to any of the three fields, so the button follows the combined state.
        mSubmitButton.setEnabled(isFormValid());
    }

    @OnEditorAction({R.id.email, R.id.passphrase})
    protected boolean onPassphraseEntryDone(int actionId) {
        boolean handled = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                onSubmit();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * setInputType can change the field's typeface and cursor, so the selection and typeface are
     * saved first and restored afterwards.
     */
    protected void setPassphraseUnmasked(boolean isPassphraseUnmasked) {
        mIsPassphraseUnmasked = isPassphraseUnmasked;

        // Maintain current state
        int start = mPassphraseEditText.getSelectionStart();
        int end = mPassphraseEditText.getSelectionEnd();
        Typeface face = mPassphraseEditText.getTypeface();

        // Toggle passphrase mask
        if (isPassphraseUnmasked) {
            mPassphraseEditText.setInputType(
                    InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mTogglePassphraseMaskButton.setText(getText(R.string.btn_text_hide_passphrase_mask));
        } else {
            mPassphraseEditText.setInputType(
                    InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mTogglePassphraseMaskButton.setText(getText(R.string.btn_text_reveal_passphrase_mask));
        }

        // Reset state
        mPassphraseEditText.setTypeface(face);
        // A start below zero means the field has no selection, so there is nothing to restore.
        if (start>=0) {
            mPassphraseEditText.setSelection(start, end);
        }
    }

    /**
     * Implemented by the host activity. It receives the raw field text once the form has passed
     * isFormValid.
     */
    public interface OnSubmitListener {

        void onSubmit(String email, String username, String passphrase);
    }
}
