package com.drabelor.ui.instant;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;

/**
 * An activity hosting the instant transfer flow.
 */
public class InstantTransferActivity extends SecureBaseFragmentActivity {

    /**
     * The tag for the fragment
     */
    private static final String FRAGMENT_TAG = "fragment";

    /**
     * The main fragment
     */
    private InstantTransferFlowController mFragment;

    //// Overridden methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_to_spend_fragment_container);
        setSupportActionBar(R.id.toolbar);
        // On first creation, add the flow fragment
        if (savedInstanceState == null) {
            // Setup the fragment and add it to the layout
            mFragment = new InstantTransferFlowController();
            final FragmentTransaction tx = getSupportFragmentManager()
                    .beginTransaction();
            // Runs only on first creation. After recreation the fragment manager restores the
            // fragment, and onRestoreInstanceState recovers the reference.
            tx.replace(R.id.fragment_container, mFragment);
            tx.commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // onBackPressed and navigateUp use mFragment, so after recreation they depend on this
        // restore.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the fragment reference
        mFragment = (InstantTransferFlowController) getSupportFragmentManager()
                .getFragment(savedInstanceState, FRAGMENT_TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the fragment
        getSupportFragmentManager().putFragment(outState, FRAGMENT_TAG,
                mFragment);
    }

    // Event methods

    @Override
    public void onBackPressed() {
        // The fragment handles back first. The default behaviour runs only when it returns false.
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void navigateUp() {
        // The activity navigates up only when popToFirst returns false.
        if (!mFragment.popToFirst()) {
            super.navigateUp();
        }
    }
}
