/*
 * Wires the safe-to-spend fragment's views after its layout is inflated. bind looks up the band
 * and amount views in the source, stores them in the target's fields, and routes clicks on the
 * band to onClickSafeToSpend. unbind clears both fields so the fragment no longer holds the views.
 */
package com.drabelor.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class SafeToSpendFragment$$ViewBinder<T extends com.drabelor.ui.SafeToSpendFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with this description if the id is absent from the layout, so a
    // renamed id is caught at bind time.
    view = finder.findRequiredView(source, R.id.safe_to_spend_band, "field 'mSafeToSpend' and method 'onClickSafeToSpend'");
    target.mSafeToSpend = finder.castView(view, R.id.safe_to_spend_band, "field 'mSafeToSpend'");
    // The debouncing listener drops clicks that arrive in quick succession, so a fast double tap
    // is handled once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickSafeToSpend();
      }
    });
    view = finder.findRequiredView(source, R.id.safe_to_spend_amount, "field 'mSafeToSpendAmount'");
    target.mSafeToSpendAmount = finder.castView(view, R.id.safe_to_spend_amount, "field 'mSafeToSpendAmount'");
  }

  @Override public void unbind(T target) {
    target.mSafeToSpend = null;
    target.mSafeToSpendAmount = null;
  }
}
