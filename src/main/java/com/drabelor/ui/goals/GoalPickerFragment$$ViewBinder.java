/*
 * Looks up the required list view with id android.R.id.list and casts it into mListView, failing
 * if it is absent or of another type; unbind clears the field.
 */
package com.drabelor.ui.goals;

import android.view.View;

import butterknife.ButterKnife;

import com.drabelor.widget.RecyclerListView;

public class GoalPickerFragment$$ViewBinder<T extends com.drabelor.ui.goals.GoalPickerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = finder.<RecyclerListView>castView(view, android.R.id.list, "field 'mListView'");
  }

  @Override public void unbind(T target) {
    target.mListView = null;
  }
}
