/*
 * Lets the user enter two deposit amounts for an existing linked account and sends them to
 * LinkedAccountManagerIntentService for confirmation. A shared PickAmountFragment edits whichever
 * of the two fields mCurrentField selects, and its bus events update that field's amount and
 * display. Selecting an amount on the first field moves on to the second; selecting on the second
 * submits both. A bus event then either finishes with RESULT_OK or clears both amounts and starts
 * again at the first field. The back key steps back through these states before leaving the
 * screen.
 */
package com.drabelor.ui.external_accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ProgressBar;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.event.BusProvider;
import com.drabelor.event.LinkedAccountEvents;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.service.LinkedAccountManagerIntentService;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ThemeUtils;
import com.drabelor.widget.AmountTextView;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

public class LinkedAccountConfirmActivity extends SecureBaseFragmentActivity {
    /**
     * The caller must supply an SFLinkedAccount under this key, or onCreate throws.
     */
    public static final String EXTRA_LINKED_ACCOUNT = "com.drabelor.extra.LINKED_ACCOUNT";

    /**
     * Lower and upper bounds passed to the picker through SFAmount.valueOf in onResumeFragments.
     */
    private static final int MIN_AMOUNT = 100;
    private static final int MAX_AMOUNT = 9900;

    /**
     * Values of mCurrentField, selecting which deposit the picker is editing.
     */
    private static final int FIELD_1 = 0;
    private static final int FIELD_2 = 1;

    private static final String STATE_DEPOSIT_1 = "DEPOSIT_1";
    private static final String STATE_DEPOSIT_2 = "DEPOSIT_2";
    private static final String STATE_CURRENT_FIELD = "CURRENT_FIELD";

    private PickAmountFragment mPickAmountFragment;
    private AmountTextView mDeposit1;
    private AmountTextView mDeposit2;
    private ProgressBar mProgressBar;

    private SFLinkedAccount mLinkedAccount;
    private SFAmount mDepositAmount1;
    private SFAmount mDepositAmount2;
    private int mCurrentField;
    private int mTextColorPrimary;
    private int mTextColorSecondary;
    private Zapper mZapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.with(this).screen("", "ExternalTransferTrialConfirmation");

        setContentView(R.layout.linked_account_confirm);
        // Any exit other than onAccountConfirmed reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        Intent intent = getIntent();
        mLinkedAccount = intent.getParcelableExtra(EXTRA_LINKED_ACCOUNT);

        if (mLinkedAccount == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        }

        mDeposit1 = (AmountTextView) findViewById(R.id.deposit_1);
        mDeposit2 = (AmountTextView) findViewById(R.id.deposit_2);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mZapper = new Zapper.Builder(this, R.layout.zap_error).build();

        mTextColorPrimary = ThemeUtils.getColor(this, R.attr.textColorPrimary);
        mTextColorSecondary = ThemeUtils.getColor(this, R.attr.textColorSecondary);

        mDeposit1.setOnClickListener(mOnClickListener);
        mDeposit2.setOnClickListener(mOnClickListener);

        // On a fresh start both amounts are zero with empty displays, and editing begins at the
        // first field. After recreation, the saved amounts are shown again formatted and the saved
        // field index is restored.
        if (savedInstanceState == null) {
            mDepositAmount1 = SFAmount.getZero();
            mDepositAmount2 = SFAmount.getZero();

            mDeposit1.clear();
            mDeposit2.clear();

            mCurrentField = FIELD_1;
        } else {
            mDepositAmount1 = savedInstanceState.getParcelable(STATE_DEPOSIT_1);
            mDepositAmount2 = savedInstanceState.getParcelable(STATE_DEPOSIT_2);

            mDeposit1.setText(mDepositAmount1.format(true));
            mDeposit2.setText(mDepositAmount2.format(true));

            mCurrentField = savedInstanceState.getInt(STATE_CURRENT_FIELD);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The picker is looked up and configured here on every resume, and selectField depends on
        // this reference. selectField therefore cannot run before this point, and the listeners
        // and bus handlers that call it run only once the activity is resumed.
        mPickAmountFragment = (PickAmountFragment) fragmentManager.findFragmentById(R.id.pick_amount_fragment);
        mPickAmountFragment.setMinAmount(SFAmount.valueOf((long) MIN_AMOUNT));
        mPickAmountFragment.setMaxAmount(SFAmount.valueOf((long) MAX_AMOUNT));
        mPickAmountFragment.setAmountType(PickAmountFragment.AmountType.NEUTRAL);
        mPickAmountFragment.setLabel(getString(R.string.btn_text_next));

        // Reapplies the current field's highlight and loads its amount into the freshly configured
        // picker.
        selectField(mCurrentField);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bus events are delivered here only while resumed; onPause unregisters.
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

        outState.putParcelable(STATE_DEPOSIT_1, mDepositAmount1);
        outState.putParcelable(STATE_DEPOSIT_2, mDepositAmount2);
        outState.putInt(STATE_CURRENT_FIELD, mCurrentField);
    }

