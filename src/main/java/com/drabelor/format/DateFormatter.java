package com.drabelor.format;

import android.content.Context;
import android.util.LruCache;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Helper for localizing Date and DateTime.
 *
 * Requires a context and obeys the user's date and time format preferences.
 * Also provides cached, thread safe {@link FastDateFormat} objects for custom patterns.
 */
public class DateFormatter {
    /**
     * Holds at most 12 patterns. The key joins pattern and locale, so one pattern used in two
     * locales takes two entries.
     */
    private static LruCache<String, FastDateFormat> sFormatterCache = new LruCache<>(12);

    private final DateFormat mDateFormat;
    private final DateFormat mMediumDateFormat;
    private final DateFormat mTimeFormat;
    private final boolean mIs24HourFormat;

    /**
     * Reads the user's date and time preferences once. An instance built before the user changes
     * them keeps the old formats.
     */
    public DateFormatter(Context context) {
        mDateFormat = android.text.format.DateFormat.getDateFormat(context);
        mMediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        mIs24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * Gets a {@link String} containing the date of the given {@link Date}
     * formatted according to the device's localization
     * @param date the date to format
     * @return formatted date
     */
    public String formatDate(Date date) {
        return mDateFormat.format(date);
    }

    /**
     * Gets a {@link String} containing the medium date of the given {@link Date}
     * formatted according to the device's localization
     * @param date the date to format
     * @return formatted date
     */
    public String formatMediumDate(Date date) {
        return mMediumDateFormat.format(date);
    }

    /**
     * Gets a {@link String} containing the time of the given {@link Date}
     * formatted according to the device's localization
     * @param date the date to format
     * @return formatted time
     */
    public String formatTime(Date date) {
        return mTimeFormat.format(date);
    }

    /**
     * Gets a {@link String} containing the date and time of the given {@link Date}
     * formatted according to the device's localization
     * @param format SimpleDateFormat compatible pattern to use for date formatting
     * @param date the date to format
     * @param localized if true the time is placed before the date, otherwise after it
     * @return formatted date and time
     */
    public String formatDateWithTime(String format, Date date, boolean localized) {
        // The date part uses the given pattern in the default locale. The time part follows the
        // device's 12/24-hour setting, and a single space separates the two.
        StringBuilder sb = new StringBuilder();

        if (localized) {
            sb.append(mTimeFormat.format(date));
            sb.append(" ");
            sb.append(getFormatterWithFormat(format).format(date));
        } else {
            sb.append(getFormatterWithFormat(format).format(date));
            sb.append(" ");
            sb.append(mTimeFormat.format(date));
        }

        return sb.toString();
    }

    /**
     * Gets a {@link String} containing the date and time of the given {@link Date}
     * formatted according to the device's localization
     * @param format SimpleDateFormat compatible pattern to use for date formatting
     * @param date the date to format
     * @return formatted date and time
     */
    public String formatDateWithTime(String format, Date date) {
        // Date first, then time.
        return formatDateWithTime(format, date, false);
    }

    /**
     * @return <code>true</code> if user prefers 24-hour format
     */
    public boolean is24HourFormat() {
        return mIs24HourFormat;
    }

    /**
     * Helper that builds a cached {@link FastDateFormat}. Like {@link java.text.SimpleDateFormat} but thread safe.
     * @param format simple {@link FastDateFormat} string
     * @param locale locale
     * @return {@link FastDateFormat} object
     */
    public static FastDateFormat getFormatterWithFormat(String format, Locale locale) {
        // this should not make a large string
        String key = format + locale.toString();

        // The key is plain concatenation: "MMMM d" with Locale.US gives "MMMM den_US".
        FastDateFormat formatter = sFormatterCache.get(key);
        // double-checked locking
        if (formatter == null) {
            // The second lookup under the class lock stops two threads from both building and
            // inserting a formatter for the same key.
            synchronized (DateFormatter.class) {
                formatter = sFormatterCache.get(key);
                if (formatter == null) {
                    formatter = FastDateFormat.getInstance(format, locale);
                    sFormatterCache.put(key, formatter);
                }
            }
        }
        return formatter;
    }

    /**
     * Helper that builds a cached {@link FastDateFormat}. Like {@link java.text.SimpleDateFormat} but thread safe.
     * @param format simple {@link FastDateFormat} string
     * @return {@link FastDateFormat} object
     */
    public static FastDateFormat getFormatterWithFormat(String format) {
        // Uses the locale current at call time, so a locale change creates a new cache entry
        // instead of reusing the old one.
        return getFormatterWithFormat(format, Locale.getDefault());
    }
}
