/*
 * Binds the flow controller's mSwapLayout field to the required view with id swap in the given
 * source and clears the field on unbind. These calls are driven by ButterKnife.bind and unbind in
 * the controller's view lifecycle.
 */
package com.drabelor.ui.external_accounts;

import android.view.View;

import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.widget.ContentSwapLayout;

public class LinkedAccountTransferFlowController$$ViewBinder<T extends LinkedAccountTransferFlowController> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swap, "field 'mSwapLayout'");
    target.mSwapLayout = finder.castView(view, R.id.swap, "field 'mSwapLayout'");
  }

  @Override public void unbind(T target) {
    target.mSwapLayout = null;
  }
}