    @Override
    public void onBackPressed() {
        // Back undoes one step at a time. Example: with both amounts entered and field 2 active,
        // the first back clears amount 2 and returns to field 1 with amount 1 kept. The second
        // back clears amount 1. Only the third back, with amount 1 zero, leaves with
        // RESULT_CANCELED.
        if (mCurrentField == FIELD_2) {
            mDepositAmount2 = SFAmount.getZero();
            mDeposit2.clear();

            selectField(FIELD_1);
        } else {
            if (!mDepositAmount1.isZero()) {
                mDepositAmount1 = SFAmount.getZero();
                mDeposit1.clear();

                selectField(FIELD_1);
            } else {
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAmountChanged(PickAmountEvents.AmountChanged event) {
        // The picker's amount is stored in whichever field is current. A zero amount empties the
        // display instead of showing a formatted zero.
        switch (mCurrentField) {
            case FIELD_1:
                mDepositAmount1 = event.getAmount();

                if (event.getAmount().isZero()) {
                    mDeposit1.clear();
                } else {
                    mDeposit1.setText(mDepositAmount1.format(true));
                }
                break;

            case FIELD_2:
                mDepositAmount2 = event.getAmount();

                if (event.getAmount().isZero()) {
                    mDeposit2.clear();
                } else {
                    mDeposit2.setText(mDepositAmount2.format(true));
                }

                mDepositAmount2 = event.getAmount();
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAmountSelected(PickAmountEvents.AmountSelected event) {
        // Selecting on the first field only advances to the second. Selecting on the second sends
        // both amounts for confirmation.
        switch (mCurrentField) {
            case FIELD_1:
                selectField(FIELD_2);
                break;

            case FIELD_2:
                confirmDepositAmounts();
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAmountError(PickAmountEvents.AmountError event) {
        // The picker supplies its own error, which is shown as given.
        mZapper.zap(event.getError());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAccountConfirmed(LinkedAccountEvents.AccountConfirmCompleted event) {
        // Confirmation succeeded, so the caller gets RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAccountConfirmFailed(LinkedAccountEvents.AccountConfirmFailed event) {
        // On failure both amounts are discarded and the user starts again from the first deposit,
        // with an error message shown.
        mProgressBar.setVisibility(View.GONE);

        mDepositAmount1 = SFAmount.getZero();
        mDepositAmount2 = SFAmount.getZero();

        mDeposit1.clear();
        mDeposit2.clear();

        selectField(FIELD_1);

        mZapper.zap(R.string.linked_account_error_confirm_failed);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping either deposit view makes it current, so an already entered amount can be
            // reopened in the picker.
            switch (v.getId()) {
                case R.id.deposit_1:
                    selectField(FIELD_1);
                    break;

                case R.id.deposit_2:
                    selectField(FIELD_2);
                    break;
            }
        }
    };

    /**
     * Highlights the chosen field with the selected background and primary text color, dims the
     * other, and loads the chosen field's stored amount into the picker so editing continues from
     * that value.
     */
    private void selectField(int field) {
        mCurrentField = field;

        switch (field) {
            case FIELD_1:
                mDeposit1.setBackgroundResource(R.drawable.tab_selected_bkg);
                mDeposit2.setBackgroundResource(R.drawable.selectable_item_background_light);

                mDeposit1.setTextColor(mTextColorPrimary);
                mDeposit2.setTextColor(mTextColorSecondary);

                mPickAmountFragment.setAmount(mDepositAmount1);
                break;

            case FIELD_2:
                mDeposit1.setBackgroundResource(R.drawable.selectable_item_background_light);
                mDeposit2.setBackgroundResource(R.drawable.tab_selected_bkg);

                mDeposit1.setTextColor(mTextColorSecondary);
                mDeposit2.setTextColor(mTextColorPrimary);

                mPickAmountFragment.setAmount(mDepositAmount2);
                break;
        }
    }

    private void confirmDepositAmounts() {
        // The progress bar stays visible until one of the confirm result events hides it or
        // finishes the activity.
        mProgressBar.setVisibility(View.VISIBLE);

        Intent intent = new Intent(this, LinkedAccountManagerIntentService.class);
        intent.setAction("com.drabelor.action.CONFIRM_LINKED_ACCOUNT");
        // The account and both amounts travel as intent extras; the service reports back through
        // the AccountConfirmCompleted or AccountConfirmFailed events.
        intent.putExtra("com.drabelor.extra.EXTRA_LINKED_ACCOUNT", mLinkedAccount);
        intent.putExtra("com.drabelor.extra.DEPOSIT_ONE", mDepositAmount1);
        intent.putExtra("com.drabelor.extra.DEPOSIT_TWO", mDepositAmount2);

        startService(intent);
    }
}
