/*
 * Wires the goal detail layout into a GoalDetailFragment. bind looks up each view by id in source,
 * stores it in the matching fragment field, and attaches debounced click listeners that forward to
 * the fragment's click handlers. unbind clears those fields again. The fragment calls bind when
 * its view is created and unbind when that view is destroyed, so its view fields hold views only
 * between those two calls. A missing id or a view of the wrong type makes bind fail, and the
 * failure message carries the quoted description naming the field and method involved.
 */
package com.drabelor.ui.goals;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

/**
 * The type parameter T lets this binder serve GoalDetailFragment or a subclass of it. It only
 * touches package-visible fields and methods of the fragment, which is why it sits in the same
 * package.
 */
public class GoalDetailFragment$$ViewBinder<T extends com.drabelor.ui.goals.GoalDetailFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each step reuses the one local view. findRequiredView throws if the id is absent from source,
   * and castView throws if the view is not the field's declared type, with the description string
   * in the message. Lookups run in a fixed order, so the first missing view stops binding and
   * every later field stays unset.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mNameView' and method 'onFragmentItemClicked'");
    target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
    // DebouncingOnClickListener drops further clicks until the current one has been handled, so a
    // quick double tap posts one event rather than two. Six ids share onFragmentItemClicked, which
    // receives the clicked view so the fragment can tell the taps apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onFragmentItemClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.memo, "field 'mMemoView' and method 'onFragmentItemClicked'");
    target.mMemoView = finder.castView(view, R.id.memo, "field 'mMemoView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onFragmentItemClicked(v);
      }
    });
    // This field is declared as plain View, as are complete_view, spent_view and date. Such fields
    // are assigned without castView because no narrowing is needed.
    view = finder.findRequiredView(source, R.id.incomplete_view, "field 'mIncompleteView'");
    target.mIncompleteView = view;
    // complete_view gets a listener while incomplete_view gets none, so only the completed-goal
    // panel reacts to taps.
    view = finder.findRequiredView(source, R.id.complete_view, "field 'mCompleteView' and method 'onFragmentItemClicked'");
    target.mCompleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onFragmentItemClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.spent_view, "field 'mSpentView'");
    target.mSpentView = view;
    view = finder.findRequiredView(source, R.id.goal_progress, "field 'mGoalProgressView'");
    target.mGoalProgressView = finder.castView(view, R.id.goal_progress, "field 'mGoalProgressView'");
    view = finder.findRequiredView(source, R.id.contributed_amount_group, "field 'mContributedAmountGroup'");
    target.mContributedAmountGroup = finder.castView(view, R.id.contributed_amount_group, "field 'mContributedAmountGroup'");
    view = finder.findRequiredView(source, R.id.contributed_amount, "field 'mContributedAmountView'");
    target.mContributedAmountView = finder.castView(view, R.id.contributed_amount, "field 'mContributedAmountView'");
    view = finder.findRequiredView(source, R.id.contributed_label, "field 'mContributedLabel'");
    target.mContributedLabel = finder.castView(view, R.id.contributed_label, "field 'mContributedLabel'");
    view = finder.findRequiredView(source, R.id.daily_contribution_amount_group, "field 'mDailyContributionAmountGroup'");
    target.mDailyContributionAmountGroup = finder.castView(view, R.id.daily_contribution_amount_group, "field 'mDailyContributionAmountGroup'");
    view = finder.findRequiredView(source, R.id.daily_contribution_amount, "field 'mDailyContributionAmountView'");
    target.mDailyContributionAmountView = finder.castView(view, R.id.daily_contribution_amount, "field 'mDailyContributionAmountView'");
    view = finder.findRequiredView(source, R.id.target_amount_group, "field 'mTargetAmountGroup'");
    target.mTargetAmountGroup = finder.castView(view, R.id.target_amount_group, "field 'mTargetAmountGroup'");
    view = finder.findRequiredView(source, R.id.target_amount, "field 'mTargetAmountView'");
    target.mTargetAmountView = finder.castView(view, R.id.target_amount, "field 'mTargetAmountView'");
    view = finder.findRequiredView(source, R.id.transfer_button, "field 'mTransferButton' and method 'onFragmentItemClicked'");
    target.mTransferButton = finder.castView(view, R.id.transfer_button, "field 'mTransferButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onFragmentItemClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.toggle_animator, "field 'mToggleAnimator'");
    target.mToggleAnimator = finder.castView(view, R.id.toggle_animator, "field 'mToggleAnimator'");
    // The pause and resume handlers take no arguments and are not passed the view, since each of
    // them serves a single button.
    view = finder.findRequiredView(source, R.id.pause_button, "field 'mPauseButton' and method 'onPauseButtonClicked'");
    target.mPauseButton = finder.castView(view, R.id.pause_button, "field 'mPauseButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onPauseButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.resume_button, "field 'mResumeButton' and method 'onResumeButtonClicked'");
    target.mResumeButton = finder.castView(view, R.id.resume_button, "field 'mResumeButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onResumeButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.change_target_button, "field 'mChangeTargetButton' and method 'onFragmentItemClicked'");
    target.mChangeTargetButton = finder.castView(view, R.id.change_target_button, "field 'mChangeTargetButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onFragmentItemClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.behind_amount, "field 'mBehindAmountView'");
    target.mBehindAmountView = finder.castView(view, R.id.behind_amount, "field 'mBehindAmountView'");
    // The date id fills mCompletesOnView, so the fragment's click event for this view carries
    // R.id.date.
    view = finder.findRequiredView(source, R.id.date, "field 'mCompletesOnView' and method 'onFragmentItemClicked'");
    target.mCompletesOnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onFragmentItemClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.end_date, "field 'mEndDateView'");
    target.mEndDateView = finder.castView(view, R.id.end_date, "field 'mEndDateView'");
    view = finder.findRequiredView(source, R.id.complete_token, "field 'mCompleteGoalToken'");
    target.mCompleteGoalToken = finder.castView(view, R.id.complete_token, "field 'mCompleteGoalToken'");
    view = finder.findRequiredView(source, R.id.spent_amount, "field 'mSpentAmountView'");
    target.mSpentAmountView = finder.castView(view, R.id.spent_amount, "field 'mSpentAmountView'");
    view = finder.findRequiredView(source, R.id.spent_transaction_list, "field 'mSpentListView'");
    target.mSpentListView = finder.castView(view, R.id.spent_transaction_list, "field 'mSpentListView'");
  }

  /**
   * Nulls the same set of fields that bind filled. The click listeners set in bind stay attached
   * to the views themselves; only the fragment's references to the views are dropped.
   */
  @Override public void unbind(T target) {
    target.mNameView = null;
    target.mMemoView = null;
    target.mIncompleteView = null;
    target.mCompleteView = null;
    target.mSpentView = null;
    target.mGoalProgressView = null;
    target.mContributedAmountGroup = null;
    target.mContributedAmountView = null;
    target.mContributedLabel = null;
    target.mDailyContributionAmountGroup = null;
    target.mDailyContributionAmountView = null;
    target.mTargetAmountGroup = null;
    target.mTargetAmountView = null;
    target.mTransferButton = null;
    target.mToggleAnimator = null;
    target.mPauseButton = null;
    target.mResumeButton = null;
    target.mChangeTargetButton = null;
    target.mBehindAmountView = null;
    target.mCompletesOnView = null;
    target.mEndDateView = null;
    target.mCompleteGoalToken = null;
    target.mSpentAmountView = null;
    target.mSpentListView = null;
  }
}
