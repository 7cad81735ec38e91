/*
 * Hosts the transfer flow fragment in a container layout and forwards back and up navigation to
 * it. On first creation it adds a new LinkedAccountTransferFlowController. After recreation the
 * fragment manager restores that fragment, and the reference is saved and recovered through the
 * instance state under FRAGMENT_TAG.
 */
package com.drabelor.ui.external_accounts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;

/**
 * An activity for creating transfers to or from a user's linked (external) account.
 */
public class LinkedAccountTransferActivity extends SecureBaseFragmentActivity {
  private LinkedAccountTransferFlowController mFragment;

  private static final String FRAGMENT_TAG = "fragment";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.safe_to_spend_fragment_container);
    setSupportActionBar(R.id.toolbar);
    // Skipped on recreation so a second flow fragment is not added over the restored one; in that
    // case mFragment is set in onRestoreInstanceState.
    if (savedInstanceState == null) {
      mFragment = new LinkedAccountTransferFlowController();

      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.replace(R.id.fragment_container, mFragment);
      ft.commit();
    }
  }

  @Override
  protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    mFragment = (LinkedAccountTransferFlowController)
        getSupportFragmentManager().getFragment(savedInstanceState, FRAGMENT_TAG);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    getSupportFragmentManager().putFragment(outState, FRAGMENT_TAG, mFragment);
  }

  @Override
  public void onBackPressed() {
    // The flow handles back first, and the activity's default back runs only when the flow returns
    // false.
    if (!mFragment.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  public void navigateUp() {
    // Up returns to the first flow step when popToFirst succeeds; otherwise the base navigateUp
    // runs.
    if (!mFragment.popToFirst()) {
      super.navigateUp();
    }
  }
}
