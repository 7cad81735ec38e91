/*
 * Wires the review step's views. The name, amount, date text, date row and footer views are bound
 * as required views. The name, amount, date row and submit button get click listeners that call
 * the matching fragment methods. The submit button is looked up but not stored in a field. unbind
 * clears the five view fields and leaves the listeners attached to the views themselves.
 */
package com.drabelor.ui.goals;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class GoalReviewStepFragment$$ViewBinder<T extends com.drabelor.ui.goals.GoalReviewStepFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mNameView' and method 'onNameClicked'");
    target.mNameView = finder.<TextView>castView(view, R.id.name, "field 'mNameView'");
    // DebouncingOnClickListener drops rapid repeat taps, so a double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View view) {
        target.onNameClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.amount, "field 'mAmountView' and method 'onAmountClicked'");
    target.mAmountView = finder.<TextView>castView(view, R.id.amount, "field 'mAmountView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View view) {
        target.onAmountClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.date, "field 'mDateView'");
    target.mDateView = finder.<TextView>castView(view, R.id.date, "field 'mDateView'");
    view = finder.findRequiredView(source, R.id.date_row, "field 'mDateRowView' and method 'onDateClicked'");
    target.mDateRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View view) {
        target.onDateClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.footer, "field 'mFooterView'");
    target.mFooterView = finder.<TextView>castView(view, R.id.footer, "field 'mFooterView'");
    // A view missing from the layout makes findRequiredView throw, with the named field or method
    // in the message.
    view = finder.findRequiredView(source, R.id.submit_button, "method 'onSubmit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View view) {
        target.onSubmit();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mNameView = null;
    target.mAmountView = null;
    target.mDateView = null;
    target.mDateRowView = null;
    target.mFooterView = null;
  }
}
