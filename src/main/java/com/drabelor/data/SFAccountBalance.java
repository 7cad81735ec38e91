/*
 * Holds six money amounts of one account as an immutable value, built through the nested Builder
 * either field by field or from a JSON object whose six required long values each pass through
 * SFAmount.valueOf. Instances can cross component or process boundaries as a Parcelable.
 * writeToParcel and CREATOR write and read the six amounts in one fixed order, and CREATOR
 * rebuilds through the Builder, so every construction path ends in the private constructor.
 * Equality and hashing cover all six amounts.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.util.SFAmount;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFAccountBalance implements Parcelable {

    private final SFAmount mAvailableAmount;
    private final SFAmount mFutureAmount;
    private final SFAmount mGoalsAmount;
    private final SFAmount mLedgerAmount;
    private final SFAmount mLockedGoalAmount;
    private final SFAmount mSafeToSpendAmount;

    /**
     * Copies the builder's fields once, so later setter calls on the same Builder do not change an
     * instance already built. Any amount the builder never set stays null here.
     */
    private SFAccountBalance(final Builder builder) {
        mAvailableAmount = builder.mAvailableAmount;
        mFutureAmount = builder.mFutureAmount;
        mGoalsAmount = builder.mGoalsAmount;
        mLedgerAmount = builder.mLedgerAmount;
        mLockedGoalAmount = builder.mLockedGoalAmount;
        mSafeToSpendAmount = builder.mSafeToSpendAmount;
    }

    public SFAmount getAvailableAmount() {
        return mAvailableAmount;
    }

    public SFAmount getFutureAmount() {
        return mFutureAmount;
    }

    public SFAmount getGoalsAmount() {
        return mGoalsAmount;
    }

    public SFAmount getLedgerAmount() {
        return mLedgerAmount;
    }

    public SFAmount getLockedGoalAmount() {
        return mLockedGoalAmount;
    }

    public SFAmount getSafeToSpendAmount() {
        return mSafeToSpendAmount;
    }

    @Override
    public String toString() {
        // Needs all six amounts to be non-null, because format(true) is called on each getter
        // result. Each label is padded with dots to the same width, so the ledger row reads
        // "Ledger........" followed by the formatted ledger amount.
        return String.format(
                "Available.....%s\n"
                        + "Future........%s\n"
                        + "Goals.........%s\n"
                        + "Ledger........%s\n"
                        + "Locked Goal...%s\n"
                        + "Safe-to-Spend.%s\n",
                getAvailableAmount().format(true),
                getFutureAmount().format(true),
                getGoalsAmount().format(true),
                getLedgerAmount().format(true),
                getLockedGoalAmount().format(true),
                getSafeToSpendAmount().format(true)
        );
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(other instanceof SFAccountBalance)) {
            return false;
        }

        final SFAccountBalance rhs = (SFAccountBalance) other;

        // Compares the same six fields, in the same order, that hashCode appends, so equal
        // balances always produce equal hash codes.
        return new EqualsBuilder()
                .append(mAvailableAmount, rhs.mAvailableAmount)
                .append(mFutureAmount, rhs.mFutureAmount)
                .append(mGoalsAmount, rhs.mGoalsAmount)
                .append(mLedgerAmount, rhs.mLedgerAmount)
                .append(mLockedGoalAmount, rhs.mLockedGoalAmount)
                .append(mSafeToSpendAmount, rhs.mSafeToSpendAmount)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs an odd initial value and an odd multiplier. Changing either one
        // changes every hash, but hashing stays consistent with equals.
        return new HashCodeBuilder(13, 31)
                .append(mAvailableAmount)
                .append(mFutureAmount)
                .append(mGoalsAmount)
                .append(mLedgerAmount)
                .append(mLockedGoalAmount)
                .append(mSafeToSpendAmount)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the amounts in a fixed sequence that createFromParcel reads back by position.
        // Reordering only one side would, for example, load the future amount into the available
        // slot. Flag 0 is passed instead of the caller's flags.
        dest.writeParcelable(getAvailableAmount(), 0);
        dest.writeParcelable(getFutureAmount(), 0);
        dest.writeParcelable(getGoalsAmount(), 0);
        dest.writeParcelable(getLedgerAmount(), 0);
        dest.writeParcelable(getLockedGoalAmount(), 0);
        dest.writeParcelable(getSafeToSpendAmount(), 0);
    }

    public static final Parcelable.Creator<SFAccountBalance> CREATOR
            = new Parcelable.Creator<SFAccountBalance>() {

        @Override
        public SFAccountBalance createFromParcel(Parcel source) {
            final Builder builder = new Builder();
            // The SFAmount class loader lets the parcel instantiate SFAmount while reading. An
            // amount written as null by writeParcelable comes back as null.
            builder.setAvailableAmount(
                    (SFAmount) source.readParcelable(SFAmount.class.getClassLoader()));
            builder.setFutureAmount(
                    (SFAmount) source.readParcelable(SFAmount.class.getClassLoader()));
            builder.setGoalsAmount(
                    (SFAmount) source.readParcelable(SFAmount.class.getClassLoader()));
            builder.setLedgerAmount(
                    (SFAmount) source.readParcelable(SFAmount.class.getClassLoader()));
            builder.setLockedGoalAmount(
                    (SFAmount) source.readParcelable(SFAmount.class.getClassLoader()));
            builder.setSafeToSpendAmount(
                    (SFAmount) source.readParcelable(SFAmount.class.getClassLoader()));
            return builder.build();
        }

        @Override
        public SFAccountBalance[] newArray(int size) {
            return new SFAccountBalance[size];
        }
    };

    public static class Builder {
        private SFAmount mAvailableAmount;
        private SFAmount mFutureAmount;
        private SFAmount mGoalsAmount;
        private SFAmount mLedgerAmount;
        private SFAmount mLockedGoalAmount;
        private SFAmount mSafeToSpendAmount;

        public Builder() {
        }

        /**
         * Each key is read with getLong, so a missing key or a non-numeric value throws
         * JSONException and no builder results. Key names differ from the setter names; for
         * example, "sts" fills the safe-to-spend amount and "locked_goal" the locked goal amount.
         */
        public Builder(final JSONObject json) throws JSONException {
            mAvailableAmount = SFAmount.valueOf(json.getLong("available"));
            mFutureAmount = SFAmount.valueOf(json.getLong("future"));
            mGoalsAmount = SFAmount.valueOf(json.getLong("goals"));
            mLedgerAmount = SFAmount.valueOf(json.getLong("ledger"));
            mLockedGoalAmount = SFAmount.valueOf(json.getLong("locked_goal"));
            mSafeToSpendAmount = SFAmount.valueOf(json.getLong("sts"));
        }

        public SFAccountBalance build() {
            return new SFAccountBalance(this);
        }

        public Builder setAvailableAmount(final SFAmount amount) {
            mAvailableAmount = amount;
            return this;
        }

        public Builder setFutureAmount(final SFAmount amount) {
            mFutureAmount = amount;
            return this;
        }

        public Builder setGoalsAmount(final SFAmount amount) {
            mGoalsAmount = amount;
            return this;
        }

        public Builder setLedgerAmount(final SFAmount amount) {
            mLedgerAmount = amount;
            return this;
        }

        public Builder setLockedGoalAmount(final SFAmount amount) {
            mLockedGoalAmount = amount;
            return this;
        }

        public Builder setSafeToSpendAmount(final SFAmount amount) {
            mSafeToSpendAmount = amount;
            return this;
        }
    }
}
