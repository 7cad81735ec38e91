/*
 * Collects a nickname, routing number, account number and checking/savings choice, then asks
 * LinkedAccountManagerIntentService to create the linked account. The submit button is enabled
 * only while all three text fields hold non-blank text, and the Form rules check them again when
 * submit is pressed. The outcome arrives on the event bus, which the activity listens to only
 * between onResume and onPause. On success the activity finishes with RESULT_OK. On failure it
 * shows an error and allows another submit.
 */
package com.drabelor.ui.external_accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.event.BusProvider;
import com.drabelor.event.LinkedAccountEvents;
import com.drabelor.service.LinkedAccountManagerIntentService;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.validation.Field;
import com.drabelor.validation.Form;
import com.drabelor.validation.NotEmptyRule;
import com.drabelor.widget.WizardButton;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;

public class LinkAccountActivity extends SecureBaseFragmentActivity {
    private static final String STATE_ACCOUNT_TYPE = "ACCOUNT_TYPE";

    private View mCheckingTab;
    private View mSavingsTab;
    private EditText mAccountNickname;
    private EditText mRoutingNumber;
    private EditText mAccountNumber;
    private WizardButton mSubmitButton;

    private Zapper mZapper;
    private Form mForm;
    private SFLinkedAccount.Type mAccountType;
    private boolean mCreateInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.with(this).screen("", "ExternalCreate");

        // Set before anything else, so any way of leaving other than onSuccess reports a cancel to
        // the caller.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.link_account);

        mCheckingTab = findViewById(R.id.tab_checking);
        mSavingsTab = findViewById(R.id.tab_savings);

        mAccountNickname = (EditText) findViewById(R.id.account_nickname);
        mRoutingNumber = (EditText) findViewById(R.id.routing_number);
        mAccountNumber = (EditText) findViewById(R.id.account_number);

        mSubmitButton = (WizardButton) findViewById(R.id.submit_button);

        // All three fields share one watcher, so an edit in any of them re-checks whether submit
        // may be enabled.
        mAccountNickname.addTextChangedListener(mSubmitEnablingTextWatcher);
        mRoutingNumber.addTextChangedListener(mSubmitEnablingTextWatcher);
        mAccountNumber.addTextChangedListener(mSubmitEnablingTextWatcher);

        // Only the last field is given the editor action listener, so the keyboard's Done key on
        // the account number submits the form.
        mAccountNumber.setOnEditorActionListener(mOnEditorActionListener);

        mCheckingTab.setOnClickListener(mOnClickListener);
        mSavingsTab.setOnClickListener(mOnClickListener);
        mSubmitButton.setOnClickListener(mOnClickListener);

        mZapper = new Zapper.Builder(this, R.layout.zap_error).build();

        mForm = new Form(this);

        // Each field gets one NotEmptyRule; mForm.isValid() in submitAccount checks these rules
        // and uses the given string resources as the error messages.
        Field nicknameField = new Field(mAccountNickname);
        nicknameField.addRule(new NotEmptyRule(R.string.linked_account_error_name_empty));
        mForm.addField(nicknameField);

        Field routingNumberField = new Field(mRoutingNumber);
        routingNumberField.addRule(new NotEmptyRule(R.string.linked_account_error_routing_empty));
        mForm.addField(routingNumberField);

        Field accountNumberField = new Field(mAccountNumber);
        accountNumberField.addRule(new NotEmptyRule(R.string.linked_account_error_account_empty));
        mForm.addField(accountNumberField);

        mSubmitButton.setText(R.string.btn_text_done);

        // Runs after the listeners and views are set, so a fresh screen with empty fields starts
        // with submit disabled.
        enableSubmitIfNeeded();

