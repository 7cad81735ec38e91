/*
 * Answers calendar questions about dates and instants: whether a time is within a minute of now,
 * whether it falls on the same day, week or year as another, whether it lies within seven days or
 * a given period, and whether it is in the future. It also names weekdays and months, adds ordinal
 * suffixes, converts a date to local midnight and parses HTTP dates. The Date and millisecond
 * overloads copy their instants into two shared static calendars, and each method that writes
 * those calendars is synchronized on the class. The Calendar overloads read the caller's calendars
 * directly.
 */
package com.drabelor.util;

import com.drabelor.format.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;

public class SFDateUtils {
	/**
	 * 60,000 ms, which makes ONE_HOUR 3,600,000 ms.
	 */
	public static final long SIXTY_SECONDS = 60 * DateUtils.MILLIS_PER_SECOND;
	public static final long ONE_HOUR = 60 * SIXTY_SECONDS;

	/**
	 * A shared formatter whose time zone midnightInLocalTimeZone switches, which is why that
	 * method is synchronized.
	 */
	private static final SimpleDateFormat
			DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final FastDateFormat
			DAY_OF_WEEK_FORMAT = DateFormatter.getFormatterWithFormat("EEEE", Locale.US),
			MONTH_FORMAT = DateFormatter.getFormatterWithFormat("MMMM", Locale.US);

	/**
	 * Scratch calendars that the synchronized Date overloads overwrite on each call.
	 */
	private static Calendar sCalendar1, sCalendar2;

	private SFDateUtils() {
	}

	/**
	 * Suffixes indexed by last digit, 0 to 9. The teens are handled separately in inflect.
	 */
	private static final String[] INFLECTIONS = {
			"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"
	};

	static {
		sCalendar1 = Calendar.getInstance();
		sCalendar2 = Calendar.getInstance();
	}

	public static boolean isJustNow(Calendar cal, long from) {
		long time = cal.getTimeInMillis();
		// Uses the absolute difference, so a time up to a minute in the future also counts.
		return Math.abs(from - time) < SIXTY_SECONDS;
	}

	public static boolean isJustNow(Calendar cal) {
		return isJustNow(cal, System.currentTimeMillis());
	}

	public static boolean isJustNow(Date d, long from) {
		return Math.abs(from - d.getTime()) < SIXTY_SECONDS;
	}

	public static boolean isJustNow(Date d) {
		return isJustNow(d, System.currentTimeMillis());
	}

	public static boolean isToday(Date d, long from) {
		// Compares calendar days in the default time zone.
		return DateUtils.isSameDay(d, new Date(from));
	}

	public static boolean isToday(Date d) {
		return isToday(d, System.currentTimeMillis());
	}

	public static synchronized boolean isToday(Calendar cal, long from) {
		// Copies only the instant. The shared calendar keeps the default time zone, so the day is
		// judged there and not in the zone of cal.
		sCalendar1.setTime(cal.getTime());
		sCalendar2.setTimeInMillis(from);

		return DateUtils.isSameDay(sCalendar1, sCalendar2);
	}

