/*
 * Connects a SupportConversationCreationActivity to its inflated layout: bind looks up each view
 * by id in source, casts it to the field's type and stores it on the target, then hooks input
 * events to the activity's handlers. Text changes in the subject and message fields both end in
 * onTextEntered, and clicks on the attachment button end in onAttachmentButtonClick. bind must run
 * after the layout is set, because every lookup is required. unbind clears the view fields
 * afterwards.
 */
package com.drabelor.ui.support;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class SupportConversationCreationActivity$$ViewBinder<T extends SupportConversationCreationActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when no view with this id exists in source, and the quoted string
    // names the field and handler in that error.
    view = finder.findRequiredView(source, R.id.coordinator_layout, "field 'mCoordinatorLayout'");
    target.mCoordinatorLayout = finder.castView(view, R.id.coordinator_layout, "field 'mCoordinatorLayout'");
    view = finder.findRequiredView(source, R.id.header_group, "field 'mHeaderView'");
    target.mHeaderView = finder.castView(view, R.id.header_group, "field 'mHeaderView'");
    view = finder.findRequiredView(source, R.id.subject, "field 'mSubjectView' and method 'onTextEntered'");
    target.mSubjectView = finder.castView(view, R.id.subject, "field 'mSubjectView'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        target.onTextEntered();
      }
    });
    view = finder.findRequiredView(source, R.id.message, "field 'mMessageView' and method 'onTextEntered'");
    target.mMessageView = finder.castView(view, R.id.message, "field 'mMessageView'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        target.onTextEntered();
      }
    });
    view = finder.findRequiredView(source, R.id.help_group, "field 'mHelpViewGroup'");
    target.mHelpViewGroup = finder.castView(view, R.id.help_group, "field 'mHelpViewGroup'");
    view = finder.findRequiredView(source, R.id.help_view_pager, "field 'mHelpViewPager'");
    target.mHelpViewPager = finder.castView(view, R.id.help_view_pager, "field 'mHelpViewPager'");
    view = finder.findRequiredView(source, R.id.help_view_pager_indicator, "field 'mHelpViewPagerIndicator'");
    target.mHelpViewPagerIndicator = finder.castView(view, R.id.help_view_pager_indicator, "field 'mHelpViewPagerIndicator'");
    view = finder.findRequiredView(source, R.id.attachment_button, "field 'mAttachmentButton' and method 'onAttachmentButtonClick'");
    target.mAttachmentButton = finder.castView(view, R.id.attachment_button, "field 'mAttachmentButton'");
    // DebouncingOnClickListener drops a second click that arrives before the first has been
    // handled, so a quick double tap calls onAttachmentButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onAttachmentButtonClick();
      }
    });
  }

  /**
   * Nulls each bound view field so the target stops holding the views; the text and click
   * listeners set in bind stay attached to the views themselves.
   */
  @Override public void unbind(T target) {
    target.mCoordinatorLayout = null;
    target.mHeaderView = null;
    target.mSubjectView = null;
    target.mMessageView = null;
    target.mHelpViewGroup = null;
    target.mHelpViewPager = null;
    target.mHelpViewPagerIndicator = null;
    target.mAttachmentButton = null;
  }
}
