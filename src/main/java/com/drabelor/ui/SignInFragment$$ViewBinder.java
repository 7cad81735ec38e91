/*
 * Connects SignInFragment's fields and handlers to an inflated view tree through ButterKnife's
 * Finder. bind looks up each id, casts the view into its field and attaches listeners. Changes to
 * the username and passphrase text call onTextChanged, the passphrase editor action calls
 * onPassphraseEntryDone, and the three buttons call onSubmit, onPasswordReset and onGoToSignUp.
 * unbind only nulls the five view fields.
 */
package com.drabelor.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class SignInFragment$$ViewBinder<T extends SignInFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The optional lookup yields null when the layout has no secondary header, matching the
    // @Nullable field that the fragment null-checks.
    view = finder.findOptionalView(source, R.id.secondary_header, null);
    target.mSecondaryHeaderText = finder.castView(view, R.id.secondary_header, "field 'mSecondaryHeaderText'");
    // Required lookups fail, naming the described field and method, when the id is missing from
    // the layout.
    view = finder.findRequiredView(source, R.id.username, "field 'mUsernameEditText' and method 'onTextChanged'");
    target.mUsernameEditText = finder.castView(view, R.id.username, "field 'mUsernameEditText'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(
          CharSequence s, int start, int before, int count) {
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }
      @Override public void afterTextChanged(Editable s) {
        // Only the after-change callback forwards, matching the AFTER_TEXT_CHANGED binding; the
        // other two callbacks do nothing.
        target.onTextChanged(s);
      }
    });
    view = finder.findRequiredView(source, R.id.passphrase, "field 'mPassphraseEditText', method 'onPassphraseEntryDone', and method 'onTextChanged'");
    target.mPassphraseEditText = finder.castView(view, R.id.passphrase, "field 'mPassphraseEditText'");
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Only the action id is passed on. The returned boolean tells the TextView whether the
        // action was consumed.
        return target.onPassphraseEntryDone(p1);
      }
    });
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(
          CharSequence s, int start, int before, int count) {
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }
      @Override public void afterTextChanged(Editable s) {
        target.onTextChanged(s);
      }
    });
    view = finder.findRequiredView(source, R.id.submit_button, "field 'mSubmitButton' and method 'onSubmit'");
    target.mSubmitButton = finder.castView(view, R.id.submit_button, "field 'mSubmitButton'");
    // DebouncingOnClickListener ignores clicks that come in quick succession, so a double tap
    // yields one onSubmit.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0) {
        target.onSubmit();
      }
    });
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
    target.mLoadingView = finder.castView(view, R.id.loading, "field 'mLoadingView'");
    // This view only gets a click handler and no field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.reset_passphrase_button, "method 'onPasswordReset'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0) {
        target.onPasswordReset();
      }
    });
    view = finder.findRequiredView(source, R.id.sign_up_button, "method 'onGoToSignUp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0) {
        target.onGoToSignUp();
      }
    });
  }
  /**
   * Listeners stay on the views; the fragment reaches this through ButterKnife.unbind in
   * onDestroyView.
   */
  @Override public void unbind(T target) {
    target.mSecondaryHeaderText = null;
    target.mUsernameEditText = null;
    target.mPassphraseEditText = null;
    target.mSubmitButton = null;
    target.mLoadingView = null;
  }
}
