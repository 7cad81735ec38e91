/*
 * Runs one step of a flow, where a calendar picker offers withdrawal dates for a linked account
 * transfer. The flow binds the direction, any chosen schedule, and the inbound and outbound
 * schedule sets into the annotated fields. The active set comes either from onActivityCreated,
 * picked by direction, or from a later setTransferSchedules call. That set bounds the calendar by
 * its first and last withdrawal dates and enables only the dates it holds. A picked day looks up
 * its schedule, refreshes the two date labels and posts StepCompleted, then NextStepRequested.
 */
package com.drabelor.ui.external_accounts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFTransferSchedule;
import com.drabelor.event.BusProvider;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;
import com.drabelor.http.SFTransferSchedulesResponse;
import com.drabelor.util.ThemeUtils;
import com.simple.android.lunatic.DatePickerSession;
import com.simple.android.lunatic.DatePickerSettings;
import com.simple.android.lunatic.DayPickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Flow step for the date of a linked account transfer. Only the withdrawal dates that the
 * settlement schedules of the transfer's direction offer can be picked; a pick selects that
 * schedule and ends the step.
 */
public class PickTransferDateStepFragment extends Fragment {

    public static final String KEY_DIRECTION = "direction";
    public static final String KEY_SCHEDULE = "schedule";
    public static final String KEY_INBOUND_SCHEDULES = "inbound_schedules";
    public static final String KEY_OUTBOUND_SCHEDULES = "outbound_schedules";

    /**
     * Formats as full month name and day, e.g. "March 5", in US English whatever the device
     * locale.
     */
    private static final SimpleDateFormat sSelectedDateFormat = new SimpleDateFormat("MMMM d", Locale.US);

    @BoundField(KEY_DIRECTION)
    private LinkedAccountTransferFlowController.TransferDirection mDirection;
    @BoundField(KEY_SCHEDULE)
    private SFTransferSchedule mSchedule;
    @BoundField(KEY_INBOUND_SCHEDULES)
    private SFTransferSchedulesResponse mInboundSchedules;
    @BoundField(KEY_OUTBOUND_SCHEDULES)
    private SFTransferSchedulesResponse mOutboundSchedules;

    /**
     * The set in use, null until setTransferSchedules runs; the date filter and the selection
     * listener read it only after a session built from it exists.
     */
    private SFTransferSchedulesResponse mSchedules;
    private DayPickerFragment mDayPickerFragment;
    private TextView mWithdrawOnView;
    private TextView mDepositOnView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.payment_date_picker_fragment, container, false);
        mWithdrawOnView = (TextView) root.findViewById(R.id.payment_withdraw_on);
        mDepositOnView = (TextView) root.findViewById(R.id.payment_delivered_by);
        root.findViewById(R.id.calendar_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until schedules arrive the day picker has no session, so a header tap does
                // nothing.
                if (mSchedules != null) {
                    mDayPickerFragment.jumpToSelected();
                }
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the child fragment manager has already restored the picker under
        // R.id.calendar, so it is reused rather than a second one being added.
        mDayPickerFragment = (DayPickerFragment) getChildFragmentManager().findFragmentById(R.id.calendar);
        if (mDayPickerFragment == null) {
            mDayPickerFragment = new DayPickerFragment();
        }
        // Both sets must be bound; TO_SIMPLE takes the inbound set, and any other direction, null
        // included, takes the outbound one.
        if (mInboundSchedules != null && mOutboundSchedules != null) {
            setTransferSchedules(mDirection == LinkedAccountTransferFlowController.TransferDirection.TO_SIMPLE
                    ? mInboundSchedules : mOutboundSchedules);
        }
    }

    /**
     * The schedules of the transfer's direction; a flow that had none yet hands them over when
     * they arrive.
     */
    public void setTransferSchedules(SFTransferSchedulesResponse schedules) {
        // Needs onActivityCreated to have run first, since it uses mDayPickerFragment and the date
        // views set up there.
        mSchedules = schedules;

        Calendar calendar = Calendar.getInstance();
        DatePickerSettings.Builder settings = new DatePickerSettings.Builder();
        calendar.setTime(schedules.getFirstWithdrawalDate());
        settings.setMinDate(calendar);
        calendar.setTime(schedules.getLastWithdrawalDate());
        settings.setMaxDate(calendar);
        settings.setFirstDayOfWeek(Calendar.SUNDAY);
        settings.setHapticFeedbackEnabled(true);

        // A schedule kept from an earlier visit keeps its day highlighted, e.g. on return from the
        // review screen; otherwise the first withdrawal date is preselected.
        Date selected = mSchedule != null ? mSchedule.getLocalWithdrawal() : schedules.getFirstWithdrawalDate();
        calendar.setTime(selected);
        DatePickerSession session = new DatePickerSession(settings.build(),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        session.setSelectedDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        session.setDateEnabledFilter(mWithdrawalDateFilter);
        session.addOnDateSelectedListener(mOnDateSelectedListener);
        session.setMonthTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceBook));
        session.setWeekdayTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceLight));
        session.setNumberTypeface(ThemeUtils.getTypeface(getActivity(), R.attr.typefaceMedium));

        // The picker is attached only once; a later call just swaps in the new session and
        // refreshes the labels.
        if (!mDayPickerFragment.isAdded()) {
            FragmentTransaction tx = getChildFragmentManager().beginTransaction();
            tx.replace(R.id.calendar, mDayPickerFragment);
            tx.commit();
        }
        mDayPickerFragment.setSession(session);
        populateDateViews();
    }

    private void populateDateViews() {
        if (mSchedule != null) {
            // With no schedule chosen the labels keep whatever text the layout gives them.
            mWithdrawOnView.setText(sSelectedDateFormat.format(mSchedule.getLocalWithdrawal()));
            mDepositOnView.setText(sSelectedDateFormat.format(mSchedule.getLocalDeposit()));
        }
    }

    private final DatePickerSession.DateEnabledFilter mWithdrawalDateFilter = new DatePickerSession.DateEnabledFilter() {
        private final Calendar mCalendar = Calendar.getInstance();

        @Override
        public boolean isDateEnabled(DatePickerSession session, int year, int month, int day) {
            // The day becomes local midnight; the milliseconds are cleared separately because this
            // six-argument set leaves them at their old value.
            mCalendar.set(year, month, day, 0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            return mSchedules.withdrawalDateExists(mCalendar.getTime());
        }
    };

    private final DatePickerSession.OnDateSelectedListener mOnDateSelectedListener = new DatePickerSession.OnDateSelectedListener() {
        private final Calendar mCalendar = Calendar.getInstance();

        @Override
        public void onDateSelected(DatePickerSession session, int year, int month, int day) {
            mCalendar.set(year, month, day, 0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            // The bound field is set before StepCompleted, so the flow reads the new schedule.
            mSchedule = mSchedules.getScheduleForWithdrawalDate(mCalendar.getTime());
            // The labels update before the flow moves on, so they already show the pick if this
            // step is shown again.
            populateDateViews();
            BusProvider.post(new FlowEvents.StepCompleted(PickTransferDateStepFragment.this));
            BusProvider.post(new FlowEvents.NextStepRequested());
        }
    };
}
