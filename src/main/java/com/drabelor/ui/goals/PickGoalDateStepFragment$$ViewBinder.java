/*
 * Binds the date step's submit button to its field and routes clicks on it to
 * onSubmitButtonClicked. unbind clears only the field; the click listener stays on the view.
 */
package com.drabelor.ui.goals;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class PickGoalDateStepFragment$$ViewBinder<T extends PickGoalDateStepFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.submit_button, "field 'mSubmitButton' and method 'onSubmitButtonClicked'");
    target.mSubmitButton = finder.castView(view, R.id.submit_button, "field 'mSubmitButton'");
    // The debouncing listener drops rapid repeat taps, so a double tap does not post the
    // step-completion events twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSubmitButtonClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mSubmitButton = null;
  }
}
