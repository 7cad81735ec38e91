/*
 * Hosts the goal creation flow controller and keeps a reference to it across recreation. On a
 * first launch, the controller is added and receives any intent data URI. On recreation, the
 * fragment manager restores the controller, and onRestoreInstanceState looks it up again under
 * FRAGMENT_TAG. Back presses go to the controller first.
 */
package com.drabelor.ui.goals;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;

public class GoalCreateActivity extends SecureBaseFragmentActivity {
    private static final String FRAGMENT_TAG = "fragment";

    private GoalCreateFlowController mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.safe_to_spend_fragment_container);
        setSupportActionBar(R.id.toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_close);

        // On recreation the fragment manager restores the old controller, so adding one here would
        // duplicate it.
        if (savedInstanceState == null) {
            mFragment = GoalCreateFlowController.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, mFragment);
            transaction.commit();
        }

        // Populate the data if a URL is specified.
        Uri data = getIntent().getData();
        // mFragment is still null on recreation, because onRestoreInstanceState runs after
        // onCreate, so the URI is only passed on a first launch.
        if (data != null && mFragment != null) mFragment.setDataUri(data);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mFragment = (GoalCreateFlowController) getSupportFragmentManager().getFragment(
                savedInstanceState, FRAGMENT_TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the fragment reference so onRestoreInstanceState can fetch this same instance.
        getSupportFragmentManager().putFragment(outState, FRAGMENT_TAG, mFragment);
    }

    @Override
    public void onBackPressed() {
        // The controller returns true when it consumed the back press, for example to step back
        // within the flow.
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
