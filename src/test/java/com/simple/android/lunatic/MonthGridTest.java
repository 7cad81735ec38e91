/*
 * Tests the lunatic date picker: Utils.getDaysInMonth across leap and non-leap years, and a
 * SimpleMonthView inflated from its layout, bound to a DatePickerSession and sized 700 pixels
 * wide. The tap helper turns a column and row into the centre point of that cell and sends one
 * ACTION_UP, while the listener records which days the view reports. The assertions check that
 * days outside the session's limits, or refused by its filter, fire no click.
 */
package com.simple.android.lunatic;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MonthGridTest {

    @Test
    public void daysInMonthFollowTheGregorianLeapYears() {
        // 2024 is divisible by 4, 1900 is a century year not divisible by 400, and 2000 is
        // divisible by 400, so February has 29, 28 and 29 days.
        assertEquals(29, Utils.getDaysInMonth(2024, Calendar.FEBRUARY));
        assertEquals(28, Utils.getDaysInMonth(1900, Calendar.FEBRUARY));
        assertEquals(29, Utils.getDaysInMonth(2000, Calendar.FEBRUARY));
        assertEquals(30, Utils.getDaysInMonth(2023, Calendar.APRIL));
        assertEquals(31, Utils.getDaysInMonth(2023, Calendar.DECEMBER));
    }

    @Test
    public void aMonthGridReportsOnlyTheDaysTheSessionAllows() {
        Calendar min = Calendar.getInstance();
        min.set(2026, Calendar.MARCH, 10);
        Calendar max = Calendar.getInstance();
        max.set(2026, Calendar.MARCH, 31);
        DatePickerSettings settings = new DatePickerSettings.Builder().setMinDate(min).setMaxDate(max)
                .setFirstDayOfWeek(Calendar.SUNDAY).build();
        // The session opens on the 12th, inside the 10 to 31 range the settings allow.
        DatePickerSession session = new DatePickerSession(settings, 2026, Calendar.MARCH, 12);
        session.setDateEnabledFilter(new DatePickerSession.DateEnabledFilter() {
            @Override
            public boolean isDateEnabled(DatePickerSession s, int year, int month, int day) {
                return day != 13;
            }
        });

        // Inflating with a null parent leaves the sizing to the explicit measure and layout calls
        // below.
        SimpleMonthView view = (SimpleMonthView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.simple_month_view, null);
        view.setSession(session);
        HashMap<String, Integer> params = new HashMap<String, Integer>();
        params.put("year", 2026);
        params.put("month", Calendar.MARCH);
        params.put("week_start", Calendar.SUNDAY);
        // The month is given as Calendar's zero-based constant, as are the other values of this
        // map of named integers.
        view.setMonthParams(params);
        // The width is fixed at 700 and the height left unspecified, so the view chooses its own
        // height; layout then applies that measured height, which tap divides into rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 700, view.getMeasuredHeight());
        final List<Integer> tapped = new ArrayList<Integer>();
        view.setOnDayClickListener(new SimpleMonthView.OnDayClickListener() {
            @Override
            public void onDayClick(SimpleMonthView v, CalendarDay day) {
                tapped.add(day.day);
            }
        });

        // March 2026 starts on a Sunday: the 9th, 12th and 13th are in the second week, columns 1,
        // 4 and 5. The 9th is before the minimum and the filter refuses the 13th.
        tap(view, 1, 1);
        tap(view, 4, 1);
        tap(view, 5, 1);
        assertEquals(1, tapped.size());
        assertEquals(12, (int) tapped.get(0));
    }

    public static void tap(SimpleMonthView view, int column, int row) {
        // The space under the header is split into seven equal bands; row is offset by one, so row
        // 0 lands in the second band and the first band is never tapped.
        int rows = 7;
        float header = RuntimeEnvironment.getApplication().getResources().getDimension(R.dimen.month_list_item_header_height);
        float rowHeight = (view.getHeight() - header) / rows;
        // With a 700-pixel width each column is 100 wide, so column 4 is tapped at x = 450.
        float x = view.getWidth() / 7f * (column + 0.5f);
        float y = header + rowHeight * (row + 1.5f);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent; the test relies on the view reporting a day from that event
        // alone.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
