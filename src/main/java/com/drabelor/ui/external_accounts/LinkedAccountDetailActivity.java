/*
 * Hosts a LinkedAccountDetailFragment for the SFLinkedAccount passed in EXTRA_ACCOUNT. The
 * fragment is created and added only on first creation. When the activity is recreated, the
 * fragment manager restores the fragment, and the mFragment reference is saved and recovered
 * through putFragment and getFragment under FRAGMENT_TAG.
 */
package com.drabelor.ui.external_accounts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.ui.SecureBaseFragmentActivity;

public class LinkedAccountDetailActivity extends SecureBaseFragmentActivity {
    public static final String EXTRA_ACCOUNT = "account";

    private static final String FRAGMENT_TAG = "fragment";

    private LinkedAccountDetailFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SFLinkedAccount account = getIntent().getParcelableExtra(EXTRA_ACCOUNT);

        // Fails at once if the extra is absent, so the fragment is never built without an account.
        if (account == null) {
            throw new IllegalArgumentException("Missing required Intent extras!");
        }

        setContentView(R.layout.safe_to_spend_fragment_container);
        setSupportActionBar(R.id.toolbar);

        // After recreation the fragment manager puts back the existing fragment, so creating one
        // here again would add a second copy.
        if (savedInstanceState == null) {
            // Create the fragment
            mFragment = LinkedAccountDetailFragment.newInstance(account);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction tx = fragmentManager.beginTransaction();
            tx.replace(R.id.fragment_container, mFragment);
            tx.commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Recovers the reference stored by onSaveInstanceState, since onCreate leaves mFragment
        // unset after recreation.
        mFragment = (LinkedAccountDetailFragment) getSupportFragmentManager().getFragment(savedInstanceState, FRAGMENT_TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        getSupportFragmentManager().putFragment(outState, FRAGMENT_TAG, mFragment);
    }
}
