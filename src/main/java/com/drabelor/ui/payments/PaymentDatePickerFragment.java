/*
 * Shows a calendar for choosing a payment date and displays the withdrawal and arrival dates of
 * the chosen schedule. It registers on the event bus in onResume and unregisters in onPause. Two
 * events fill mPaymentSchedules and mPaymentSchedule; only when both are present does it hide the
 * progress blinder, build the calendar and fill the date texts. Tapping a day looks up the
 * matching schedule in the list, stores it and refreshes the texts, and getSelectedPaymentSchedule
 * hands that result to callers. The child picker and the chosen schedule are saved in the instance
 * state, but the schedule list is not and has to be delivered again after recreation.
 */
package com.drabelor.ui.payments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentEvents;
import com.drabelor.http.SFPaymentSchedulesResponse;
import com.drabelor.ui.BaseFragment;
import com.drabelor.util.ThemeUtils;
import com.segment.analytics.Analytics;
import com.simple.android.lunatic.DatePickerSession;
import com.simple.android.lunatic.DatePickerSettings;
import com.simple.android.lunatic.DayPickerFragment;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PaymentDatePickerFragment extends BaseFragment {

    private static final String DATE_PICKER_TAG = "DATE_PICKER_TAG";
    private static final String ARG_PAYMENT_SCHEDULE_TYPE = "PAYMENT_SCHEDULE_TYPE";
    private static final String KEY_PAYMENT_SCHEDULE = "PAYMENT_SCHEDULE";

    /**
     * Saved and restored with the instance state; in onResume a true value skips one rebuild and
     * is then cleared.
     */
    private static final String KEY_IS_CHANGING_CONFIGURATION = "IS_CHANGING_CONFIGURATION";

    /**
     * The mode decides which filter populateCalendar installs, which date getPaymentScheduleDate
     * returns and which lookup a tapped day uses.
     */
    private static final int MODE_WITHDRAW_ON = 0;
    private static final int MODE_DELIVER_BY = 1;

    /**
     * "MMMM d" gives the full month name and an unpadded day, such as "March 5". The US locale
     * keeps the month names in English whatever the device language is.
     */
    private static SimpleDateFormat sSelectedDateFormat = new SimpleDateFormat("MMMM d", Locale.US);

    private View mHeaderView;

    private TextView mWithdrawOnView;
    private TextView mDeliverByView;

    private DayPickerFragment mDatePickerFragment;

    /**
     * Scratch calendar reused by populateCalendar for the minimum, maximum and starting dates in
     * turn.
     */
    private Calendar mCalendar = Calendar.getInstance();

    /**
     * The currently selected schedule. It stays null until a SelectedPaymentScheduleAvailableEvent
     * arrives or the saved state restores it, and a tapped day replaces it.
     */
    private SFPaymentSchedule mPaymentSchedule;
    private SFPaymentSchedule.Type mPaymentScheduleType;
    /**
     * The check or electronic schedule list, chosen by mPaymentScheduleType. It is held only in
     * memory.
     */
    private SFPaymentSchedulesResponse mPaymentSchedules;

    private int mDatePickerMode;

    private boolean mIsChangingConfiguration;

    /**
     * The type is stored as a serializable argument so it survives recreation; onActivityCreated
     * reads it back.
     */
    public static PaymentDatePickerFragment newInstance(SFPaymentSchedule.Type type) {
        PaymentDatePickerFragment fragment = new PaymentDatePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAYMENT_SCHEDULE_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_date_picker_fragment, container, false);

        mHeaderView = view.findViewById(R.id.calendar_header);
        mWithdrawOnView = (TextView) view.findViewById(R.id.payment_withdraw_on);
        mDeliverByView = (TextView) view.findViewById(R.id.payment_delivered_by);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("","PaymentDate");

        mPaymentScheduleType = (SFPaymentSchedule.Type) getArguments().getSerializable(ARG_PAYMENT_SCHEDULE_TYPE);

        // On a first start a fresh picker is created. After recreation the child fragment manager
        // returns the picker saved under DATE_PICKER_TAG, and a new one is made if none was saved,
        // which happens when it had never been added.
        if (savedInstanceState == null) {
            mDatePickerFragment = new DayPickerFragment();
        } else {
            mDatePickerFragment = (DayPickerFragment) getChildFragmentManager().getFragment(savedInstanceState, DATE_PICKER_TAG);
            if (mDatePickerFragment == null) {
                mDatePickerFragment = new DayPickerFragment();
            }
            mPaymentSchedule = savedInstanceState.getParcelable(KEY_PAYMENT_SCHEDULE);
            mIsChangingConfiguration = savedInstanceState.getBoolean(KEY_IS_CHANGING_CONFIGURATION);
        }

        // Set after any restore, so the calendar always starts keyed by arrival dates and the mode
        // is never carried over.
        mDatePickerMode = MODE_DELIVER_BY;

        // Tapping the header scrolls the picker back to the selected day.
        mHeaderView.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);

        // If either the list or the selected schedule is missing, show progress; the event
        // handlers finish it once both are present. With both already held and no configuration
        // flag, the calendar and texts are rebuilt from the fields in memory.
        if (mPaymentSchedules == null || mPaymentSchedule == null) {
            showBlinderProgress();
        } else if (!mIsChangingConfiguration) {
            populateCalendar();
            populateDateViews();
        } else {
            mIsChangingConfiguration = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getChildFragmentManager();
        // putFragment needs a fragment held by this manager, and the picker is added only by
        // populateCalendar, so nothing is saved before the data arrives.
        if (mDatePickerFragment.isAdded()) {
            fm.putFragment(outState, DATE_PICKER_TAG, mDatePickerFragment);
        }
        outState.putParcelable(KEY_PAYMENT_SCHEDULE, mPaymentSchedule);
        outState.putBoolean(KEY_IS_CHANGING_CONFIGURATION, mIsChangingConfiguration);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onPaymentSchedulesAvailable(PaymentEvents.PaymentSchedulesAvailableEvent event) {
        // Only CHECK and ELECTRONIC assign a list; any other type leaves the previous list in
        // place.
        switch (mPaymentScheduleType) {
            case CHECK:
                mPaymentSchedules = event.getCheckPaymentSchedules();
                break;
            case ELECTRONIC:
                mPaymentSchedules = event.getElectronicPaymentSchedules();
                break;
        }

        // The UI is completed only if the selected schedule came first; otherwise
        // onPaymentScheduleAvailable completes it. Each repeated list event rebuilds the calendar.
        if (mPaymentSchedule != null) {
            finishBlinderProgress();
            populateCalendar();
            populateDateViews();
        }
    }

    @Subscribe
    public void onPaymentScheduleAvailable(PaymentEvents.SelectedPaymentScheduleAvailableEvent event) {
        // Only the first selected schedule is accepted, so a later event cannot overwrite a
        // restored value or one the user tapped.
        if (mPaymentSchedule == null) {
            mPaymentSchedule = event.getPaymentSchedule();
            if (mPaymentSchedules != null) {
                finishBlinderProgress();
                populateCalendar();
                populateDateViews();
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.calendar_header:
                    mDatePickerFragment.jumpToSelected();
                    break;
            }
        }
    };

    /**
     * Has its own Calendar, so a tap does not disturb the fragment's mCalendar.
     */
    private DatePickerSession.OnDateSelectedListener mOnDateSelectedListener = new DatePickerSession.OnDateSelectedListener() {
        private final Calendar mCalendar = Calendar.getInstance();
        @Override
        public void onDateSelected(DatePickerSession session, int year, int month, int day) {
            // The tapped day is turned into local midnight with zero milliseconds, so the lookup
            // compares whole days. The month argument follows Calendar's zero-based months, where
            // 0 is January.
            mCalendar.set(year, month, day, 0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);

            // Taps are ignored while the list is absent. If the lookup gives null,
            // populateDateViews leaves the texts as they were.
            if (mPaymentSchedules != null) {
                if (mDatePickerMode == MODE_WITHDRAW_ON) {
                    mPaymentSchedule = mPaymentSchedules.getScheduleForWithdrawalDate(mCalendar.getTime());
                } else {
                    mPaymentSchedule = mPaymentSchedules.getScheduleForArrivalDate(mCalendar.getTime());
                }

                populateDateViews();
            }
        }
    };

    /**
     * Enables only days that are a withdrawal date in the list. It dereferences mPaymentSchedules
     * without a check, and populateCalendar installs it only after the list has been set.
     */
    private DatePickerSession.DateEnabledFilter mWithdrawalDateFilter = new DatePickerSession.DateEnabledFilter() {
        private final Calendar mCalendar = Calendar.getInstance();

        @Override
        public boolean isDateEnabled(DatePickerSession session, int year, int month, int day) {
            mCalendar.set(year, month, day, 0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            return mPaymentSchedules.withdrawalDateExists(mCalendar.getTime());
        }
    };

    /**
     * Same as the withdrawal filter, but it enables only days on which some schedule arrives.
     */
    private DatePickerSession.DateEnabledFilter mArrivalDateFilter = new DatePickerSession.DateEnabledFilter() {
        private final Calendar mCalendar = Calendar.getInstance();

        @Override
        public boolean isDateEnabled(DatePickerSession session, int year, int month, int day) {
            mCalendar.set(year, month, day, 0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            return mPaymentSchedules.arrivalDateExists(mCalendar.getTime());
        }
    };

    /**
     * Returns null until a schedule has arrived, been restored or been picked.
     */
    public SFPaymentSchedule getSelectedPaymentSchedule() {
        return mPaymentSchedule;
    }

    /**
     * Builds a new session on each call. The range runs from the first withdrawal date to the last
     * arrival date, so days of both kinds can be shown. The starting month and the selected day
     * come from the current mode's date.
     */
    private void populateCalendar() {
        if (mPaymentSchedule != null) {
            DatePickerSettings.Builder settingsBuilder = new DatePickerSettings.Builder();
            Date min = mPaymentSchedules.getFirstWithdrawalDate();
            mCalendar.setTime(min);
            settingsBuilder.setMinDate(mCalendar);
            Date max = mPaymentSchedules.getLastArrivalDate();
            mCalendar.setTime(max);
            settingsBuilder.setMaxDate(mCalendar);
            settingsBuilder.setHapticFeedbackEnabled(true);
            settingsBuilder.setFirstDayOfWeek(Calendar.SUNDAY);

            DatePickerSettings settings = settingsBuilder.build();

            mCalendar.setTime(getPaymentScheduleDate());
            DatePickerSession session = new DatePickerSession(settings,
                    mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            mCalendar.setTime(getPaymentScheduleDate());
            session.setSelectedDay(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            session.addOnDateSelectedListener(mOnDateSelectedListener);

            if (mDatePickerMode == MODE_WITHDRAW_ON) {
                session.setDateEnabledFilter(mWithdrawalDateFilter);
            } else {
                session.setDateEnabledFilter(mArrivalDateFilter);
            }

            session.setMonthTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceBook));
            session.setWeekdayTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceLight));
            session.setNumberTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceMedium));

            // The picker is placed in the calendar container only the first time; later calls just
            // hand it the new session.
            if (!mDatePickerFragment.isAdded()) {
                FragmentTransaction tx = getChildFragmentManager().beginTransaction();
                tx.replace(R.id.calendar, mDatePickerFragment, DATE_PICKER_TAG);
                tx.commit();
            }

            mDatePickerFragment.setSession(session);
        }
    }

    private void populateDateViews() {
        if (mPaymentSchedule != null) {
            // Both texts use the shared "MMMM d" format, so a withdrawal on the 3rd of March and
            // an arrival on the 5th read "March 3" and "March 5".
            mWithdrawOnView.setText(sSelectedDateFormat.format(mPaymentSchedule.getWithdrawal()));
            mDeliverByView.setText(sSelectedDateFormat.format(mPaymentSchedule.getArrival()));
        }
    }

    /**
     * Returns null when no schedule is selected; populateCalendar calls it only after checking
     * that one is.
     */
    private Date getPaymentScheduleDate() {
        return mPaymentSchedule == null ? null
                : (mDatePickerMode == MODE_WITHDRAW_ON
                    ? mPaymentSchedule.getWithdrawal()
                    : mPaymentSchedule.getArrival());
    }
}
