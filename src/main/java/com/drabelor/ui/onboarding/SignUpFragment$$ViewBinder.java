/*
 * Connects the views in SignUpFragment's layout to the fragment's fields, and connects their
 * listeners to its handler methods. bind looks up each view by id in the source. Each lookup is
 * required except the primary header, which may be absent and then leaves the field null. Text
 * watchers on the email, username and passphrase fields call onTextChanged after each edit, which
 * keeps the submit button's enabled state in step with form validity. Editor actions on the email
 * and passphrase fields pass only the action id to onPassphraseEntryDone, and button clicks go
 * through debouncing listeners. unbind clears the view fields, but the listeners stay attached to
 * the views.
 */
package com.drabelor.ui.onboarding;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class SignUpFragment$$ViewBinder<T extends SignUpFragment> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Optional lookup: if the layout has no primary_header, null is stored and the fragment checks
    // for it.
    view = finder.findOptionalView(source, com.drabelor.R.id.primary_header, null);
    target.mPrimaryHeaderText = finder.castView(view, com.drabelor.R.id.primary_header, "field 'mPrimaryHeaderText'");
    // The description string is used only in the finder's error message if a required view is
    // missing.
    view = finder.findRequiredView(source, com.drabelor.R.id.email, "field 'mEmailEditText', method 'onPassphraseEntryDone', and method 'onTextChanged'");
    target.mEmailEditText = finder.castView(view, com.drabelor.R.id.email, "field 'mEmailEditText'");
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(
        TextView p0,
        int p1,
        KeyEvent p2
      ) {
        // Only the action id is forwarded. The TextView and KeyEvent are dropped, and the
        // fragment's return value tells the widget whether the action was consumed.
        return target.onPassphraseEntryDone( p1);
      }
    });
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void afterTextChanged(Editable s) {
        // Of the three TextWatcher callbacks, only afterTextChanged reaches the fragment, so
        // validation runs once the edit is already applied.
        target.onTextChanged(s);
      }
    });
    view = finder.findRequiredView(source, com.drabelor.R.id.username, "field 'mUsernameEditText' and method 'onTextChanged'");
    target.mUsernameEditText = finder.castView(view, com.drabelor.R.id.username, "field 'mUsernameEditText'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void afterTextChanged(Editable s) {
        target.onTextChanged(s);
      }
    });
    view = finder.findRequiredView(source, com.drabelor.R.id.passphrase, "field 'mPassphraseEditText', method 'onPassphraseEntryDone', and method 'onTextChanged'");
    target.mPassphraseEditText = finder.castView(view, com.drabelor.R.id.passphrase, "field 'mPassphraseEditText'");
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(
        TextView p0,
        int p1,
        KeyEvent p2
      ) {
        return target.onPassphraseEntryDone( p1);
      }
    });
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void afterTextChanged(Editable s) {
        target.onTextChanged(s);
      }
    });
    view = finder.findRequiredView(source, com.drabelor.R.id.toggle_passphrase_mask_button, "field 'mTogglePassphraseMaskButton' and method 'onTogglePassphraseMask'");
    target.mTogglePassphraseMaskButton = finder.castView(view, com.drabelor.R.id.toggle_passphrase_mask_button, "field 'mTogglePassphraseMaskButton'");
    // The debouncing listener suppresses a second click that arrives in quick succession, so a
    // double tap does not run the toggle twice.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onTogglePassphraseMask();
        }
      });
    view = finder.findRequiredView(source, com.drabelor.R.id.submit_button, "field 'mSubmitButton' and method 'onSubmit'");
    target.mSubmitButton = finder.castView(view, com.drabelor.R.id.submit_button, "field 'mSubmitButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // Only one submit fires per debounced click, and the fragment then checks validity and
          // the listener before doing anything.
          target.onSubmit();
        }
      });
    view = finder.findRequiredView(source, com.drabelor.R.id.loading, "field 'mLoadingView'");
    target.mLoadingView = finder.castView(view, com.drabelor.R.id.loading, "field 'mLoadingView'");
    // The sign-in button is bound only to a click handler and has no field, so unbind has nothing
    // to clear for it.
    view = finder.findRequiredView(source, com.drabelor.R.id.sign_in_button, "method 'onGoToSignIn'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onGoToSignIn();
        }
      });
  }

  /**
   * Runs from the fragment's onDestroyView. Clearing these fields keeps the fragment from holding
   * views after they are destroyed.
   */
  @Override public void unbind(T target) {
    target.mPrimaryHeaderText = null;
    target.mEmailEditText = null;
    target.mUsernameEditText = null;
    target.mPassphraseEditText = null;
    target.mTogglePassphraseMaskButton = null;
    target.mSubmitButton = null;
    target.mLoadingView = null;
  }
}