	public static boolean isToday(Calendar cal) {
		return isToday(cal, System.currentTimeMillis());
	}

	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		return DateUtils.isSameDay(cal1, cal2);
	}

	public static synchronized boolean isSameDay(Date d1, Date d2) {
		sCalendar1.setTime(d1);
		sCalendar2.setTime(d2);

		return isSameDay(sCalendar1, sCalendar2);
	}

	/**
	 * Week numbers are only compared within one YEAR, so two days of a week that straddles New
	 * Year never match. Late December days can count as week 1, so the days must also lie less
	 * than seven days apart.
	 */
	public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
		return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR) &&
				Math.abs(cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR)) < 7;
	}

	public static synchronized boolean isSameWeek(Date d1, Date d2) {
		sCalendar1.setTime(d1);
		sCalendar2.setTime(d2);

		return isSameWeek(sCalendar1, sCalendar2);
	}

	public static boolean isSameYear(Calendar cal1, Calendar cal2) {
		return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
	}

	public static synchronized boolean isSameYear(Date d1, Date d2) {
		sCalendar1.setTime(d1);
		sCalendar2.setTime(d2);

		return isSameYear(sCalendar1, sCalendar2);
	}

	public static boolean isWithinLastSevenDays(Calendar cal1, Calendar cal2) {
		boolean result = true;

		// Precondition: cal1 must not be later than cal2.
		if (cal1.after(cal2)) {
			throw new IllegalArgumentException(String.format("Expected %s to be before %s!", cal1.getTime(), cal2.getTime()));
		}

		int year1 = cal1.get(Calendar.YEAR);
		int year2 = cal2.get(Calendar.YEAR);
		int day1 = cal1.get(Calendar.DAY_OF_YEAR);
		int day2 = cal2.get(Calendar.DAY_OF_YEAR);

		if (year2 == year1) {
			result = (day2 - day1 < 7);
		} else if (year2 - year1 == 1) { // cal2 is in the year following cal1's year.
			// Counts across New Year by adding the length of cal1's year. Day 364 of a 365-day
			// year followed by day 2 gives 2 - 364 + 365 = 3, which is within seven days.
			result = (day2 - day1 + cal1.getActualMaximum(Calendar.DAY_OF_YEAR)) < 7;
		} else {
			// Dates two or more years apart are never within seven days.
			result = false;
		}

		return result;
	}

	public static synchronized boolean isWithinLastSevenDays(Date d, long from) {
		sCalendar1.setTime(d);
		sCalendar2.setTimeInMillis(from);

		return isWithinLastSevenDays(sCalendar1, sCalendar2);
	}

	public static boolean isWithinLastSevenDays(Date d) {
		return isWithinLastSevenDays(d, System.currentTimeMillis());
	}

	public static boolean isWithinPeriod(long timeMillis, long period) {
		boolean result = true;

		// The time must not be after now. It then counts as within the period when it is later
		// than now minus the period, so a period of ONE_HOUR accepts anything from the last hour.
		if (isInFuture(timeMillis)) {
			throw new IllegalArgumentException(String.format("Expected %s to be before current time!", timeMillis));
		}

		long now = System.currentTimeMillis();
		result = ((now - period) < timeMillis);

		return result;
	}

	public static boolean isInFuture(Calendar cal1, Calendar cal2) {
		return cal1.after(cal2);
	}

	public static synchronized boolean isInFuture(Date d, long from) {
		sCalendar1.setTime(d);
		sCalendar2.setTimeInMillis(from);

		return isInFuture(sCalendar1, sCalendar2);
	}

	public static boolean isInFuture(Date d) {
		return isInFuture(d, System.currentTimeMillis());
	}

	public static boolean isInFuture(long timeMillis) {
		return timeMillis > System.currentTimeMillis();
	}

	public static String getWeekdayName(Date date) {
		return DAY_OF_WEEK_FORMAT.format(date);
	}

	public static String getInflectedDayOfMonth(Date date) {
		return inflect(getMonthDay(date));
	}

	public static String getMonthName(Date date) {
		return MONTH_FORMAT.format(date);
	}

	public static String getInflectedWeekdayInMonth(Date date) {
		int n = getWeekdayInMonth(date);
		// A value of -1 marks the month's final occurrence of that weekday. For example, a fourth
		// Friday that is the last Friday of its month yields Last.
		return n == -1 ? "Last" : inflect(n);
	}


	/**
	 * Takes the calendar date of {@code date} in {@code src} and returns midnight of that date
	 * in the default time zone.
	 */
	public static synchronized Date midnightInLocalTimeZone(Date date, TimeZone src) throws ParseException {
		// Formats the date as yyyy-MM-dd in the source zone. It then resets the zone so that the
		// parse reads that day as local midnight and later callers find the default zone.
		DATE_FORMAT.setTimeZone(src);
		String midnight = DATE_FORMAT.format(date);
		DATE_FORMAT.setTimeZone(TimeZone.getDefault());

		return DATE_FORMAT.parse(midnight);
	}

	public static Date getMidnightUtc() {
		// Truncates the current UTC time to the start of its day, giving 00:00 UTC today.
		Calendar cal = DateUtils.truncate(Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US), Calendar.DATE);
		return cal.getTime();
	}

	/* Parses an HTTP date using the RFC 1123 pattern. */
	public static Date parseHttpDate(String dateString) throws DateTimeParseException {
		ZonedDateTime parsed = ZonedDateTime.parse(dateString, DateTimeFormatter.RFC_1123_DATE_TIME);
		// Converts the parsed time's epoch seconds to milliseconds. The RFC 1123 pattern carries
		// no fraction of a second.
		return new Date(parsed.toEpochSecond() * 1_000);
	}

	/**
	 * Numbers from 10 to 19 take th. Otherwise the last digit picks the suffix: 23 % 10 = 3 gives
	 * 23rd.
	 */
	private static String inflect(int n) {
		// 1, 2, 3 -> st, nd, rd
		// 4, 5, 6, 7, 8, 9, 10, 14 -> th
		// 11, 12, 13 -> th
		return (n > 9 && n < 20) ? n + "th" : (n + INFLECTIONS[n % 10]);
	}

	private static int getMonthDay(Date date) {
		// toCalendar builds a new calendar in the default zone, so the day number is local.
		return DateUtils.toCalendar(date).get(Calendar.DAY_OF_MONTH);
	}

	private static int getWeekdayInMonth(Date date) {
		Calendar cal = DateUtils.toCalendar(date);
		int res = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		// Setting -1 moves the copy to the last occurrence of the same weekday in the month.
		// Reading the field again gives that occurrence's ordinal.
		cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1); // last one of whatever
		// The date is the last such weekday when its own ordinal matches that ordinal.
		if (res == cal.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
			res = -1;
		}
		return res;
	}
}
