/*
 * Hosts the edit flow for one scheduled linked-account transfer, which is passed in as the
 * EXTRA_TRANSFER parcelable. The flow fragment is created only on first launch, and after
 * recreation it is taken back from saved state. Back and up presses are offered to it first.
 */
package com.drabelor.ui.scheduled;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccountTransfer;
import com.drabelor.ui.SecureBaseFragmentActivity;

public class ScheduledLinkedAccountTransferActivity extends SecureBaseFragmentActivity {

    public static final String EXTRA_TRANSFER = "transfer";

    private static final String FRAGMENT_TAG = "fragment";

    private ScheduledLinkedAccountTransferFlowController mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.safe_to_spend_fragment_container);
        setSupportActionBar(R.id.toolbar);

        // get the transfer that we are supposed to update
        Intent intent = getIntent();
        SFLinkedAccountTransfer transfer = intent.getParcelableExtra(EXTRA_TRANSFER);

        // Without a transfer there is nothing to edit, so the activity fails at once instead of
        // building an empty flow.
        if (transfer == null) {
            throw new IllegalArgumentException("Missing required Intent extras!");
        }

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy; the field is refilled in onRestoreInstanceState().
        if (savedInstanceState == null) {
            mFragment = ScheduledLinkedAccountTransferFlowController.newInstance(transfer);

            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.fragment_container, mFragment);
            tx.commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mFragment = (ScheduledLinkedAccountTransferFlowController) getSupportFragmentManager()
                .getFragment(savedInstanceState, FRAGMENT_TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        getSupportFragmentManager().putFragment(outState, FRAGMENT_TAG, mFragment);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance at back, and the activity's default handling runs
        // only when it returns false.
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void navigateUp() {
        // Up is offered to the fragment through popToFirst(), and the activity navigates up only
        // when that returns false.
        if (!mFragment.popToFirst()) {
            super.navigateUp();
        }
    }
}
