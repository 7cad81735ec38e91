/*
 * Shows the goal-date step: a child DayPickerFragment lets the user pick a day from tomorrow up to
 * one hundred years later. The chosen day is held in mDate, and the submit button text shows the
 * estimated daily contribution for mAmount over the days until mDate. mCalendar is shared scratch
 * state: populateCalendar sets it to the minimum, moves it forward for the maximum, then resets it
 * to mDate, and the date listener overwrites it on each pick. onCreateView must bind mSubmitButton
 * before onActivityCreated calls populateCalendar, because that call sets the button text.
 */
package com.drabelor.ui.goals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.event.BusProvider;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;
import com.drabelor.util.GoalCalculator;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ThemeUtils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.simple.android.lunatic.DatePickerSession;
import com.simple.android.lunatic.DatePickerSettings;
import com.simple.android.lunatic.DayPickerFragment;

import java.util.Calendar;
import java.util.Date;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.temporal.ChronoUnit;

public class PickGoalDateStepFragment extends Fragment {

    public static final String KEY_DATE = "date";
    public static final String KEY_AMOUNT = "amount";

    private DayPickerFragment mDayPickerFragment;
    /**
     * Reused as scratch by populateCalendar and the date listener; each use sets its date before
     * reading it.
     */
    private Calendar mCalendar = Calendar.getInstance();

    @BoundField(KEY_DATE)
    private Date mDate;

    /**
     * Read only to compute the estimate on the submit button; this step never changes it.
     */
    @BoundField(KEY_AMOUNT)
    private SFAmount mAmount;

    @Bind(R.id.submit_button)
    Button mSubmitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.goal_edit_date_fragment, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "GoalEditTarget", new Properties().putValue("field", "date"));

        // Kept across view recreation so the same picker instance gets the new session.
        if (mDayPickerFragment == null) {
            mDayPickerFragment = new DayPickerFragment();
        }

        // The default applies only when no date is bound or already chosen, so an earlier pick
        // survives recreation.
        if (mDate == null) {
            // Default the date picker to Tomorrow.
            // toEpochSecond() is in seconds, Date takes milliseconds.
            LocalDate tomorrow = LocalDate.now().plusDays(1);
            long startDateMillis = tomorrow.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            mDate = new Date(startDateMillis * 1000);
        }

        // This must run after mDate is defaulted, because the session's start day and the button
        // text both read mDate.
        populateCalendar();

    }

    @OnClick(R.id.submit_button)
    void onSubmitButtonClicked() {
        // mDate was already updated by the date listener, so the completed step carries the last
        // picked day.
        BusProvider.post(new FlowEvents.StepCompleted(this));
        BusProvider.post(new FlowEvents.NextStepRequested());
    }

    private void populateCalendar() {
        // The earliest selectable date is tomorrow.
        ZonedDateTime tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault());
        DatePickerSettings.Builder settings = new DatePickerSettings.Builder();

        mCalendar.setTime(new Date(tomorrow.toEpochSecond() * 1000));
        // At this point mCalendar holds midnight at the start of tomorrow in the device's zone.
        settings.setMinDate(mCalendar);

        // Allow dates up to 100 years ahead.
        mCalendar.add(Calendar.YEAR, 100);
        // The maximum is the minimum plus 100 calendar years.
        settings.setMaxDate(mCalendar);

        settings.setFirstDayOfWeek(Calendar.SUNDAY);
        settings.setHapticFeedbackEnabled(true);

        DatePickerSettings datePickerSettings = settings.build();

        // mCalendar is reset to mDate only after the settings are built, so the session opens on
        // the current pick. Calendar.MONTH is zero-based, and the session receives it unchanged.
        mCalendar.setTime(mDate);
        DatePickerSession dayPickerSession =
            new DatePickerSession(datePickerSettings,
                                  mCalendar.get(Calendar.YEAR),
                                  mCalendar.get(Calendar.MONTH),
                                  mCalendar.get(Calendar.DAY_OF_MONTH));

        dayPickerSession.setYearTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceLight));
        dayPickerSession.setMonthTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceBook));
        dayPickerSession.setWeekdayTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceLight));
        dayPickerSession.setNumberTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceMedium));

        dayPickerSession.addOnDateSelectedListener(mOnDateSelectedListener);

        mDayPickerFragment.setSession(dayPickerSession);

        // The button shows the estimate for the initial date before any pick is made.
        updateSubmitButtonText();

        // The picker is added only once; on later calls only its session is replaced.
        if (!mDayPickerFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, mDayPickerFragment);
            transaction.commit();
        }

    }

    /**
     * Calendar.set takes zero-based months, matching monthOfYear, and sets the time to 00:00:00
     * local. The button is refreshed on every pick so the estimate follows the date.
     */
    private final DatePickerSession.OnDateSelectedListener mOnDateSelectedListener = new DatePickerSession.OnDateSelectedListener() {
        @Override
        public void onDateSelected(DatePickerSession session, int year, int monthOfYear, int dayOfMonth) {
            mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            mDate = mCalendar.getTime();
            updateSubmitButtonText();
        }
    };

    private void updateSubmitButtonText() {
        // Today and mDate are both taken in the system zone. DAYS.between counts whole days, so a
        // date one week out gives numDays 7, and tomorrow gives 1.
        LocalDate startDate = LocalDate.now();

        LocalDate endDate = LocalDateTime.ofInstant(
                                            Instant.ofEpochMilli(mDate.getTime()),
                                            ZoneId.systemDefault())
                                            .toLocalDate();

        long numDays = ChronoUnit.DAYS.between(startDate, endDate);

        // The formatted daily estimate fills the placeholder in goals_start_saving.
        String buttonText =
            getString(R.string.goals_start_saving,
                      SFGoal.formatDailyContribution(GoalCalculator.estimateDailyContribution(mAmount, numDays)));

        mSubmitButton.setText(buttonText);
    }

}
