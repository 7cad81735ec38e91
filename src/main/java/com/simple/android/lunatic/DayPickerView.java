package com.simple.android.lunatic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.Calendar;

/**
 * A scrolling list of months, from the session's minimum date to its maximum, one
 * SimpleMonthView each.
 */
public class DayPickerView extends ListView {
    private DatePickerSession mSession;
    private SimpleMonthAdapter mAdapter;

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setVerticalScrollBarEnabled(false);
    }

    public void setSession(DatePickerSession session) {
        mSession = session;
        mAdapter = new SimpleMonthAdapter(getContext(), session);
        setAdapter(mAdapter);
        goTo(session.getSelectedDate(), false, false, true);
    }

    /**
     * Brings the month of a day into view.
     *
     * @param animate scroll there rather than jump
     * @param setSelected also make the day the selected one
     * @param forceScroll move even when the month is already on screen
     * @return whether the list moved
     */
    public boolean goTo(CalendarDay day, boolean animate, boolean setSelected, boolean forceScroll) {
        if (setSelected) {
            mAdapter.setSelectedDay(day);
        }
        Calendar minDate = mSession.getSettings().getMinDate();
        int position = (day.year - minDate.get(Calendar.YEAR)) * SimpleMonthAdapter.MONTHS_IN_YEAR
                + day.month - minDate.get(Calendar.MONTH);
        position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
        boolean visible = position >= getFirstVisiblePosition() && position <= getLastVisiblePosition()
                && getChildCount() > 0;
        if (visible && !forceScroll) {
            return false;
        }
        if (animate) {
            smoothScrollToPositionFromTop(position, 0);
        } else {
            setSelection(position);
        }
        return true;
    }
}
