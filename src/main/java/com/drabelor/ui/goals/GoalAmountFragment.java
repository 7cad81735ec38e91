/*
 * Shows how much a goal amount means per day, updating as amounts change. While resumed, the
 * fragment gets bus events. A goal event stores the goal and its remaining days, and an amount
 * event redraws the text. setAmountDescription reads mGoal, so it needs a goal event to have
 * arrived before any amount event. Amounts below the goal minimum show a generic prompt, and fully
 * covered amounts show a funded message.
 */
package com.drabelor.ui.goals;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.format.DateFormatter;
import com.drabelor.util.GoalCalculator;
import com.drabelor.util.SFAmount;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

public class GoalAmountFragment extends Fragment {
    private TextView mAmountDescriptionView;
    private TextView mDateDescriptionView;

    private SFGoal mGoal;
    /**
     * Computed once for each goal event and reused on every amount change, so days are not
     * recounted per keystroke.
     */
    private long mDaysRemaining;
    private DateFormatter mDateFormatter;

    public static GoalAmountFragment newInstance() {
        return new GoalAmountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.goal_edit_amount_fragment, container, false /* attachToRoot */);

        mAmountDescriptionView = (TextView) fragment.findViewById(R.id.amount_description);
        mDateDescriptionView = (TextView) fragment.findViewById(R.id.date_description);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "GoalEditTarget", new Properties()
                .putValue("field", "amount"));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built here because the formatter needs the attached activity.
        mDateFormatter = new DateFormatter(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed only between resume and pause, so events posted while paused are never
        // delivered here.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onGoalAvailable(GoalsEvents.ModifiedGoalAvailableEvent event) {
        mGoal = event.getGoal();
        mDaysRemaining = new GoalCalculator(mGoal).countDaysRemaining();
        setAmountDescription(mGoal.getTargetAmount());
    }

    @Subscribe
    public void onAmountChanged(PickAmountEvents.AmountChanged event) {
        setAmountDescription(event.getAmount());
    }

    public void setAmountDescription(SFAmount amount) {
        // Below the minimum there is nothing to estimate, so only the generic prompt shows and the
        // date line is hidden.
        if (amount.compareTo(SFGoal.MIN_GOAL_AMOUNT) < 0) {
            mAmountDescriptionView.setText(R.string.goals_amount);
            mDateDescriptionView.setVisibility(View.GONE);
            return;
        }

        // Take into account contributions and funds spent when computing the extra remaining.
        final SFAmount amountRemaining = amount.subtract(mGoal.getContributedAmount())
                .subtract(new GoalCalculator(mGoal).getAmountSpent());
        // The amount still to save, after contributions and spending are subtracted, is spread
        // over the days stored from the last goal event.
        final SFAmount dailyContribution = GoalCalculator.estimateDailyContribution(
                amountRemaining, mDaysRemaining);

        // A daily figure of zero or less is shown as fully funded, with no end-date line.
        if (dailyContribution.getLong() <= 0) {
            mAmountDescriptionView.setText(R.string.goals_fully_funded);
            mDateDescriptionView.setVisibility(View.GONE);
        } else {
            mAmountDescriptionView.setText(
                    getString(R.string.goals_daily_amount_description,
                            SFGoal.formatDailyContribution(dailyContribution)));
            mDateDescriptionView.setText(
                    getString(R.string.goals_date_description,
                            mDateFormatter.formatMediumDate(mGoal.getEndDate())));
            // Made visible again because an earlier call may have hidden it.
            mDateDescriptionView.setVisibility(View.VISIBLE);
        }
    }
}
