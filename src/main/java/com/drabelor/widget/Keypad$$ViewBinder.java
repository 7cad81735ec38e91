/*
 * Connects a Keypad to the child views inflated inside it. bind looks up each required child by
 * id, stores four single views in the keypad's fields, and attaches click and long-click listeners
 * that forward to the keypad's handler methods. It must run after the keypad's layout has been
 * inflated, because Butter Knife throws when a required id cannot be found. The ten digit buttons
 * are looked up twice: once to attach the shared numeric click handler, and again to collect them
 * into the mNumericKeys array. unbind clears the fields afterwards.
 */
package com.drabelor.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

// Generated code from Butter Knife. Do not modify!
public class Keypad$$ViewBinder<T extends Keypad> implements ButterKnife.ViewBinder<T> {
  /**
   * finder and target are final because the anonymous listeners capture them and call into target
   * long after bind has returned.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is used only in the error raised when the id is missing. It names
    // every binding that depends on this view.
    view = finder.findRequiredView(source, R.id.keypad_button_special, "field 'mSpecialKey', method 'onSpecialButtonClick', and method 'onSpecialButtonLongClick'");
    // castView casts the found view to the field's declared type, a ViewAnimator for mSpecialKey.
    target.mSpecialKey = finder.castView(view, R.id.keypad_button_special, "field 'mSpecialKey'");
    // The debouncing listener drops a click that arrives in quick succession after another, so a
    // rapid double tap does not reach the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSpecialButtonClick(p0);
      }
    });
    // The handler's boolean is returned unchanged. If it returns false, Android treats the long
    // press as unconsumed and still delivers the ordinary click when the finger lifts.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View p0) {
        return target.onSpecialButtonLongClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_delete, "field 'mDeleteKey', method 'onDeleteButtonClick', and method 'onDeleteButtonLongClick'");
    target.mDeleteKey = finder.castView(view, R.id.keypad_button_delete, "field 'mDeleteKey'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDeleteButtonClick(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View p0) {
        return target.onDeleteButtonLongClick(p0);
      }
    });
    // The call and double-zero views get fields only and no listeners. Keypad just recolours them.
    view = finder.findRequiredView(source, R.id.keypad_button_call, "field 'mCallKey'");
    target.mCallKey = finder.castView(view, R.id.keypad_button_call, "field 'mCallKey'");
    view = finder.findRequiredView(source, R.id.keypad_button_double_zero, "field 'mDoubleZeroKey'");
    target.mDoubleZeroKey = finder.castView(view, R.id.keypad_button_double_zero, "field 'mDoubleZeroKey'");
    // castParam casts the clicked View to KeypadButton, the handler's parameter type. The method
    // names and indices only describe the failing cast in its error message.
    view = finder.findRequiredView(source, R.id.keypad_button_1, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_2, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_3, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_4, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_5, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_6, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_7, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_8, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_9, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.keypad_button_0, "method 'onNumericButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNumericButtonClick(finder.<KeypadButton>castParam(p0, "doClick", 0, "onNumericButtonClick", 0));
      }
    });
    // The ids are listed in the order 1 through 9 and then 0, so index 9 holds the 0 key.
    // Keypad.setShowLabels depends on this order when it skips the last element.
    target.mNumericKeys = ButterKnife.Finder.arrayOf(finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_1, "field 'mNumericKeys'"), finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_2, "field 'mNumericKeys'"), finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_3, "field 'mNumericKeys'"), finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_4, "field 'mNumericKeys'"), finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_5, "field 'mNumericKeys'"), finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_6, "field 'mNumericKeys'"), finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_7, "field 'mNumericKeys'"), finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_8, "field 'mNumericKeys'"), finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_9, "field 'mNumericKeys'"), finder.<KeypadButton>findRequiredView(source, R.id.keypad_button_0, "field 'mNumericKeys'"));
  }

  /**
   * Only the fields are cleared. The listeners attached in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.mSpecialKey = null;
    target.mDeleteKey = null;
    target.mCallKey = null;
    target.mDoubleZeroKey = null;
    target.mNumericKeys = null;
  }
}
