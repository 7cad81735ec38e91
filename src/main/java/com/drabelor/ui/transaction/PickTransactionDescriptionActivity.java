/*
 * Lets the user edit a transaction's description and returns the new text to the caller. onCreate
 * requires the transaction in the launch intent, opens the keyboard when there is no description
 * yet, and hands the transaction and mOnSaveListener to the fragment declared in the layout. On
 * save, changed text comes back under EXTRA_DESCRIPTION with RESULT_OK; unchanged text gives
 * RESULT_CANCELED with no data.
 */
package com.drabelor.ui.transaction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.drabelor.R;
import com.drabelor.data.SFTransaction;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.ui.pickers.PickTextFragment;

/**
 * Screen which allows a user to choose/edit a transaction description.
 */
public class PickTransactionDescriptionActivity extends SecureBaseFragmentActivity {

    public static final String EXTRA_TRANSACTION = "com.drabelor.extra.TRANSACTION";
    public static final String EXTRA_DESCRIPTION = "com.drabelor.extra.DESCRIPTION";

    private SFTransaction mTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails fast with IllegalArgumentException when the caller omits the transaction, since
        // every later step reads it.
        if (!getIntent().hasExtra(EXTRA_TRANSACTION)) {
            throw new IllegalArgumentException(String.format(
                    "Missing required extra %s", EXTRA_TRANSACTION));
        }

        mTransaction = getIntent().getParcelableExtra(EXTRA_TRANSACTION);

        if (!mTransaction.hasDescription()) {
            // Set before setContentView so the keyboard is already up when an empty description is
            // shown.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        setContentView(R.layout.pick_transaction_description);

        setTitle(mTransaction.getDescription());

        FragmentManager fm = getSupportFragmentManager();
        PickTransactionDescriptionFragment fragment = (PickTransactionDescriptionFragment) fm
                .findFragmentById(R.id.pick_transaction_description_fragment);
        fragment.setTransaction(mTransaction);
        fragment.setOnSaveListener(mOnSaveListener);
    }

    private PickTextFragment.OnSaveListener mOnSaveListener = new PickTextFragment.OnSaveListener() {
        @Override
        public void onSave(CharSequence text) {
            // TextUtils.equals compares the characters and treats two nulls as equal. For example,
            // saving "Coffee" over "Coffee" cancels, while "Coffee Shop" returns RESULT_OK.
            boolean isModified = !TextUtils.equals(text, mTransaction.getDescription());
            if (isModified) {
                Intent data = new Intent();
                data.putExtra(EXTRA_DESCRIPTION, text);
                setResult(RESULT_OK, data);
            } else {
                // The description has not been modified
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    };
}
