/*
 * Holds immutable date-picker options: the first day of the week, an inclusive min and max date,
 * and a haptic feedback flag. They are built through a Builder whose date setters reject a min
 * after the max. The values are parcelled as an int, two millisecond longs and a 0/1 int. CREATOR
 * chooses the setter order so that restoring a valid range never trips those checks.
 */
package com.simple.android.lunatic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

public class DatePickerSettings implements Parcelable {
    public static Parcelable.Creator<DatePickerSettings> CREATOR =
            new Parcelable.Creator<DatePickerSettings>() {
                @Override
                public DatePickerSettings createFromParcel(Parcel source) {
                    Calendar minDate = Calendar.getInstance();
                    Calendar maxDate = Calendar.getInstance();

                    // The read order must mirror writeToParcel.
                    int firstDayOfWeek = source.readInt();

                    // Only the instant is stored, so the restored Calendars use the device's
                    // default time zone from Calendar.getInstance.
                    minDate.setTimeInMillis(source.readLong());
                    maxDate.setTimeInMillis(source.readLong());

                    boolean isHapticFeedbackEnabled = source.readInt() > 0;

                    Builder builder = new Builder().setFirstDayOfWeek(firstDayOfWeek);
                    // The builder starts at 1970-01-01..2038-12-31. If the parcelled min is
                    // 2040-01-01, setting min first would throw because it is after the default
                    // max, so max is set first. Otherwise min is set first, and the new max is
                    // then checked against it.
                    if (minDate.after(builder.mMaxDate)) {
                        builder.setMaxDate(maxDate).setMinDate(minDate);
                    } else {
                        builder.setMinDate(minDate).setMaxDate(maxDate);
                    }
                    return builder
                            .setHapticFeedbackEnabled(isHapticFeedbackEnabled)
                            .build();
                }

                @Override
                public DatePickerSettings[] newArray(int size) {
                    return new DatePickerSettings[size];
                }
            };
    private final int mFirstDayOfWeek;
    private final Calendar mMinDate;
    private final Calendar mMaxDate;
    private final boolean mIsHapticFeedbackEnabled;

    /**
     * The built object keeps the builder's own Calendar instances. A later setMinDate or
     * setMaxDate on the same builder changes these dates through setTime, and getMinDate and
     * getMaxDate hand out the same mutable objects.
     */
    public DatePickerSettings(Builder builder) {
        mFirstDayOfWeek = builder.mFirstDayOfWeek;
        mMinDate = builder.mMinDate;
        mMaxDate = builder.mMaxDate;
        mIsHapticFeedbackEnabled = builder.mIsHapticFeedbackEnabled;
    }

    public int getFirstDayOfWeek() {
        return mFirstDayOfWeek;
    }

    public Calendar getMinDate() {
        return mMinDate;
    }

    public Calendar getMaxDate() {
        return mMaxDate;
    }

    public boolean isHapticFeedbackEnabled() {
        return mIsHapticFeedbackEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFirstDayOfWeek);
        dest.writeLong(mMinDate.getTimeInMillis());
        dest.writeLong(mMaxDate.getTimeInMillis());

        dest.writeInt(mIsHapticFeedbackEnabled ? 1 : 0);
    }

    public static class Builder {
        private int mFirstDayOfWeek;
        private Calendar mMinDate;
        private Calendar mMaxDate;
        private boolean mIsHapticFeedbackEnabled;

        /**
         * Defaults are Sunday and a range from 1970-01-01 to 2038-12-31, both at local midnight.
         */
        public Builder() {
            mFirstDayOfWeek = Calendar.SUNDAY;
            mMinDate = Calendar.getInstance();
            // set(year, month, day) keeps the current time of day, which is why each time field is
            // then zeroed.
            mMinDate.set(1970, Calendar.JANUARY, 1);
            mMinDate.set(Calendar.HOUR_OF_DAY, 0);
            mMinDate.set(Calendar.MINUTE, 0);
            mMinDate.set(Calendar.SECOND, 0);
            mMinDate.set(Calendar.MILLISECOND, 0);

            mMaxDate = Calendar.getInstance();
            mMaxDate.set(2038, Calendar.DECEMBER, 31);
            mMaxDate.set(Calendar.HOUR_OF_DAY, 0);
            mMaxDate.set(Calendar.MINUTE, 0);
            mMaxDate.set(Calendar.SECOND, 0);
            mMaxDate.set(Calendar.MILLISECOND, 0);

            mIsHapticFeedbackEnabled = true;
        }

        public DatePickerSettings build() {
            return new DatePickerSettings(this);
        }

        public Builder setFirstDayOfWeek(int firstDayOfWeek) {
            mFirstDayOfWeek = firstDayOfWeek;
            return this;
        }

        /**
         * A min equal to the max is accepted. Only the instant is copied into the builder's
         * Calendar, so the caller's object is not retained.
         */
        public Builder setMinDate(@NotNull Calendar minDate) {
            if (minDate.after(mMaxDate)) throw new IllegalArgumentException("minDate must come before maxDate");
            mMinDate.setTime(minDate.getTime());
            return this;
        }

        public Builder setMaxDate(@NotNull Calendar maxDate) {
            // The check uses the current min, which is why CREATOR orders its calls with care.
            if (maxDate.before(mMinDate)) throw new IllegalArgumentException("maxDate must come after minDate");
            mMaxDate.setTime(maxDate.getTime());
            return this;
        }

        public Builder setHapticFeedbackEnabled(boolean isHapticFeedbackEnabled) {
            mIsHapticFeedbackEnabled = isHapticFeedbackEnabled;
            return this;
        }
    }
}
