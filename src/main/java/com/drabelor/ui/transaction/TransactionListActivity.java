/*
 * Hosts the transaction list screen by placing a TransactionListFragment into the container of a
 * toolbar layout.
 */
package com.drabelor.ui.transaction;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;

/***
 * Activity hosting the Transaction List fragment.
 */
public class TransactionListActivity extends SecureBaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_to_spend_fragment_container);
        setSupportActionBar(R.id.toolbar);

        FragmentManager fm = getSupportFragmentManager();
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing it again would discard that restored instance.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(R.id.fragment_container, TransactionListFragment.newInstance())
                    .commit();
        }
    }
}
