/*
 * Shows one savings goal and keeps it current from the event bus, which the fragment listens to
 * only while resumed. Each ModifiedGoalAvailableEvent rewrites the name, memo, progress, amounts,
 * pause state, end date and spent section from the goal and a GoalCalculator. Spent transactions
 * are fetched lazily by starting GoalsManagerIntentService, and its
 * AssociatedTransactionsCompleted event fills the list; tapping a row opens that transaction's
 * detail. User actions are not carried out here but posted back onto the bus as
 * FragmentItemClicked or GoalContributionToggleEvent. A one-second ValueAnimator, built in
 * onActivityCreated and cancelled in onPause, drives the progress bar's fill phase at most once
 * per fragment instance.
 */
package com.drabelor.ui.goals;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.data.SFTransaction;
import com.drabelor.event.BusProvider;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.event.GoalsEvents;
import com.drabelor.format.ShortHumanDateFormatter;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.ui.transaction.TransactionDetailActivity;
import com.drabelor.util.GoalCalculator;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ThemeUtils;
import com.drabelor.widget.GoalProgressDetailBar;
import com.drabelor.widget.GoalToken;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.List;

public class GoalDetailFragment extends Fragment {
    @Bind(R.id.name)
    TextView mNameView;
    @Bind(R.id.memo)
    TextView mMemoView;
    @Bind(R.id.incomplete_view)
    View mIncompleteView;
    @Bind(R.id.complete_view)
    View mCompleteView;
    @Bind(R.id.spent_view)
    View mSpentView;
    @Bind(R.id.goal_progress)
    GoalProgressDetailBar mGoalProgressView;
    @Bind(R.id.contributed_amount_group)
    ViewGroup mContributedAmountGroup;
    @Bind(R.id.contributed_amount)
    TextView mContributedAmountView;
    @Bind(R.id.contributed_label)
    TextView mContributedLabel;
    @Bind(R.id.daily_contribution_amount_group)
    ViewGroup mDailyContributionAmountGroup;
    @Bind(R.id.daily_contribution_amount)
    TextView mDailyContributionAmountView;
    @Bind(R.id.target_amount_group)
    ViewGroup mTargetAmountGroup;
    @Bind(R.id.target_amount)
    TextView mTargetAmountView;
    @Bind(R.id.transfer_button)
    Button mTransferButton;
    @Bind(R.id.toggle_animator)
    ViewAnimator mToggleAnimator;
    @Bind(R.id.pause_button)
    Button mPauseButton;
    @Bind(R.id.resume_button)
    Button mResumeButton;
    @Bind(R.id.change_target_button)
    Button mChangeTargetButton;
    @Bind(R.id.behind_amount)
    TextView mBehindAmountView;
    @Bind(R.id.date)
    View mCompletesOnView;
    @Bind(R.id.end_date)
    TextView mEndDateView;
    @Bind(R.id.complete_token)
    GoalToken mCompleteGoalToken;
    @Bind(R.id.spent_amount)
    TextView mSpentAmountView;
    @Bind(R.id.spent_transaction_list)
    ViewGroup mSpentListView;
    /**
     * Created in onActivityCreated and cancelled in onPause, which relies on the lifecycle running
     * onActivityCreated first.
     */
    private ValueAnimator mGoalAnimator;
    /**
     * mIsAnimating and mHasAnimated gate animateGoal so the fill starts at most once per instance.
     * Outside animateGoal, only the end listener changes them, and it never resets mHasAnimated.
     */
    private boolean mIsAnimating = false;
    private boolean mHasAnimated = false;
    /**
     * Set by each goal event and read by onPrepareOptionsMenu to choose between the archive and
     * delete titles.
     */
    private boolean mIsSpentFrom = false;
    private boolean mIsPaymentGoal = false;
    private SFGoal mGoal;
    /**
     * Cached transactions for the spent list. While this is null, onGoalAvailable starts a fetch
     * instead of drawing rows.
     */
    private List<SFTransaction> mTransactions;
    /**
     * Static, so all instances share one formatter.
     */
    private static final ShortHumanDateFormatter DATE_FORMAT = new ShortHumanDateFormatter();

