/*
 * Finds the required view with id swap in the source, casts it into the target's mSwapLayout
 * field, and clears that field again on unbind.
 */
package com.drabelor.ui.scheduled;

import android.view.View;

import com.drabelor.R;

public class ScheduledLinkedAccountTransferFlowController$$ViewBinder<T extends com.drabelor.ui.scheduled.ScheduledLinkedAccountTransferFlowController> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the layout has no such view.
    view = finder.findRequiredView(source, R.id.swap, "field 'mSwapLayout'");
    target.mSwapLayout = finder.castView(view, R.id.swap, "field 'mSwapLayout'");
  }

  @Override public void unbind(T target) {
    target.mSwapLayout = null;
  }
}
