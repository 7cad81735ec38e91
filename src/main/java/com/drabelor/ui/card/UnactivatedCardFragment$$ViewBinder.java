/*
 * Wires the two buttons of the UnactivatedCardFragment layout: card_activate_now calls
 * activateCard and card_postpone calls postponeAlert. Both use debouncing listeners, which drop
 * rapid repeated clicks. findRequiredView fails if either view is missing, and unbind does
 * nothing.
 */
package com.drabelor.ui.card;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class UnactivatedCardFragment$$ViewBinder<T extends com.drabelor.ui.card.UnactivatedCardFragment>
    implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_activate_now, "method 'activateCard'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.activateCard();
      }
    });
    view = finder.findRequiredView(source, R.id.card_postpone, "method 'postponeAlert'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.postponeAlert();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
