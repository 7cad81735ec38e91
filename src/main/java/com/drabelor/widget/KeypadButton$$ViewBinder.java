/*
 * Binds KeypadButton's key and label text views from its inflated layout and fails if either id is
 * missing. No listeners are attached here, and unbind clears both fields.
 */
package com.drabelor.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.drabelor.R;

// Generated code from Butter Knife. Do not modify!
public class KeypadButton$$ViewBinder<T extends KeypadButton> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.keypad_button_key, "field 'mKeyView'");
    target.mKeyView = finder.castView(view, R.id.keypad_button_key, "field 'mKeyView'");
    view = finder.findRequiredView(source, R.id.keypad_button_label, "field 'mLabelView'");
    target.mLabelView = finder.castView(view, R.id.keypad_button_label, "field 'mLabelView'");
  }

  /**
   * The views themselves are left untouched.
   */
  @Override public void unbind(T target) {
    target.mKeyView = null;
    target.mLabelView = null;
  }
}
