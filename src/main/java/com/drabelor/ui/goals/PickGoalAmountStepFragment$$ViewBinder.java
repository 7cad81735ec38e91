/*
 * Connects the amount step's two header TextViews to the fragment's fields and releases them
 * again. bind finds each required view by id in the source and casts it into its field. unbind
 * sets both fields back to null.
 */
package com.drabelor.ui.goals;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.drabelor.R;

public class PickGoalAmountStepFragment$$ViewBinder<T extends PickGoalAmountStepFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error raised when the id is missing or the
    // view has the wrong type.
    view = finder.findRequiredView(source, R.id.primary_header, "field 'mHeader'");
    target.mHeader = finder.castView(view, R.id.primary_header, "field 'mHeader'");
    view = finder.findRequiredView(source, R.id.secondary_header, "field 'mSubheader'");
    target.mSubheader = finder.castView(view, R.id.secondary_header, "field 'mSubheader'");
  }

  @Override public void unbind(T target) {
    target.mHeader = null;
    target.mSubheader = null;
  }
}
