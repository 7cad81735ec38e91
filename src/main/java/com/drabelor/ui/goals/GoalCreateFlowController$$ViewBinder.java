/*
 * Binds the view with id swap into the controller's mSwapLayout and clears that field on unbind.
 */
package com.drabelor.ui.goals;

import android.view.View;

import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.widget.ContentSwapLayout;

// Generated code from Butter Knife. Do not modify!
public class GoalCreateFlowController$$ViewBinder<T extends GoalCreateFlowController> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Throws if the layout lacks this view, using the text for the error message.
    view = finder.findRequiredView(source, R.id.swap, "field 'mSwapLayout'");
    target.mSwapLayout = finder.castView(view, R.id.swap, "field 'mSwapLayout'");
  }

  @Override public void unbind(T target) {
    target.mSwapLayout = null;
  }
}
