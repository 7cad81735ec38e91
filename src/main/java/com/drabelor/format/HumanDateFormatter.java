/*
 * Formats a date with one of four patterns, chosen by how the date relates to the current time.
 * getDateStyle picks the category in a fixed order: future, then the last seven days as
 * SFDateUtils judges them, then same calendar year, then any other year. The two calendar fields
 * are shared scratch objects, so the style methods are synchronized. formatDate formats outside
 * that lock through cached FastDateFormat instances in the default locale.
 */
package com.drabelor.format;

import android.content.Context;
import android.content.res.Resources;

import com.drabelor.util.SFDateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class formats a date in a human-readable string, depending on how
 * it relates to the current date:
 *
 *  future           - Tuesday, September 8, 2015
 *  last seven days  - Tuesday, September 8
 *  current year     - February 8
 *  prior years      - February 8, 2001
 */
public class HumanDateFormatter {
    public enum DateStyle {
        FUTURE, LAST_SEVEN_DAYS, CURRENT_YEAR, PAST_YEAR
    }

    public enum TimeStyle {
        FUTURE, JUST_NOW, TODAY, LAST_SEVEN_DAYS, DEFAULT
    }

    /**
     * Scratch calendars reused by every getDateStyle call. The first holds the date being
     * classified and the second holds the reference time.
     */
    private Calendar mCalendar1 = new GregorianCalendar();
    private Calendar mCalendar2 = new GregorianCalendar();

    private final Resources mResources;
    private final DateFormatter mDateFormatter;

    public HumanDateFormatter(Context context) {
        mResources = context.getResources();
        mDateFormatter = new DateFormatter(context);
    }

    /**
     * nowMillis lets a caller fix the reference time. Checks run in order and the first match
     * wins, so the year comparison only sees dates that are neither future nor within the last
     * seven days.
     */
    public synchronized DateStyle getDateStyle(Date date, long nowMillis) {
        mCalendar1.setTimeInMillis(date.getTime());
        mCalendar2.setTimeInMillis(nowMillis);

        DateStyle dateStyle;

        if (SFDateUtils.isInFuture(mCalendar1, mCalendar2)) {
            dateStyle = DateStyle.FUTURE;
        } else if (SFDateUtils.isWithinLastSevenDays(mCalendar1, mCalendar2)) {
            dateStyle = DateStyle.LAST_SEVEN_DAYS;
        } else {
            // Compares calendar years in the default time zone. A date from an earlier or later
            // year that passed both earlier checks becomes PAST_YEAR.
            if (mCalendar1.get(Calendar.YEAR) == mCalendar2.get(Calendar.YEAR)) {
                dateStyle = DateStyle.CURRENT_YEAR;
            } else {
                dateStyle = DateStyle.PAST_YEAR;
            }
        }

        return dateStyle;
    }

    public synchronized DateStyle getDateStyle(Date date) {
        return getDateStyle(date, System.currentTimeMillis());
    }

    /**
     * Each pattern is fetched through DateFormatter's cache keyed by pattern and default locale,
     * so repeated calls reuse one formatter per pattern. The switch default shares the PAST_YEAR
     * pattern.
     */
    public String formatDate(Date dateTime) {
        String dateString;
        switch (getDateStyle(dateTime)) {
            case FUTURE:
                dateString = DateFormatter
                        .getFormatterWithFormat("EEEE, MMMM d, yyyy")
                        .format(dateTime);
                break;
            case LAST_SEVEN_DAYS:
                // In last seven days
                dateString = DateFormatter
                        .getFormatterWithFormat("EEEE, MMMM d")
                        .format(dateTime);
                break;
            case CURRENT_YEAR:
                // The normal case, like May 31
                dateString = DateFormatter
                        .getFormatterWithFormat("MMMM d")
                        .format(dateTime);
                break;
            case PAST_YEAR:
            default:
                dateString = DateFormatter
                        .getFormatterWithFormat("MMMM d, yyyy")
                        .format(dateTime);
                break;
        }
        return dateString;
    }
}
