/*
 * Connects an InstantContactDetailFragment to its inflated layout. bind looks up each required
 * view by id in the source, casts it into the fragment's matching field, and attaches debouncing
 * click listeners that call the fragment's shortcut and save handlers. unbind clears the four view
 * fields so the fragment keeps no references to a destroyed view hierarchy. The listeners
 * themselves stay on the views.
 */
package com.drabelor.ui.instant;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

// Generated code from Butter Knife. Do not modify!
public class InstantContactDetailFragment$$ViewBinder<T extends com.drabelor.ui.instant.InstantContactDetailFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing from the layout, and the quoted text names
    // the field it was meant for.
    view = finder.findRequiredView(source, R.id.contact_face_header, "field 'mFaceHeader'");
    target.mFaceHeader = finder.castView(view, R.id.contact_face_header, "field 'mFaceHeader'");
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.add_shortcut_animator, "field 'mAddShortcutAnimator'");
    target.mAddShortcutAnimator = finder.castView(view, R.id.add_shortcut_animator, "field 'mAddShortcutAnimator'");
    view = finder.findRequiredView(source, R.id.add_shortcut_button, "field 'mAddShortcutButton' and method 'onAddShortcutButtonClicked'");
    target.mAddShortcutButton = finder.castView(view, R.id.add_shortcut_button, "field 'mAddShortcutButton'");
    // DebouncingOnClickListener ignores clicks that arrive in rapid succession, so a double tap
    // starts only one shortcut load.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAddShortcutButtonClicked();
        }
      });
    // The save button gets only a listener and no field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.save_button, "method 'onSaveButtonClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSaveButtonClick();
        }
      });
  }

  @Override public void unbind(T target) {
    target.mFaceHeader = null;
    target.mName = null;
    target.mAddShortcutAnimator = null;
    target.mAddShortcutButton = null;
  }
}
