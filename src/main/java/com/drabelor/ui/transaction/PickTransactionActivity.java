/*
 * Lets the user pick one transaction from a list and hands it back to the calling activity.
 * onCreate sets the layout, finds the list fragment declared in it, and registers
 * mOnItemPickedListener. When the list reports a pick, the listener returns the transaction with
 * RESULT_OK and closes the screen.
 */
package com.drabelor.ui.transaction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFTransaction;
import com.drabelor.ui.SecureBaseFragmentActivity;

public class PickTransactionActivity extends SecureBaseFragmentActivity {

    /**
     * Its value differs from the EXTRA_TRANSACTION keys of the other transaction pickers, so
     * callers must read the result with this exact constant.
     */
    public static final String EXTRA_TRANSACTION = "com.drabelor.ui.extra.TRANSACTION";

    private TextView mPrimaryHeaderView;
    private TransactionListFragment mTransactionListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pick_transaction);

        mPrimaryHeaderView = (TextView) findViewById(R.id.primary_header);
        mPrimaryHeaderView.setText(R.string.label_pick_transaction);


        FragmentManager fm = getSupportFragmentManager();
        // The fragment is declared in the pick_transaction layout, so this lookup only works after
        // setContentView.
        mTransactionListFragment = (TransactionListFragment) fm
                .findFragmentById(R.id.transaction_list_fragment);
        mTransactionListFragment.setOnItemPickedListener(mOnItemPickedListener);
    }

    private TransactionListFragment.OnItemPickedListener mOnItemPickedListener = new TransactionListFragment.OnItemPickedListener() {
        @Override
        public void onItemPicked(SFTransaction selectedItem) {
            // User selected a item. Encapsulate that item in the result's
            // extra and return that to the caller.
            Intent data = new Intent();
            data.putExtra(EXTRA_TRANSACTION, selectedItem);
            // The result must be set before finish so the caller receives it in its activity
            // result.
            setResult(RESULT_OK, data);
            finish();
        }
    };
}