    public static GoalDetailFragment newInstance() {
        return new GoalDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.goal_detail_fragment, container, false);
        // Binding has to happen before onResume registers on the bus, because the event handlers
        // write to these views.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields. onPause has already unregistered from the bus by this
        // point, so no handler touches the views afterwards.
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "GoalDetail");
        setHasOptionsMenu(true);

        // Runs from 0 to 1 over 1000 ms with ease-in-ease-out, and each frame passes the value to
        // the progress bar as its phase. For example, halfway through the duration the eased value
        // is 0.5.
        mGoalAnimator = ValueAnimator.ofFloat(0f, 1f);
        mGoalAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mGoalAnimator.setDuration(1000);
        mGoalAnimator.addListener(new AnimatorListenerAdapter() {
            // Also runs after cancel(), because Animator.cancel ends with onAnimationEnd. A fill
            // cut short by onPause therefore still sets mHasAnimated and does not replay.
            public void onAnimationEnd(Animator animation) {
                mIsAnimating = false;
                mHasAnimated = true;
            }
        });
        mGoalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mGoalProgressView.setPhase((float) animation.getAnimatedValue());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The @Subscribe handlers below run only while registered, that is between onResume and
        // onPause.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
        // Clean up
        mGoalAnimator.cancel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.goal_detail, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A goal with spending is archived rather than deleted. The menu item id is the same
        // either way; only its title changes.
        if (mIsSpentFrom) {
            menu.findItem(R.id.archive_goal).setTitle(R.string.menu_title_archive_goal);
        }
        else {
            menu.findItem(R.id.archive_goal).setTitle(R.string.menu_title_delete_goal);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The archive or delete action is not performed here. The menu id is posted like a view
        // click so one listener handles both.
        if (item.getItemId() == R.id.archive_goal) {
            BusProvider.post(new FragmentItemClicked(R.id.archive_goal));
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Subscribe
    public void onGoalAvailable(GoalsEvents.ModifiedGoalAvailableEvent event) {
        // Replaces the goal on every event and rewrites each view, so state from an earlier goal,
        // such as payment mode or the complete panel, does not linger.
        mGoal = event.getGoal();
        GoalCalculator gc = new GoalCalculator(mGoal);
        mNameView.setText(mGoal.getName());
        if (TextUtils.isEmpty(mGoal.getMemo())) {
            mMemoView.setText(R.string.goals_add_memo);
        }
        else {
            mMemoView.setText(mGoal.getMemo());
        }
        // Payment goals disable name editing, hide the end date and relabel the change button. The
        // else branch restores all three, because the same views may have shown a payment goal
        // before.
        if (mGoal.isPaymentGoal()) {
            mIsPaymentGoal = true;
            mNameView.setEnabled(false);
            mChangeTargetButton.setText(R.string.goals_payment_button);
            mEndDateView.setVisibility(View.GONE);
        }
        else {
            mIsPaymentGoal = false;
            mNameView.setEnabled(true);
            mChangeTargetButton.setText(R.string.goals_change_button);
            mEndDateView.setVisibility(View.VISIBLE);
        }
        // A complete goal shows only the token, holding the contributed amount. Color.parseColor
        // throws IllegalArgumentException if the goal's color string is not a recognised color.
        if (gc.isComplete()) {
            mIncompleteView.setVisibility(View.GONE);
            mCompleteView.setVisibility(View.VISIBLE);
            mCompleteGoalToken.setGoalColor(Color.parseColor(mGoal.getColor()));
            mCompleteGoalToken.setAmount(mGoal.getContributedAmount());
        }
        else {
            mIncompleteView.setVisibility(View.VISIBLE);
            mCompleteView.setVisibility(View.GONE);
            // After the first run, animateGoal does nothing, so later events only redraw the bar
            // through displayGoal without replaying the fill.
            animateGoal();
            mGoalProgressView.displayGoal(mGoal);
            mGoalProgressView.setContentDescription(getString(R.string.goal_detail_summary_progress,
                    gc.getFilledPercent(),
                    mGoal.getContributedAmount().getContentDescription()));
            final SFAmount contributedAmount = mGoal.getContributedAmount();
            mContributedAmountView.setText(contributedAmount.format(true));
            mContributedLabel.setTextColor(Color.parseColor(mGoal.getColor()));
            mContributedAmountGroup.setContentDescription(getString(R.string.goals_amount_saved,
                    contributedAmount.format(true)));

            final SFAmount dailyContributionAmount = gc.getDailyContributionAmount();
            mDailyContributionAmountView.setText(SFGoal.formatDailyContribution(dailyContributionAmount));
            mDailyContributionAmountGroup.setContentDescription(getString(R.string.goals_amount_per_day,
                    SFGoal.formatDailyContribution(dailyContributionAmount)));
            final SFAmount targetAmount = mGoal.getTargetAmount();
            mTargetAmountView.setText(targetAmount.format(true));
            mTargetAmountGroup.setContentDescription(getString(R.string.goals_amount_target,
                    targetAmount.format(true)));
            // The visible text formats behindAmount through its string conversion, while the
            // content description uses format(true). A zero amount hides the line entirely.
            final SFAmount behindAmount = gc.getAmountBehind();
            if (behindAmount.isZero()) {
                mBehindAmountView.setVisibility(View.GONE);
            }
            else {
                mBehindAmountView.setVisibility(View.VISIBLE);
                mBehindAmountView.setText(getString(R.string.goals_behind_description,
                        behindAmount));
                mBehindAmountView.setContentDescription(getString(R.string.goals_behind_description,
                        behindAmount.format(true)));
            }
            // Sets the pause/resume toggle without animation, so loading a paused goal shows its
            // paused state at once instead of zooming into it.
            togglePlayPaused(!mGoal.isPaused(), false);
            mEndDateView.setText(DATE_FORMAT.formatDate(mGoal.getEndDate()));
        }
        // Spending is checked for complete and incomplete goals alike, with three cases. With no
        // cached list, a fetch starts and its result arrives in onTransactionsFetched. With fewer
        // rows than cached transactions, the list is redrawn with layout transitions off so the
        // rows appear without animating. Otherwise the rows are already present and the section is
        // simply shown.
        if (gc.getAmountSpent().getLong() > 0l) {
            mIsSpentFrom = true;
            mSpentAmountView.setText(getString(R.string.goals_spent_header,
                    gc.getAmountSpent().format(true)));
            if (mTransactions == null) {
                Intent intent = new Intent(getActivity(), GoalsManagerIntentService.class);
                intent.setAction("com.drabelor.action.GET_TRANSACTIONS");
                intent.putExtra("com.drabelor.extra.GOAL", mGoal);
                getActivity().startService(intent);
            }
            else if (mSpentListView.getChildCount() < mTransactions.size()) {
                mSpentListView.setLayoutTransition(null);
                displayAssociations(mTransactions);
            }
            else {
                mSpentView.setVisibility(View.VISIBLE);
            }
        }
        else {
            mIsSpentFrom = false;
            // With nothing spent, the section is hidden and the menu item reads as delete.
            mSpentView.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onTransactionsFetched(GoalsEvents.AssociatedTransactionsCompleted event) {
        SFGoal goal = event.getGoal();
        // Results for a different goal, or results arriving before any goal, are ignored;
        // goal.equals(mGoal) decides the match.
        if (goal != null && goal.equals(mGoal)) {
            mTransactions = event.getTransactions();
            displayAssociations(mTransactions);
        }
    }

    /**
     * Rebuilds the list from scratch on each call, one row per transaction showing its description
     * and its amount formatted with format(false). An empty list leaves no rows but still makes
     * the spent section visible.
     */
    private void displayAssociations(List<SFTransaction> transactions) {
        mSpentListView.removeAllViews();
        for (final SFTransaction transaction : transactions) {
            View transactionView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.goals_spent_item, mSpentListView, false);
            ((TextView)transactionView.findViewById(R.id.transaction_name))
                    .setText(transaction.getDescription());
            ((TextView)transactionView.findViewById(R.id.transaction_amount))
                    .setText(transaction.getAmount().format(false));
            transactionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the transaction detail with its options menu turned off, plus a parent
                    // intent that leads back to GoalDetailActivity for this goal. mGoal is read at
                    // click time, so the parent carries whichever goal is current when the row is
                    // tapped.
                    Intent intent = new Intent(getActivity(), TransactionDetailActivity.class);
                    intent.setData(Uri.parse("app://app.example/transaction/" +
                            transaction.getId()));
                    intent.putExtra("com.drabelor.extra.HAS_OPTIONS_MENU", false);
                    Intent parentIntent = new Intent(getActivity(), GoalDetailActivity.class);
                    parentIntent.putExtra("com.drabelor.extra.GOAL", mGoal);
                    intent.putExtra("com.drabelor.extras.PARENT_INTENT", parentIntent);
                    startActivity(intent);
                }
            });
            mSpentListView.addView(transactionView);
        }
        mSpentView.setVisibility(View.VISIBLE);
    }

    private void animateGoal() {
        // Starts only if no run is in progress and none has finished, so a second goal event
        // during the fill leaves the running animation alone.
        if (!mIsAnimating && !mHasAnimated) {
            mIsAnimating = true;
            mGoalAnimator.start();
        }
    }

    @OnClick({R.id.name, R.id.complete_view, R.id.memo, R.id.transfer_button,
            R.id.date, R.id.change_target_button})
    protected void onFragmentItemClicked(View v) {
        BusProvider.post(new FragmentItemClicked(v.getId()));
    }

    @OnClick(R.id.pause_button)
    protected void onPauseButtonClicked() {
        // Updates the toggle with animation first, then posts the new contribution state (false
        // meaning paused) for a subscriber to act on.
        togglePlayPaused(false, true);
        BusProvider.post(new GoalsEvents.GoalContributionToggleEvent(false));
    }

    @OnClick(R.id.resume_button)
    protected void onResumeButtonClicked() {
        // Mirror of the pause handler: shows the playing state and posts true.
        togglePlayPaused(true, true);
        BusProvider.post(new GoalsEvents.GoalContributionToggleEvent(true));
    }

    /**
     * togglePlayPaused shows child 0 of mToggleAnimator while play is true and child 1 while play
     * is false.
     */
    private static final int ANIMATOR_CHILD_PAUSE = 0;
    private static final int ANIMATOR_CHILD_RESUME = 1;
    /**
     * With animate true, the zoom-fade animations are loaded only once and then kept; with animate
     * false, they are cleared so setDisplayedChild switches instantly. The daily amount uses the
     * primary text color while playing and the disabled color while paused. For example, a goal
     * whose isPaused() is true gives play false, which selects child 1 and the disabled color.
     */
    private void togglePlayPaused(boolean play, boolean animate) {
        if (animate) {
            if (mToggleAnimator.getInAnimation() == null) {
                mToggleAnimator.setInAnimation(getActivity(), R.anim.zoom_in_fade);
            }
            if (mToggleAnimator.getOutAnimation() == null) {
                mToggleAnimator.setOutAnimation(getActivity(), R.anim.zoom_out_fade);
            }
        }
        else {
            mToggleAnimator.setInAnimation(null);
            mToggleAnimator.setOutAnimation(null);
        }
        mToggleAnimator.setDisplayedChild(play ? ANIMATOR_CHILD_PAUSE : ANIMATOR_CHILD_RESUME);
        if (play) {
            mDailyContributionAmountView.setTextColor(ThemeUtils.getColor(getActivity(),
                    R.attr.textColorPrimary));
        }
        else {
            mDailyContributionAmountView.setTextColor(ThemeUtils.getColor(getActivity(),
                    R.attr.textColorDisabled));
        }
    }
}