        // A new screen defaults to checking. After recreation, the saved type restores both
        // mAccountType and the highlighted tab.
        if (savedInstanceState == null) {
            setAccountType(SFLinkedAccount.Type.CHECKING);
        } else {
            setAccountType((SFLinkedAccount.Type) savedInstanceState.getSerializable(STATE_ACCOUNT_TYPE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so the selected tab survives recreation; onCreate reads it back with the same key.
        outState.putSerializable(STATE_ACCOUNT_TYPE, mAccountType);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSuccess(LinkedAccountEvents.AccountCreateCompleted event) {
        // The create request succeeded, so the caller gets RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onFailed(LinkedAccountEvents.AccountCreateFailed event) {
        switch (event.getResponseCode()) {
            // An HTTP 409 response gets the "already exists" message. Every other code, including
            // other errors, gets the generic failure message.
            case HttpURLConnection.HTTP_CONFLICT:
                mZapper.zap(getString(R.string.linked_account_error_already_exists));
                break;

            default:
                mZapper.zap(R.string.linked_account_error_create_failed);
        }

        // Clearing the flag and restoring the button text lets the user edit the fields and submit
        // again.
        mCreateInProgress = false;
        mSubmitButton.showText();
    }

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean consumed = false;

            // Only IME_ACTION_DONE is consumed; returning false for other actions leaves them to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitAccount();
                consumed = true;
            }

            return consumed;
        }
    };

    private TextWatcher mSubmitEnablingTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore
        }

        // Only the final text matters for enabling, so the other two callbacks do nothing.
        @Override
        public void afterTextChanged(Editable s) {
            enableSubmitIfNeeded();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on the two tabs and the submit button all come through this one listener, told
            // apart by view id.
            switch (v.getId()) {
                case R.id.tab_checking:
                    setAccountType(SFLinkedAccount.Type.CHECKING);
                    break;

                case R.id.tab_savings:
                    setAccountType(SFLinkedAccount.Type.SAVINGS);
                    break;

                case R.id.submit_button:
                    submitAccount();
                    break;
            }
        }
    };

    private void submitAccount() {
        // The flag blocks a second request while one is pending, for example a Done key press
        // followed by a button tap. It stays set until onFailed clears it or the activity
        // finishes.
        if (!mCreateInProgress && mForm.isValid()) {
            mCreateInProgress = true;
            mSubmitButton.showProgress();

            // Only the nickname is trimmed ("  Joint " becomes "Joint"); the routing and account
            // numbers are sent exactly as typed.
            String nickname = mAccountNickname.getText().toString().trim();
            String routingNumber = mRoutingNumber.getText().toString();
            String accountNumber = mAccountNumber.getText().toString();

            SFLinkedAccount.Builder builder = new SFLinkedAccount.Builder();
            builder.setName(nickname);
            builder.setRoutingNumber(routingNumber);
            builder.setAccountNumber(accountNumber);
            builder.setAccountType(mAccountType);

            Intent intent = new Intent(this, LinkedAccountManagerIntentService.class);
            intent.setAction("com.drabelor.action.CREATE_LINKED_ACCOUNT");
            intent.putExtra("com.drabelor.extra.EXTRA_LINKED_ACCOUNT", builder.build());

            // The service does the work in the background; this activity learns the result only
            // through the bus events handled above.
            startService(intent);
        }
    }

    private void enableSubmitIfNeeded() {
        // getTrimmedLength ignores surrounding whitespace, so a field holding "   " counts as
        // length 0 and keeps the button disabled.
        boolean enabled =
                (TextUtils.getTrimmedLength(mAccountNickname.getText()) > 0) &&
                        (TextUtils.getTrimmedLength(mAccountNumber.getText()) > 0) &&
                        (TextUtils.getTrimmedLength(mRoutingNumber.getText()) > 0);

        mSubmitButton.setEnabled(enabled);
    }

    /**
     * Stores the type used by submitAccount and gives the chosen tab the selected background while
     * the other reverts to the plain one.
     */
    private void setAccountType(SFLinkedAccount.Type accountType) {
        mAccountType = accountType;

        switch (accountType) {
            case CHECKING:
                mCheckingTab.setBackgroundResource(R.drawable.tab_selected_bkg);
                mSavingsTab.setBackgroundResource(R.drawable.selectable_item_background_light);
                break;

            case SAVINGS:
                mCheckingTab.setBackgroundResource(R.drawable.selectable_item_background_light);
                mSavingsTab.setBackgroundResource(R.drawable.tab_selected_bkg);
                break;
        }
    }
}
