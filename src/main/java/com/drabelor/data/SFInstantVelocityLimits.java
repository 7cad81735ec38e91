/*
 * Holds a daily limit and a monthly limit as two SFAmount values. A server JSON object such as
 * {"daily": 5000, "monthly": 20000} reaches the nested Builder, or the values are set one by one,
 * and build() freezes them in the immutable object. The object can be passed through a Parcel,
 * where both limits are written and read in the same order, daily then monthly. Equality and
 * hashing both use the pair of limits.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.util.SFAmount;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFInstantVelocityLimits implements Parcelable {
    private final SFAmount mDailyLimit;
    private final SFAmount mMonthlyLimit;

    /**
     * Unlike the other data classes here, this constructor is public, so a caller can pass a
     * Builder directly instead of calling build().
     */
    public SFInstantVelocityLimits(
            Builder builder) {
        mDailyLimit = builder.mDailyLimit;
        mMonthlyLimit = builder.mMonthlyLimit;
    }

    public SFAmount getDailyLimit() {
        return mDailyLimit;
    }

    public SFAmount getMonthlyLimit() {
        return mMonthlyLimit;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        }
        else if (!(o instanceof SFInstantVelocityLimits)) {
            result = false;
        }
        else {
            SFInstantVelocityLimits rhs = (SFInstantVelocityLimits) o;
            result = new EqualsBuilder()
                    .append(mDailyLimit, rhs.mDailyLimit)
                    .append(mMonthlyLimit, rhs.mMonthlyLimit)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // With both limits null, the result is 13 × 31 × 31 = 12493. Otherwise each limit's own
        // hashCode is added in after its multiply.
        return new HashCodeBuilder(13, 31)
                .append(mDailyLimit)
                .append(mMonthlyLimit)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The daily limit must be written first, because createFromParcel reads the first
        // parcelable back as the daily limit.
        dest.writeParcelable(mDailyLimit, 0);
        dest.writeParcelable(mMonthlyLimit, 0);
    }

    public static final Creator<SFInstantVelocityLimits> CREATOR =
            new Creator<SFInstantVelocityLimits>() {

                @Override
                public SFInstantVelocityLimits createFromParcel(Parcel source) {
                    // Reads the two limits in writeToParcel's order and passes each cast value to
                    // the matching setter.
                    return new SFInstantVelocityLimits.Builder()
                            .setDailyLimit((SFAmount) source.readParcelable(SFAmount.class.getClassLoader()))
                            .setMonthlyLimit((SFAmount) source.readParcelable(SFAmount.class.getClassLoader()))
                            .build();
                }

                @Override
                public SFInstantVelocityLimits[] newArray(int size) {
                    return new SFInstantVelocityLimits[size];
                }
            };

    public static class Builder {
        private SFAmount mDailyLimit;
        private SFAmount mMonthlyLimit;

        public Builder() {}

        /**
         * Both keys must be present and hold numbers. getLong throws a JSONException for a missing
         * or non-numeric value, so the whole builder fails rather than leaving one limit unset.
         */
        public Builder(
                JSONObject json) throws JSONException {
            // The raw long goes through SFAmount.valueOf, so the JSON and the object share that
            // one amount format.
            mDailyLimit = SFAmount.valueOf(json.getLong("daily"));
            mMonthlyLimit = SFAmount.valueOf(json.getLong("monthly"));
        }

        public SFInstantVelocityLimits build() {
            return new SFInstantVelocityLimits(this);
        }

        public Builder setDailyLimit(SFAmount dailyLimit) {
            mDailyLimit = dailyLimit;
            return this;
        }

        public Builder setMonthlyLimit(SFAmount monthlyLimit) {
            mMonthlyLimit = monthlyLimit;
            return this;
        }
    }
}
