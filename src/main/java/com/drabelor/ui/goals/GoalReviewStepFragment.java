/*
 * Shows the last review step of goal creation: name, amount, target date and a footer. The four
 * @BoundField values are keyed by the KEY_ constants and are read only in populateViews, which
 * runs on every resume. Tapping the name, amount or date posts a request to revisit that step.
 * Submit posts step-completed and then next-step on the bus.
 */
package com.drabelor.ui.goals;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.event.BusProvider;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;
import com.drabelor.format.ShortHumanDateFormatter;
import com.drabelor.util.GoalCalculator;
import com.drabelor.util.SFAmount;

import java.util.Date;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.ChronoUnit;

public class GoalReviewStepFragment extends Fragment {

    private static final ShortHumanDateFormatter DATE_FORMAT = new ShortHumanDateFormatter();

    public static final String KEY_NAME = "name";
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_DATE = "date";
    public static final String KEY_SAVE_IT_NOW = "save-it-now";

    @Bind(R.id.name) TextView mNameView;
    @Bind(R.id.amount) TextView mAmountView;
    @Bind(R.id.date) TextView mDateView;
    @Bind(R.id.date_row) View mDateRowView;
    @Bind(R.id.footer) TextView mFooterView;

    @BoundField(KEY_NAME)
    private String mName;
    @BoundField(KEY_AMOUNT)
    private SFAmount mAmount;
    @BoundField(KEY_DATE)
    private Date mDate;
    /**
     * When true, the date row is hidden, mDate is never read, and the footer shows the
     * complete-amount message.
     */
    @BoundField(KEY_SAVE_IT_NOW)
    private boolean mSaveItNow;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.goal_review_step_fragment, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        populateViews();
    }

    @OnClick(R.id.name)
    void onNameClicked() {
        BusProvider.post(new FlowEvents.ReviewStepRequested("review_name"));
    }

    @OnClick(R.id.amount)
    void onAmountClicked() {
        BusProvider.post(new FlowEvents.ReviewStepRequested("review_amount"));
    }

    @OnClick(R.id.date_row)
    void onDateClicked() {
        BusProvider.post(new FlowEvents.ReviewStepRequested("review_date"));
    }

    @OnClick(R.id.submit_button)
    void onSubmit() {
        // StepCompleted, which carries this fragment, is posted before NextStepRequested, so
        // listeners see them in that order.
        BusProvider.post(new FlowEvents.StepCompleted(this));
        BusProvider.post(new FlowEvents.NextStepRequested());
    }

    private void populateViews() {
        mNameView.setText(mName);
        // mAmount must be set before resume or this call throws; likewise mDate must be set when
        // mSaveItNow is false.
        mAmountView.setText(mAmount.format(true));

        if (mSaveItNow) {
            mDateRowView.setVisibility(View.GONE);
        } else {
            mDateRowView.setVisibility(View.VISIBLE);
            mDateView.setText(DATE_FORMAT.formatDate(mDate));
        }

        if (mSaveItNow) {
            String footer = getString(R.string.goals_create_footer_complete, mAmount.format(true));
            mFooterView.setText(footer);
        } else {
            // The goal date is converted to a local date in the device's zone, so days counts
            // calendar days from today. For example, a date 30 days ahead gives 30, and a past
            // date gives a negative count.
            LocalDate today = LocalDate.now();
            Instant instant = Instant.ofEpochMilli(mDate.getTime());
            LocalDate goalDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalDate();
            long days = ChronoUnit.DAYS.between(today, goalDate);

            // days may be zero or negative for today or past dates and is passed to GoalCalculator
            // unchanged.
            SFAmount dailyContribution = GoalCalculator.estimateDailyContribution(mAmount, days);
            String footer = getString(R.string.goals_create_footer_incomplete,
                    SFGoal.formatDailyContribution(dailyContribution));
            mFooterView.setText(footer);
        }
    }
}
