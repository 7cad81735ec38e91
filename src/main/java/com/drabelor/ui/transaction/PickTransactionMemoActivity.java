/*
 * Lets the user edit a transaction's memo and returns the new text to the caller. onCreate
 * requires the transaction in the launch intent, shows the keyboard when no memo exists, and
 * passes the transaction and mOnSaveListener to the memo fragment in the layout. On save, a
 * changed memo comes back under EXTRA_MEMO with RESULT_OK; an unchanged one returns
 * RESULT_CANCELED.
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

public class PickTransactionMemoActivity extends SecureBaseFragmentActivity {

    public static final String EXTRA_TRANSACTION = "com.drabelor.extra.TRANSACTION";
    public static final String EXTRA_MEMO = "com.drabelor.extra.MEMO";

    private SFTransaction mTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing transaction aborts with IllegalArgumentException before anything reads
        // mTransaction.
        if (!getIntent().hasExtra(EXTRA_TRANSACTION)) {
            throw new IllegalArgumentException(String.format(
                    "Missing required extra %s", EXTRA_TRANSACTION));
        }

        mTransaction = getIntent().getParcelableExtra(EXTRA_TRANSACTION);

        if (!mTransaction.hasMemo()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        setContentView(R.layout.pick_transaction_memo);

        // The title is the transaction's description, not its memo, so the user sees which
        // transaction is being annotated.
        setTitle(mTransaction.getDescription());

        FragmentManager fm = getSupportFragmentManager();
        PickTransactionMemoFragment fragment = (PickTransactionMemoFragment) fm
                .findFragmentById(R.id.pick_transaction_memo_fragment);
        fragment.setTransaction(mTransaction);
        fragment.setOnSaveListener(mOnSaveListener);
    }

    private PickTextFragment.OnSaveListener mOnSaveListener = new PickTextFragment.OnSaveListener() {
        @Override
        public void onSave(CharSequence text) {
            // Compared against getMemo, not the styled text shown in the field; equal text,
            // including both null, counts as unmodified.
            boolean isModified = !TextUtils.equals(text, mTransaction.getMemo());
            if (isModified) {
                Intent data = new Intent();
                data.putExtra(EXTRA_MEMO, text);
                setResult(RESULT_OK, data);
            } else {
                // The memo has not been modified
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    };
}
