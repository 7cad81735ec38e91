/*
 * Shows the deposit review screen: it records an analytics screen view, inflates the confirm
 * layout with its toolbar, and keeps a reference to the confirm fragment declared in that layout.
 */
package com.drabelor.ui.deposit;

import android.os.Bundle;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.segment.analytics.Analytics;

public class DepositConfirmActivity extends SecureBaseFragmentActivity {

    private DepositConfirmFragment mDepositConfirmFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.with(this).screen("", "DepositReview");

        setContentView(R.layout.deposit_confirm);

        setSupportActionBar(R.id.toolbar);

        mDepositConfirmFragment = (DepositConfirmFragment) getSupportFragmentManager()
                .findFragmentById(R.id.deposit_confirm_fragment);
    }
}
