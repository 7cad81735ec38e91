/*
 * Shows savings goals in two row layouts, one for completed goals and one for goals still in
 * progress, chosen per item by GoalCalculator.isComplete. Rows are ordered by one of two
 * comparators picked through SortOrder, both in the constructor and on later sort calls. A shared
 * one-second animator plays a one-time fill of the progress bars. animateGoals starts it, rows
 * bound while it runs get their own animator kept in step with it, and rows bound at any other
 * time show a full bar. Each row also gets a spoken content description summarizing its goal.
 */
package com.drabelor.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.format.HumanDateFormatter;
import com.drabelor.util.GoalCalculator;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ViewHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public class GoalsListAdapter extends ArrayAdapter<SFGoal> {

    /**
     * US-locale formats for the end date on the target line; the pattern with the quoted
     * apostrophe adds a two-digit year after an apostrophe and is used only when the end date is
     * outside the current year.
     */
    private static final SimpleDateFormat DATE_FORMAT_CURRENT_YEAR = new SimpleDateFormat("MMM d", Locale.US);
    private static final SimpleDateFormat DATE_FORMAT_OTHER_YEAR = new SimpleDateFormat("MMM d ''yy", Locale.US);
    /**
     * Orders completed goals ahead of incomplete ones. Within the same completion state it orders
     * by earlier end date, then lower filled percent, then case-sensitive name.
     */
    private static final Comparator<SFGoal> DATE_COMPARATOR = new Comparator<SFGoal>() {
        @Override
        public int compare(SFGoal a, SFGoal b) {
            final int cmp;
            final GoalCalculator ac = new GoalCalculator(a);
            final GoalCalculator bc = new GoalCalculator(b);
            // A complete goal against an incomplete one yields -1 without looking at dates, so
            // every completed goal sorts before every incomplete one.
            if (ac.isComplete() && !bc.isComplete()) {
                cmp = -1;
            } else if (bc.isComplete() && !ac.isComplete()) {
                cmp = 1;
            } else {
                // Reached only when both goals share a completion state; the tie-breakers below
                // apply only when the end dates are equal.
                cmp = a.getEndDate().compareTo(b.getEndDate());
                if (cmp == 0) {
                    final int percentComplete = Integer.valueOf(ac.getFilledPercent()).compareTo(bc.getFilledPercent());
                    if (percentComplete == 0) {
                        return a.getName().compareTo(b.getName());
                    } else {
                        return percentComplete;
                    }
                } else {
                    return cmp;
                }
            }
            return cmp;
        }
    };
    /**
     * Orders by name ignoring case, and breaks ties by contributed amount ascending through
     * SFAmount.compareTo.
     */
    private static final Comparator<SFGoal> NAME_COMPARATOR = new Comparator<SFGoal>() {
        @Override
        public int compare(SFGoal a, SFGoal b) {
            final int cmp = a.getName().compareToIgnoreCase(b.getName());
            if (cmp == 0) {
                return a.getContributedAmount().compareTo(b.getContributedAmount());
            } else {
                return cmp;
            }
        }
    };
    /**
     * These values double as ListView view types, so they must stay in the range 0 to
     * getViewTypeCount() minus one.
     */
    private static final int TYPE_COMPLETE = 0;
    private static final int TYPE_INCOMPLETE = 1;

    private final HumanDateFormatter mDateFormatter;
    private final TypefaceSpan mAmountSpan;
    /**
     * Has no update listener of its own here. It serves as the shared clock whose elapsed play
     * time rows read when they are bound mid-animation.
     */
    private final ValueAnimator mGoalAnimator;

    private LayoutInflater mInflater;
    /**
     * mIsAnimating is true from animateGoals until the animator ends. mHasAnimated becomes true at
     * that end and keeps the fill from playing a second time on this adapter.
     */
    private boolean mIsAnimating, mHasAnimated;

    public GoalsListAdapter(Context context, SortOrder sortOrder) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
        mAmountSpan = new TypefaceSpan(context, R.attr.typefaceMedium, R.color.dark);
        mDateFormatter = new HumanDateFormatter(context);
        mGoalAnimator = ValueAnimator.ofFloat(0f, 1f);
        mGoalAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mGoalAnimator.setDuration(1000);
        mGoalAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                mIsAnimating = false;
                mHasAnimated = true;
            }
        });
        sort(sortOrder);
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list recycle complete and incomplete rows separately, so a convertView
        // passed to either builder already has that builder's layout and holder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Completion is recomputed on every call, so a goal that becomes complete switches layout
        // at its next bind.
        final GoalCalculator calc = new GoalCalculator(getItem(position));
        if (calc.isComplete()) {
            return TYPE_COMPLETE;
        } else {
            return TYPE_INCOMPLETE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        switch (getItemViewType(position)) {
            case TYPE_COMPLETE:
                v = getCompleteView(position, convertView, parent);
                break;
            case TYPE_INCOMPLETE:
                v = getIncompleteView(position, convertView, parent);
                break;
            default:
                // getItemViewType only ever returns the two constants above, so this branch is
                // reached only if a type is added without a matching case.
                throw new IllegalStateException("GoalsListAdapter: item does not exist at position " + position);
        }
        return v;
    }

    private View getCompleteView(int position, View convertView, ViewGroup parent) {
        final View v;
        // New rows cache their child views in a ViewHolder stored in the tag; recycled rows reuse
        // that holder instead of calling findViewById again.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.goals_list_item_complete, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.setView(R.id.name, v.findViewById(R.id.name));
            holder.setView(R.id.amount, v.findViewById(R.id.amount));
            v.setTag(holder);
        } else {
            v = convertView;
        }
        final ViewHolder holder = (ViewHolder)v.getTag();
        final TextView name = (TextView)holder.getView(R.id.name);
        final GoalToken token = (GoalToken)holder.getView(R.id.amount);
        final SFGoal item = getItem(position);
        name.setText(item.getName());
        // Color.parseColor throws IllegalArgumentException if the goal's color string cannot be
        // parsed.
        token.setGoalColor(Color.parseColor(item.getColor()));
        token.setAmount(item.getContributedAmount());
        // The else branch clears the icon because a recycled row may still show the payment icon
        // of the goal it held before.
        if (item.isPaymentGoal()) {
            name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_goal_payment, 0, 0, 0);
        } else {
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        v.setContentDescription(getContentDescription(item));
        return v;
    }

    private View getIncompleteView(int position, View convertView, ViewGroup parent) {
        final View v;
        if (convertView == null) {
            v = mInflater.inflate(R.layout.goals_list_item_incomplete, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.setView(R.id.name, v.findViewById(R.id.name));
            holder.setView(R.id.progress, v.findViewById(R.id.progress));
            holder.setView(R.id.contributed_amount, v.findViewById(R.id.contributed_amount));
            holder.setView(R.id.daily_contribution_amount, v.findViewById(R.id.daily_contribution_amount));
            holder.setView(R.id.target, v.findViewById(R.id.target));
            v.setTag(holder);
        } else {
            v = convertView;
        }
        final ViewHolder holder = (ViewHolder)v.getTag();
        final TextView name = (TextView)holder.getView(R.id.name);
        final GoalProgressBar progressBar = (GoalProgressBar)holder.getView(R.id.progress);
        final TextView contributedAmount = (TextView)holder.getView(R.id.contributed_amount);
        final TextView dailyContributionAmount = (TextView)holder.getView(R.id.daily_contribution_amount);
        final TextView target = (TextView)holder.getView(R.id.target);
        final SFGoal item = getItem(position);
        name.setText(item.getName());
        // The bar gets the goal first, and its phase is then set below, either animated or at 1.
        progressBar.displayGoal(item);
        // While the list-wide animation runs, a row bound mid-way gets its own animator matching
        // the shared curve. The animator is then seeked so it ends with the others. For example,
        // 400 ms elapsed on the shared clock seeks to 400 ms, leaving 600 of the 1000 ms.
        if (mIsAnimating) {
            final long elapsed = mGoalAnimator.getCurrentPlayTime();
            final ObjectAnimator animator = ObjectAnimator.ofFloat(progressBar, "phase", 0f, 1f);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(1000);
            // The animator must be started before setCurrentPlayTime, so the seek jumps the
            // running animation forward instead of delaying its start.
            animator.start();
            animator.setCurrentPlayTime(elapsed);
        } else {
            // Outside the shared animation, whether before animateGoals or after it ends, the bar
            // is drawn fully filled.
            progressBar.setPhase(1f);
        }
        contributedAmount.setText(item.getContributedAmount().format(true));
        contributedAmount.setTextColor(Color.parseColor(item.getColor()));
        // A paused goal shows a fixed paused label in place of its computed daily contribution.
        if (item.isPaused()) {
            dailyContributionAmount.setText(R.string.goals_paused);
        } else {
            dailyContributionAmount.setText(getContext().getString(R.string.goals_daily_contribution,
                    SFGoal.formatDailyContribution(new GoalCalculator(item).getDailyContributionAmount())));
        }
        target.setText(getGoalDescription(item.getTargetAmount(), item.getEndDate()));
        if (item.isPaymentGoal()) {
            name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_goal_payment, 0, 0, 0);
        } else {
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        v.setContentDescription(getContentDescription(item));
        return v;
    }

    /**
     * ArrayAdapter.sort reorders the items and, by default, notifies the list so that rows rebind
     * in the new order.
     */
    public void sort(SortOrder order) {
        switch (order) {
            case DATE:
                sort(DATE_COMPARATOR);
                break;
            case NAME:
                sort(NAME_COMPARATOR);
                break;
        }
    }

    /**
     * Once the first run has ended, later calls do nothing.
     */
    public void animateGoals() {
        if (!mHasAnimated) {
            mIsAnimating = true;
            mGoalAnimator.start();
        }
    }

    private SpannableString getGoalDescription(SFAmount amount, Date endDate) {
        final java.text.DateFormat endDateFormat;
        // truncatedCompareTo with Calendar.YEAR compares only the year fields, so 0 means the end
        // date falls in the current calendar year.
        if (DateUtils.truncatedCompareTo(endDate, new Date(), Calendar.YEAR) == 0) {
            endDateFormat = DATE_FORMAT_CURRENT_YEAR;
        } else {
            endDateFormat = DATE_FORMAT_OTHER_YEAR;
        }
        final String goalAmount = amount.format(true);
        final String goalEndDate = endDateFormat.format(endDate);
        final int goalAmountLength = goalAmount.length();
        final String goalDescription = getContext().getString(R.string.goals_incomplete_description, goalAmount, goalEndDate);
        // The span is placed on the first occurrence of the formatted amount in the localized
        // text. For example, a 7-character amount found at index 5 gives a span from 5 to 12.
        final int goalAmountStart = goalDescription.indexOf(goalAmount);
        final int goalAmountEnd = goalAmountStart + goalAmountLength;
        final SpannableString ss = new SpannableString(goalDescription);
        ss.setSpan(mAmountSpan, goalAmountStart, goalAmountEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Complete goals are described by name and contributed amount. Incomplete goals add the
     * target, the human-readable end date and the filled percent. Either form gets a spent suffix
     * when the amount spent is above zero.
     */
    private String getContentDescription(SFGoal goal) {
        final GoalCalculator calc = new GoalCalculator(goal);
        final String description;
        if (calc.isComplete()) {
            description = getContext().getString(R.string.goal_summary_complete_description,
                    goal.getName(),
                    goal.getContributedAmount().getContentDescription());
        } else {
            description = getContext().getString(R.string.goal_summary_incomplete_description,
                    goal.getName(),
                    goal.getTargetAmount().getContentDescription(),
                    mDateFormatter.formatDate(goal.getEndDate()),
                    calc.getFilledPercent(),
                    goal.getContributedAmount().getContentDescription());
        }
        final SFAmount amountSpent = new GoalCalculator(goal).getAmountSpent();
        // The suffix is added only for a strictly positive amount spent, so a goal with zero spent
        // gets the plain description.
        if (amountSpent.compareTo(SFAmount.getZero()) > 0) {
            return description + ", " + getContext().getString(R.string.goal_summary_incomplete_description_spent, amountSpent.getContentDescription());
        }
        return description;
    }

    public enum SortOrder {
        DATE,
        NAME
    }
}
