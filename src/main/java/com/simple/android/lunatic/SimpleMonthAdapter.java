package com.simple.android.lunatic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Calendar;
import java.util.HashMap;

/**
 * An adapter for a list of {@link SimpleMonthView} items.
 */
public class SimpleMonthAdapter extends BaseAdapter implements SimpleMonthView.OnDayClickListener {
    /**
     * Each list position is one month, counted from the month of the minimum date. Both the
     * minimum and maximum months are included.
     */
    protected static final int MONTHS_IN_YEAR = 12;

    private final DatePickerSession mSession;
    private final LayoutInflater mInflater;

    /**
     * Creates a new adapter for the given context and date picker session.
     */
    public SimpleMonthAdapter(Context context, DatePickerSession session) {
        // Initialize fields.
        mInflater = LayoutInflater.from(context);
        mSession = session;

        // Passes the session's own selected date through setSelectedDay so that the session and
        // the list agree from the start. The session must already hold a selected date.
        setSelectedDay(mSession.getSelectedDate());
    }

    /**
     * Updates the selected day and related parameters.
     *
     * @param day The day to highlight
     */
    public void setSelectedDay(CalendarDay day) {
        mSession.setSelectedDay(day.year, day.month, day.day);
        notifyDataSetChanged();
    }

    /**
     * Returns whether the selected day lies in the given year and month.
     */
    private boolean isSelectedDayInMonth(int year, int month) {
        CalendarDay selectedDay = mSession.getSelectedDate();
        return selectedDay.year == year && selectedDay.month == month;
    }

    @Override
    public int getCount() {
        Calendar minDate = mSession.getSettings().getMinDate();
        Calendar maxDate = mSession.getSettings().getMaxDate();

        // Inclusive month span. For example, a minimum in month 10 of year Y and a maximum in
        // month 1 of year Y+1 give 1 * 12 + 1 + 1 - 10 = 4 rows.
        return ((maxDate.get(Calendar.YEAR) - minDate.get(Calendar.YEAR)) * MONTHS_IN_YEAR)
                + maxDate.get(Calendar.MONTH) + 1 - minDate.get(Calendar.MONTH);
    }

    @Override
    public Object getItem(int position) {
        // There are no item objects. A row is identified only by its position, which getItemId
        // returns.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleMonthView v;
        HashMap<String, Integer> drawingParams = null;
        if (convertView != null) {
            // Recycled views come only from this adapter, so the cast holds.
            v = (SimpleMonthView) convertView;
            // We store the drawing parameters in the view so it can be recycled
            drawingParams = (HashMap<String, Integer>) v.getTag();
        } else {
            v = (SimpleMonthView) mInflater.inflate(R.layout.simple_month_view, parent, false);
            v.setSession(mSession);
            // Set up the new view
            v.setClickable(true);
            v.setOnDayClickListener(this);
        }
        if (drawingParams == null) {
            drawingParams = new HashMap<String, Integer>();
        }
        // A recycled view's map still holds the previous month's values, so it is emptied before
        // refilling.
        drawingParams.clear();

        final Calendar minDate = mSession.getSettings().getMinDate();
        final Calendar firstDay = (Calendar) minDate.clone();
        // Calendar.add carries into the year. For example, position 2 from month 10 gives month 0
        // of the next year.
        firstDay.add(Calendar.MONTH, position);
        final int month = firstDay.get(Calendar.MONTH);
        final int year = firstDay.get(Calendar.YEAR);

        // -1 means the selected day is not in this month.
        int selectedDay = -1;
        if (isSelectedDayInMonth(year, month)) {
            selectedDay = mSession.getSelectedDate().day;
        }

        v.requestLayout();
        drawingParams.put("selected_day", selectedDay);
        drawingParams.put("year", year);
        drawingParams.put("month", month);
        drawingParams.put("week_start", mSession.getSettings().getFirstDayOfWeek());
        v.setMonthParams(drawingParams);
        v.reuse();
        return v;
    }

    @Override
    public void onDayClick(SimpleMonthView view, CalendarDay day) {
        if (day != null) {
            // Taps that do not resolve to a day are ignored.
            onDayTapped(day);
        }
    }

    /**
     * Selects the tapped day and notifies the session.
     *
     * @param day The day that was tapped
     */
    private void onDayTapped(CalendarDay day) {
        // Calculate and update the selected value
        setSelectedDay(day);

        // Perform a callback as appropriate
        mSession.notifyDateSelected();
    }
}
