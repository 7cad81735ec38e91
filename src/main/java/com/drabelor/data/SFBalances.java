/*
 * Holds four balance amounts, parsed from a server response, as SFAmount values, made by the
 * Builder from JSON or rebuilt from a Parcel. Each amount is written to the parcel as a nested
 * Parcelable and read back in the same order with SFAmount's class loader. Equality and hashing
 * take all four amounts, so a refreshed response with any changed figure compares unequal.
 */
package com.drabelor.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.R;
import com.drabelor.util.SFAmount;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The balances behind Safe-to-Spend: what is available, what scheduled bills and goals set
 * aside, and what is left to spend.
 */
public class SFBalances implements Parcelable {

    private final SFAmount mSafeToSpend;
    private final SFAmount mAvailable;
    private final SFAmount mBills;
    private final SFAmount mGoals;

    private SFBalances(Builder builder) {
        mSafeToSpend = builder.mSafeToSpend;
        mAvailable = builder.mAvailable;
        mBills = builder.mBills;
        mGoals = builder.mGoals;
    }

    public SFAmount getSafeToSpend() {
        return mSafeToSpend;
    }

    public SFAmount getAvailable() {
        return mAvailable;
    }

    public SFAmount getBills() {
        return mBills;
    }

    public SFAmount getGoals() {
        return mGoals;
    }

    /**
     * The label does not depend on the figures: the method only resolves a fixed string through
     * the given Resources, so it follows the current locale and configuration.
     */
    public String getLabel(Resources resources) {
        return resources.getString(R.string.safe_to_spend_label);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SFBalances)) {
            return false;
        }
        final SFBalances rhs = (SFBalances) other;
        // Each SFAmount is compared with its own equals, so SFAmount decides when two amounts
        // match.
        return new EqualsBuilder()
                .append(mSafeToSpend, rhs.mSafeToSpend)
                .append(mAvailable, rhs.mAvailable)
                .append(mBills, rhs.mBills)
                .append(mGoals, rhs.mGoals)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same four fields as equals, so equal balances hash alike; the two methods
        // must change together.
        return new HashCodeBuilder(13, 31)
                .append(mSafeToSpend)
                .append(mAvailable)
                .append(mBills)
                .append(mGoals)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in createFromParcel.
        dest.writeParcelable(mSafeToSpend, 0);
        // Each amount is written with flags 0 and its class name, which readParcelable uses on the
        // other side.
        dest.writeParcelable(mAvailable, 0);
        dest.writeParcelable(mBills, 0);
        dest.writeParcelable(mGoals, 0);
    }

    public static final Parcelable.Creator<SFBalances> CREATOR = new Parcelable.Creator<SFBalances>() {
        @Override
        public SFBalances createFromParcel(Parcel source) {
            final Builder builder = new Builder();
            // Each read passes SFAmount's class loader so the nested objects can be rebuilt. The
            // order mirrors writeToParcel: safe-to-spend, available, bills, then goals; swapping
            // two lines would silently swap two figures.
            builder.mSafeToSpend = source.readParcelable(SFAmount.class.getClassLoader());
            builder.mAvailable = source.readParcelable(SFAmount.class.getClassLoader());
            builder.mBills = source.readParcelable(SFAmount.class.getClassLoader());
            builder.mGoals = source.readParcelable(SFAmount.class.getClassLoader());
            return builder.build();
        }

        @Override
        public SFBalances[] newArray(int size) {
            return new SFBalances[size];
        }
    };

    public static class Builder {
        private SFAmount mSafeToSpend;
        private SFAmount mAvailable;
        private SFAmount mBills;
        private SFAmount mGoals;

        /**
         * Private; only the parcel creator uses it, and it fills the fields directly.
         */
        private Builder() {
        }

        /**
         * All four keys are required raw amounts: getLong throws JSONException when one is
         * missing or not numeric.
         */
        public Builder(JSONObject json) throws JSONException {
            // getLong also accepts a numeric string such as "1250", and it truncates a decimal
            // such as 12.9 to 12. SFAmount.valueOf then wraps the raw value, whose units SFAmount
            // defines.
            mSafeToSpend = SFAmount.valueOf(json.getLong("safe_to_spend"));
            mAvailable = SFAmount.valueOf(json.getLong("available"));
            mBills = SFAmount.valueOf(json.getLong("bills"));
            mGoals = SFAmount.valueOf(json.getLong("goals"));
        }

        public SFBalances build() {
            return new SFBalances(this);
        }
    }
}
