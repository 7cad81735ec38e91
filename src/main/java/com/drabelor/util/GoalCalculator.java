/*
 * Derives schedule and progress figures for one SFGoal, measured against a fixed date for today.
 * Start and end timestamps are turned into calendar dates before days are counted, and today comes
 * from the caller or from LocalDate.now(). isComplete gates most amount methods: once
 * contributions plus spent reach the target, or today is past the end date, they return zero or
 * 100 percent.
 */
package com.drabelor.util;

import com.drabelor.data.SFGoal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.ChronoUnit;

public class GoalCalculator {

    /**
     * Every stored timestamp becomes a date in this zone, so a day boundary falls at New York
     * midnight whatever the device's zone is.
     */
    private final ZoneId mZoneId = ZoneId.of("America/New_York");
    private final SFGoal mGoal;
    private final LocalDate mToday;

    public GoalCalculator(SFGoal goal, LocalDate today) {
        mGoal = goal;
        mToday = today;
    }

    public GoalCalculator(SFGoal goal) {
        this(goal, LocalDate.now());
    }

    /**
     * Zero on the end date itself and negative once today is past it.
     */
    public long countDaysRemaining() {
        return ChronoUnit.DAYS.between(mToday, LocalDateTime.ofInstant(Instant.ofEpochMilli(mGoal.getEndDate().getTime()), mZoneId).toLocalDate());
    }

    public long countDaysIn() {
        return ChronoUnit.DAYS.between(LocalDateTime.ofInstant(Instant.ofEpochMilli(mGoal.getStartDate().getTime()), mZoneId).toLocalDate(), mToday);
    }

    public long countTotalDays() {
        return ChronoUnit.DAYS.between(LocalDateTime.ofInstant(Instant.ofEpochMilli(mGoal.getStartDate().getTime()), mZoneId).toLocalDate(),
                LocalDateTime.ofInstant(Instant.ofEpochMilli(mGoal.getEndDate().getTime()), mZoneId).toLocalDate());
    }

    public SFAmount getAmountBehind() {
        if (isComplete()) {
            return SFAmount.getZero();
        }

        long days = countTotalDays();
        if (days == 0) {
            return SFAmount.getZero();
        }

        long daysIn = countDaysIn();
        long contributed = mGoal.getContributedAmount().getLong();
        long amount = mGoal.getTargetAmount().getLong();
        long spent = getAmountSpent().getLong();

        // Integer division truncates the daily rate. Example: target 3000 over 30 days, 10 days
        // in, nothing spent gives expected 1000; with 800 contributed, diff is -200 and 200 is
        // returned.
        long expected = (amount / days) * (daysIn) - spent;
        long diff = contributed - expected;

        // A surplus, or a shortfall of 100 or less, is reported as zero.
        return diff < -100 ? SFAmount.valueOf(Math.abs(diff)) : SFAmount.getZero();
    }

    public SFAmount getAmountRemaining() {
        // Uses the goal amount rather than the target, since the spent part is already taken out
        // of it.
        return isComplete() ? SFAmount.getZero() : mGoal.getGoalAmount().subtract(mGoal.getContributedAmount());
    }

    public SFAmount getAmountSpent() {
        return mGoal.getTargetAmount().subtract(mGoal.getGoalAmount());
    }

    public SFAmount getDailyContributionAmount() {
        if (mGoal.getEndDate() == null || mGoal.getContributedAmount() == null || mGoal.getGoalAmount() == null || isComplete()) {
            return SFAmount.valueOf(0L);
        } else {
            // Clamped to at least 1, so on the end date the remainder is divided by one day
            // instead of by zero.
            long days = Math.max(countDaysRemaining(), 1);
            BigDecimal contributedAmount = mGoal.getContributedAmount().getBigDecimal();
            BigDecimal goalAmount = mGoal.getGoalAmount().getBigDecimal();
            SFAmount remainingAmount = SFAmount.valueOf(goalAmount.subtract(contributedAmount).longValue());
            return estimateDailyContribution(remainingAmount, days);
        }
    }

    public int getFilledPercent() {
        if (isComplete() || mGoal.getTargetAmount().getLong() == 0) {
            return 100;
        }

        // Truncates toward zero: 333 contributed of a 1000 target gives 33.
        return (int)((mGoal.getContributedAmount().getLong() * 100) / (mGoal.getTargetAmount().getLong()));
    }

    public int getSpentPercent() {
        if (mGoal.getTargetAmount().getLong() == 0) {
            return 0;
        }

        return (int)(getAmountSpent().getLong() * 100 / mGoal.getTargetAmount().getLong());
    }

    public boolean isComplete() {
        // A null contributed amount means not complete; the end date is read only when contributed
        // plus spent is still below the target.
        return mGoal.getContributedAmount() != null && (mGoal.getContributedAmount().add(getAmountSpent()).compareTo(mGoal.getTargetAmount()) >= 0 ||
                mToday.isAfter(LocalDateTime.ofInstant(Instant.ofEpochMilli(mGoal.getEndDate().getTime()), mZoneId).toLocalDate()));
    }

    public static SFAmount estimateDailyContribution(SFAmount amount, long days) {
        if (days == 0) {
            return SFAmount.valueOf(0L);
        }

        // The quotient keeps the scale of the amount's BigDecimal and rounds its last digit
        // half-even; longValue then drops any fraction.
        BigDecimal estimate = amount.getBigDecimal().divide(new BigDecimal(days), RoundingMode.HALF_EVEN);
        BigDecimal minimum = new BigDecimal(0.01);
        if (estimate.compareTo(minimum) < 0) {
            return SFAmount.valueOf(minimum.longValue());
        } else {
            return SFAmount.valueOf(estimate.longValue());
        }
    }
}
