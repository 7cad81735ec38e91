package com.drabelor.format;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class formats a date in a short human-readable string. Dates from the
 * current year omit the year, dates from other years include it.
 *
 *  current year  - Sep 7
 *  other years   - Jan 13, 2014
 */
public class ShortHumanDateFormatter {
    public enum DateStyle {
        OTHER_YEAR, CURRENT_YEAR
    }

    /**
     * Scratch calendars shared by all calls. The getDateStyle methods are synchronized because
     * they overwrite both.
     */
    private Calendar mCalendar1 = new GregorianCalendar();
    private Calendar mCalendar2 = new GregorianCalendar();

    public synchronized DateStyle getDateStyle(Date date, long nowMillis) {
        mCalendar1.setTimeInMillis(date.getTime());
        mCalendar2.setTimeInMillis(nowMillis);

        DateStyle dateStyle;
        // Only the calendar year in the default time zone counts, so a future date in this year is
        // still CURRENT_YEAR.
        if (mCalendar1.get(Calendar.YEAR) - mCalendar2.get(Calendar.YEAR) != 0) {
            dateStyle = DateStyle.OTHER_YEAR;
        } else {
            dateStyle = DateStyle.CURRENT_YEAR;
        }
        return dateStyle;
    }

    public synchronized DateStyle getDateStyle(Date date) {
        return getDateStyle(date, System.currentTimeMillis());
    }

    public String formatDate(Date dateTime) {
        String dateString;
        switch (getDateStyle(dateTime)) {
            case OTHER_YEAR:
                dateString = DateFormatter.getFormatterWithFormat("MMM d, yyyy").format(dateTime);
                break;
            case CURRENT_YEAR:
                // The normal case, like May 31
                dateString = DateFormatter.getFormatterWithFormat("MMM d").format(dateTime);
                break;
            // Cannot be reached with the two current styles. It mirrors OTHER_YEAR so any new
            // style still shows the year.
            default:
                dateString = DateFormatter.getFormatterWithFormat("MMM d, yyyy").format(dateTime);
                break;
        }
        return dateString;
    }
}
