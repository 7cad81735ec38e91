/*
 * Binds the five views of SendInstantTransferStepFragment's layout to its package-visible fields.
 * bind looks up each id in source as a required view and casts four of them to the field types,
 * while unbind sets all five fields back to null so the fragment keeps no views after
 * ButterKnife.unbind.
 */
package com.drabelor.ui.instant;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.drabelor.R;

// Generated code from Butter Knife. Do not modify!
public class SendInstantTransferStepFragment$$ViewBinder<T extends com.drabelor.ui.instant.SendInstantTransferStepFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sender_face, "field 'mSenderFace'");
    target.mSenderFace = finder.castView(view, R.id.sender_face, "field 'mSenderFace'");
    view = finder.findRequiredView(source, R.id.receiver_face, "field 'mReceiverFace'");
    target.mReceiverFace = finder.castView(view, R.id.receiver_face, "field 'mReceiverFace'");
    view = finder.findRequiredView(source, R.id.sender_name, "field 'mSenderName'");
    target.mSenderName = finder.castView(view, R.id.sender_name, "field 'mSenderName'");
    view = finder.findRequiredView(source, R.id.receiver_name, "field 'mReceiverName'");
    target.mReceiverName = finder.castView(view, R.id.receiver_name, "field 'mReceiverName'");
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    // Stored without a cast because the field is declared as a plain View.
    target.mProgress = view;
  }

  @Override public void unbind(T target) {
    target.mSenderFace = null;
    target.mReceiverFace = null;
    target.mSenderName = null;
    target.mReceiverName = null;
    target.mProgress = null;
  }
}
