/*
 * Generated ButterKnife binder that assigns the required primary_header TextView to mHeader on
 * bind and clears it on unbind.
 */
package com.drabelor.ui.external_accounts;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.drabelor.R;

public class PickTransferAmountStepFragment$$ViewBinder<T extends com.drabelor.ui.external_accounts.PickTransferAmountStepFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.primary_header, "field 'mHeader'");
    target.mHeader = (TextView) finder.castView(view, R.id.primary_header, "field 'mHeader'");
  }

  /**
   * Called from onDestroyView through ButterKnife.unbind, so mHeader is null whenever there is no
   * view.
   */
  @Override public void unbind(T target) {
    target.mHeader = null;
  }
}
