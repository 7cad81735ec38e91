package com.drabelor.format;

import android.content.Context;

import com.drabelor.R;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.Period;
import org.threeten.bp.ZoneId;

/**
 * Formats a duration.
 */
public class FuzzyDurationFormatter {
    private Context mContext;

    public FuzzyDurationFormatter(Context context) {
        mContext = context;
    }

    /**
     * Get a human-friendly, localized duration
     *
     * If the period has a year or more than 10 months, the duration is formatted as x years.
     * Otherwise, if it has a month or more than 3 weeks, the duration is formatted as x months.
     * Otherwise, if it has a week or more than 6 days, the duration is formatted as x weeks.
     * Otherwise, the duration is formatted as x days, or empty if there are no days.
     *
     * @param startTime start of the duration in epoch milliseconds
     * @param endTime end of the duration in epoch milliseconds
     * @return the formatted duration
     */
    public String formatDuration(long startTime, long endTime) {
        // Both instants become calendar dates in the device time zone. Two times on the same day
        // therefore give an empty result. An end before the start gives a negative period and also
        // ends in the empty string.
        LocalDate start = LocalDateTime.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault()).toLocalDate();
        LocalDate end = LocalDateTime.ofInstant(Instant.ofEpochMilli(endTime), ZoneId.systemDefault()).toLocalDate();
        Period period = Period.between(start, end);

        String formattedDuration;
        // Weeks count only the leftover days. For example, 1 month 20 days gives 2 weeks and 20
        // days.
        int weeks = period.getDays() / 7;
        int days = period.getDays();

        if (period.getYears() > 0 || period.getMonths() > 10) {
            // Rounds up when more than 6 months are left over. So 1 year 7 months shows 2 years,
            // and 11 months with no years shows 1 year.
            int years = period.getYears() + (period.getMonths() % 12 > 6 ? 1 : 0);
            formattedDuration = mContext.getResources().getQuantityString(R.plurals.fuzzy_duration_years, years, years);
        } else if (period.getMonths() > 0 || weeks > 3) {
            // For example, 1 month 21 days has 3 weeks, which is more than 2, so it shows 2
            // months.
            int months = period.getMonths() + (weeks > 2 ? 1 : 0);
            formattedDuration = mContext.getResources().getQuantityString(R.plurals.fuzzy_duration_months, months, months);
        } else if (weeks > 0 || days > 6) {
            // 10 days leaves 3 days over a week and shows 1 week. 11 days shows 2 weeks.
            weeks += days % 7 > 3 ? 1 : 0;
            formattedDuration = mContext.getResources().getQuantityString(R.plurals.fuzzy_duration_weeks, weeks, weeks);
        } else if (period.getDays() > 0) {
            formattedDuration = mContext.getResources().getQuantityString(R.plurals.fuzzy_duration_days, period.getDays(), period.getDays());
        } else {
            formattedDuration = "";
        }

        return formattedDuration;
    }
}
