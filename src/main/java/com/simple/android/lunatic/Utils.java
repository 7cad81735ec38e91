package com.simple.android.lunatic;

import java.util.Calendar;

/**
 * Calendar arithmetic shared by the picker's views.
 */
public class Utils {

    private Utils() {
    }

    /**
     * The number of days in a month, with Calendar's 0-based month: February has 29 days in leap
     * years of the Gregorian calendar.
     */
    public static int getDaysInMonth(int year, int month) {
        switch (month) {
            case Calendar.FEBRUARY:
                boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leap ? 29 : 28;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
            default:
                throw new IllegalArgumentException("Invalid month " + month);
        }
    }
}
