/*
 * Wraps a third-party day picker for choosing a goal end date. The initial date comes from the
 * arguments, and the picker allows days from tomorrow through one hundred years later. Each
 * selection writes the date back into the arguments and posts an EndDateSelected bus event.
 * Without arguments, the picker is neither configured nor added, and getDate returns null.
 */
package com.drabelor.ui.goals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.util.ThemeUtils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.simple.android.lunatic.DatePickerSession;
import com.simple.android.lunatic.DatePickerSettings;
import com.simple.android.lunatic.DayPickerFragment;

import java.util.Calendar;
import java.util.Date;

import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

/**
 * A fragment providing a date picker.
 */
public class GoalDatePickerFragment extends Fragment {
    private static final String ARG_DATE = "date";

    /**
     * A single calendar is reused for the minimum date, the maximum date, the opening day and each
     * selection. Each use resets its time first.
     */
    private Calendar mCalendar = Calendar.getInstance();

    /**
     * Null until the arguments are read or the user picks a day.
     */
    private Date mDate;
    private DayPickerFragment mDayPickerFragment;

    public static GoalDatePickerFragment newInstance() {
        return new GoalDatePickerFragment();
    }

    public static GoalDatePickerFragment newInstance(Date date) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATE, date);

        GoalDatePickerFragment fragment = new GoalDatePickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.goal_edit_date_fragment, container, false /* attachToRoot */);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "GoalEditTarget", new Properties()
                .putValue("field", "date"));

        // Kept once created, so a later populateCalendar reconfigures the same child picker.
        if (mDayPickerFragment == null) {
            mDayPickerFragment = new DayPickerFragment();
        }

        // Only the newInstance(Date) path sets arguments. The no-argument path leaves the picker
        // empty.
        if (getArguments() != null) {
            mDate = (Date)getArguments().getSerializable(ARG_DATE);
            populateCalendar();
        }
    }

    public Date getDate() {
        return mDate;
    }

    private void populateCalendar() {
        // The earliest the date can be moved to is tomorrow
        final ZonedDateTime tomorrowZonedDateTime = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault());
        final DatePickerSettings.Builder builder = new DatePickerSettings.Builder();

        // Tomorrow's start of day in the device zone, converted to a Date through epoch seconds.
        mCalendar.setTime(new Date(tomorrowZonedDateTime.toEpochSecond() * 1000));
        builder.setMinDate(mCalendar);
        // The maximum is one hundred years after tomorrow's start.
        mCalendar.add(Calendar.YEAR, 100);
        builder.setMaxDate(mCalendar);
        builder.setFirstDayOfWeek(Calendar.SUNDAY);
        builder.setHapticFeedbackEnabled(true);

        final DatePickerSettings config = builder.build();

        // Reset to the current date so the session opens on its year, zero-based month and day.
        mCalendar.setTime(mDate);

        final DatePickerSession session = new DatePickerSession(config,
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
        session.setYearTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceLight));
        session.setMonthTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceBook));
        session.setWeekdayTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceLight));
        session.setNumberTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceMedium));
        session.addOnDateSelectedListener(mOnDateSelectedListener);

        mDayPickerFragment.setSession(session);

        // Prevents adding the child picker twice when populateCalendar runs again on the same
        // instance.
        if (!mDayPickerFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, mDayPickerFragment);
            transaction.commit();
        }
    }

    /**
     * Listener for date picker session.
     */
    private final DatePickerSession.OnDateSelectedListener mOnDateSelectedListener =
            new DatePickerSession.OnDateSelectedListener() {
                // Arguments are never null here, because this listener is attached only inside
                // populateCalendar, which runs only when arguments exist.
                @Override
                public void onDateSelected(DatePickerSession s, int year, int month, int dayOfMonth) {
                    // Keep the date picked to state
                    mCalendar.set(year, month, dayOfMonth, 0, 0, 0);
                    // The time of day is zeroed, so the selection is midnight of the chosen day in
                    // the device zone.
                    mDate = mCalendar.getTime();
                    // Stored back so that a later onActivityCreated reopens the picker on the
                    // chosen day, not the original one.
                    getArguments().putSerializable(ARG_DATE, mDate);

                    // Tells bus subscribers which end date was chosen.
                    BusProvider.getInstance().post(
                            new GoalsEvents.EndDateSelected(mDate));
                }
            };
}
