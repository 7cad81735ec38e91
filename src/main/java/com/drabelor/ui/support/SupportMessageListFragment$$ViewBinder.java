/*
 * Connects the support message fragment to its layout views. bind looks up each required view by
 * id, casts it and stores it in the fragment's field. It also attaches a text watcher to the
 * message field and a click listener to the submit button, and both call back into the fragment.
 * unbind clears the four view fields so the fragment stops holding views.
 */
package com.drabelor.ui.support;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class SupportMessageListFragment$$ViewBinder<T extends SupportMessageListFragment>
    implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so every view here
    // must exist in the layout.
    view = (View) finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = (ListView) finder.castView(view, android.R.id.list, "field 'mListView'");
    view = (View) finder.findRequiredView(source, R.id.message,
        "field 'mMessageView' and method 'onTextEntered'");
    target.mMessageView = (EditText) finder.castView(view, R.id.message, "field 'mMessageView'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {

      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {

      }

      @Override
      public void afterTextChanged(Editable p0) {
        // Runs after every edit, including programmatic setText, so clearing the field after a
        // send also re-runs onTextEntered.
        target.onTextEntered();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.submit_button,
        "field 'mSubmitButton' and method 'submitMessage'");
    // The field is a plain View, so no cast step is needed.
    target.mSubmitButton = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap does not submit twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitMessage();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
    target.mLoadingView = (ProgressBar) finder.castView(view, R.id.loading, "field 'mLoadingView'");
  }

  @Override
  public void unbind(T target) {
    target.mListView = null;
    target.mMessageView = null;
    target.mSubmitButton = null;
    target.mLoadingView = null;
  }
}
