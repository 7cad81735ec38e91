package com.drabelor.format;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Helpers for using dates in the ISO format, yyyy-MM-dd.
 */
public class IsoDateFormatter {
    private final static String ISO_8601_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * One pattern serves both parsing, through SimpleDateFormat, and formatting, through
     * FastDateFormat. Locale.US keeps the output independent of the device locale.
     */
    private final static String ISO_8601_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

    /**
     * Created lazily and kept per instance. SimpleDateFormat is not thread-safe, so one instance
     * must not parse on several threads at once.
     */
    private DateFormat mIsoDateParser;
    private DateFormat mIsoDateTimeParser;

    /**
     * @param dateTimeStr ISO 8601 formatted datetime string (ISO 8601 = 2015-05-23T00:00:00Z)
     * @return the ISO 8601 String parsed into a {@link Date} object
     * @throws ParseException if the string cannot be parsed
     */
    public Date parseDateTime(String dateTimeStr) throws ParseException {
        // Input that does not match the pattern raises ParseException instead of returning null.
        if (null == mIsoDateTimeParser) {
            mIsoDateTimeParser = new SimpleDateFormat(ISO_8601_DATE_TIME_FORMAT, Locale.US);
        }
        return mIsoDateTimeParser.parse(dateTimeStr);
    }

    /**
     * @param dateStr ISO 8601 formatted date string (ISO 8601 = 2015-06-18)
     * @return the ISO 8601 String parsed into a {@link Date} object
     * @throws ParseException if the string cannot be parsed
     */
    public Date parseDate(String dateStr) throws ParseException {
        if (null == mIsoDateParser) {
            mIsoDateParser = new SimpleDateFormat(ISO_8601_DATE_FORMAT, Locale.US);
        }
        return mIsoDateParser.parse(dateStr);
    }

    /**
     * Format a {@link Date} into an ISO 8601 formatted string.
     * Example: {@code 2015-05-23T00:00:00Z}
     * @param date A {@link Date} to format.
     * @return ISO8601 formatted string (yyyy-MM-dd'T'HH:mm:ssZZZZZ)
     */
    public static String formatDateTime(Date date) {
        // Uses the shared cached FastDateFormat, so these static methods can be called from any
        // thread.
        FastDateFormat format = DateFormatter.getFormatterWithFormat(ISO_8601_DATE_TIME_FORMAT, Locale.US);
        return format.format(date);
    }

    /**
     * Format a {@link Date} into an ISO 8601 formatted date string.
     * Example: {@code 2015-05-23}
     * @param date A {@link Date} to format.
     * @return ISO8601 formatted date string (yyyy-MM-dd)
     */
    public static String formatDate(Date date) {
        FastDateFormat format = DateFormatter.getFormatterWithFormat(ISO_8601_DATE_FORMAT, Locale.US);
        return format.format(date);
    }

}
