/*
 * Holds the mutable state of one date picker: its settings, the selected date with an enabled
 * flag, typefaces, listeners and an optional enable filter. The selection setters compute the flag
 * through isDateEnabled, which checks the settings' min and max first and then the filter.
 * setSelectedYear clamps the day and the bounds using the shared scratch calendar mTestDate.
 * Setters never notify listeners; that happens only when the package-level notify methods are
 * called.
 */
package com.simple.android.lunatic;

import android.graphics.Typeface;

import java.util.Calendar;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class DatePickerSession {
    private final DatePickerSettings mSettings;

    /**
     * The first CalendarDay argument receives the result of isDateEnabled in the setters, but the
     * constructor passes true.
     */
    private CalendarDay mSelectedDate;
    private Typeface mYearTypeface;
    private Typeface mMonthTypeface;
    private Typeface mWeekdayTypeface;
    private Typeface mNumberTypeface;
    /**
     * A HashSet stores a listener added twice only once, and notification order is unspecified.
     */
    private HashSet<OnDateSelectedListener> mOnDateSelectedListeners;
    private HashSet<OnYearSelectedListener> mOnYearSelectedListeners;
    /**
     * When this is null, only the min and max bounds decide whether a date is enabled.
     */
    private DateEnabledFilter mDateEnabledFilter;
    /**
     * Scratch calendar used to compute dates and check them against
     * the min and max dates.
     */
    private Calendar mTestDate;

    /**
     * Months use java.util.Calendar numbering (January is 0). The initial date is flagged enabled
     * without checking bounds or filter.
     */
    public DatePickerSession(@NotNull DatePickerSettings settings,
            int selectedYear, int selectedMonth, int selectedDay) {
        mSettings = settings;
        mSelectedDate = new CalendarDay(true, selectedYear, selectedMonth, selectedDay);

        mOnDateSelectedListeners = new HashSet<>();
        mOnYearSelectedListeners = new HashSet<>();
        mTestDate = Calendar.getInstance();
        // The time fields are zeroed so comparisons with the min and max dates, which the Builder
        // defaults to midnight, depend on the day alone.
        mTestDate.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
        mTestDate.set(Calendar.MILLISECOND, 0);
    }

    public DatePickerSettings getSettings() {
        return mSettings;
    }

    public CalendarDay getSelectedDate() {
        return mSelectedDate;
    }

    public void setSelectedDay(int year, int month, int day) {
        // The date is stored even when out of range or filtered; only the flag records that.
        mSelectedDate = new CalendarDay(isDateEnabled(year, month, day), year, month, day);
    }

    public void setSelectedYear(int year) {
        // Must adjust date in case selected date is
        // Feb 29 and new year is not a leap year.
        mTestDate.set(mSelectedDate.year, mSelectedDate.month, mSelectedDate.day);
        // The day is clamped before YEAR changes. Otherwise a lenient Calendar holding Feb 29
        // would roll to Mar 1 when the year becomes a non-leap one.
        adjustDayInMonthIfNeeded(year, mTestDate.get(Calendar.MONTH));
        mTestDate.set(Calendar.YEAR, year);
        // A date outside the range is replaced by the bound itself, including the bound's time of
        // day.
        adjustToBoundsIfNeeded();

        // These values are read before isDateEnabled runs, because that call overwrites mTestDate.
        int resultYear = mTestDate.get(Calendar.YEAR);
        int resultMonth = mTestDate.get(Calendar.MONTH);
        int resultDay = mTestDate.get(Calendar.DAY_OF_MONTH);

        mSelectedDate = new CalendarDay(isDateEnabled(resultYear, resultMonth, resultDay),
                resultYear, resultMonth, resultDay);
    }

    public Typeface getYearTypeface() {
        return mYearTypeface;
    }

    public void setYearTypeface(Typeface yearTypeface) {
        mYearTypeface = yearTypeface;
    }

    public Typeface getMonthTypeface() {
        return mMonthTypeface;
    }

    public void setMonthTypeface(Typeface monthTypeface) {
        mMonthTypeface = monthTypeface;
    }

    public Typeface getWeekdayTypeface() {
        return mWeekdayTypeface;
    }

    public void setWeekdayTypeface(Typeface weekdayTypeface) {
        mWeekdayTypeface = weekdayTypeface;
    }

    public Typeface getNumberTypeface() {
        return mNumberTypeface;
    }

    public void setNumberTypeface(Typeface numberTypeface) {
        mNumberTypeface = numberTypeface;
    }

    public void setDateEnabledFilter(DateEnabledFilter dateEnabledFilter) {
        mDateEnabledFilter = dateEnabledFilter;
    }

    public void addOnDateSelectedListener(@NotNull OnDateSelectedListener listener) {
        mOnDateSelectedListeners.add(listener);
    }

    public void addOnYearSelectedListener(@NotNull OnYearSelectedListener listener) {
        mOnYearSelectedListeners.add(listener);
    }

    public boolean isDateEnabled(int year, int month, int day) {
        // This overwrites the shared mTestDate and changes only its date fields, keeping whatever
        // time of day it already holds.
        mTestDate.set(year, month, day);

        // Both bounds are inclusive, since before and after are strict; a date equal to the min
        // date is enabled.
        if (mTestDate.before(mSettings.getMinDate())
                || mTestDate.after(mSettings.getMaxDate())) return false;

        if (mDateEnabledFilter != null) {
            // The filter is consulted only for dates inside the bounds, and its answer is final.
            return mDateEnabledFilter.isDateEnabled(this, year, month, day);
        }
        return true;
    }

    /**
     * Reports the current selection values, not the values at the moment the date was set.
     */
    void notifyDateSelected() {
        for (OnDateSelectedListener listener : mOnDateSelectedListeners) {
            listener.onDateSelected(this, mSelectedDate.year, mSelectedDate.month, mSelectedDate.day);
        }
    }

    void notifyYearSelected() {
        for (OnYearSelectedListener listener : mOnYearSelectedListeners) {
            listener.onYearSelected(this, mSelectedDate.year);
        }
    }

    private void adjustDayInMonthIfNeeded(int year, int month) {
        int day = mTestDate.get(Calendar.DAY_OF_MONTH);
        // Uses the target year while mTestDate still holds the old one, so the month length
        // matches the year about to be set.
        int daysInMonth = Utils.getDaysInMonth(year, month);
        if (day > daysInMonth) {
            mTestDate.set(Calendar.DAY_OF_MONTH, daysInMonth);
        }
    }

    private void adjustToBoundsIfNeeded() {
        if (mTestDate.before(mSettings.getMinDate())) {
            mTestDate.setTimeInMillis(mSettings.getMinDate().getTimeInMillis());
        } else if (mTestDate.after(mSettings.getMaxDate())) {
            mTestDate.setTimeInMillis(mSettings.getMaxDate().getTimeInMillis());
        }
    }

    public interface OnDateSelectedListener {
        void onDateSelected(DatePickerSession session, int year, int month, int day);
    }

    public interface OnYearSelectedListener {
        void onYearSelected(DatePickerSession session, int year);
    }

    public interface DateEnabledFilter {
        boolean isDateEnabled(DatePickerSession session, int year, int month, int day);
    }
}
