package com.simple.android.lunatic;

/**
 * One day of the calendar, with Calendar's 0-based month, and whether the session lets it be
 * picked.
 */
public class CalendarDay {
    public final boolean enabled;
    public final int year;
    public final int month;
    public final int day;

    public CalendarDay(boolean enabled, int year, int month, int day) {
        this.enabled = enabled;
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
