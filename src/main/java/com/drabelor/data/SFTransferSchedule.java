/*
 * Holds a transfer schedule: a direction plus initiate, withdrawal and deposit times, and local
 * withdrawal and deposit dates derived with ADVICE_TIMEZONE. The public Builder constructor reads
 * the three times from a JSONObject as epoch milliseconds and derives the two local dates with
 * SFDateUtils. The private no-argument Builder is used by the parcel reader, which sets all six
 * fields directly from the parcel. equals, hashCode and the parcel format each use all six fields.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.util.SFDateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFTransferSchedule implements Parcelable {

    // Timezone used to derive the local withdrawal and deposit dates.
    static public final TimeZone ADVICE_TIMEZONE = TimeZone.getTimeZone("America/New_York");

    // Data
    // ----------

    public enum Direction {
        /**
         * Constant order matters: writeToParcel stores the ordinal, so inserting or reordering
         * constants changes how existing parcels read back.
         */
        INBOUND,
        OUTBOUND
    }

    private final Direction mDirection;
    private final Date mInitiateOn;
    private final Date mWithdrawal;
    private final Date mDeposit;
    /**
     * Filled by SFDateUtils from the withdrawal and deposit when the JSON Builder is used; the
     * parcel path copies whatever was written.
     */
    private final Date mLocalWithdrawal;
    private final Date mLocalDeposit;

    /**
     * Copies the Builder's references as they are, with no defaults; a null direction is kept here
     * and only fails later in writeToParcel.
     */
    public SFTransferSchedule(Builder builder) {
        mDirection = builder.mDirection;
        mInitiateOn = builder.mInitiateOn;
        mWithdrawal = builder.mWithdrawal;
        mDeposit = builder.mDeposit;
        mLocalWithdrawal = builder.mLocalWithdrawal;
        mLocalDeposit = builder.mLocalDeposit;
    }

    // Equality
    // ----------

    @Override
    public boolean equals(Object o) {
        boolean equals;
        if (this == o) {
            equals = true;
        } else if (!(o instanceof SFTransferSchedule)) {
            equals = false;
        } else {
            SFTransferSchedule rhs = (SFTransferSchedule) o;
            // Compares all six values null-safely; the Dates are compared with Date.equals, that
            // is, by millisecond instant.
            equals = new EqualsBuilder()
                    .append(mDirection, rhs.mDirection)
                    .append(mInitiateOn, rhs.mInitiateOn)
                    .append(mWithdrawal, rhs.mWithdrawal)
                    .append(mDeposit, rhs.mDeposit)
                    .append(mLocalWithdrawal, rhs.mLocalWithdrawal)
                    .append(mLocalDeposit, rhs.mLocalDeposit)
                    .isEquals();
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mDirection)
                .append(mInitiateOn)
                .append(mWithdrawal)
                .append(mDeposit)
                .append(mLocalWithdrawal)
                .append(mLocalDeposit)
                .toHashCode();
    }

    // Data Fields
    // ----------

    public Direction getDirection() {
        return mDirection;
    }

    public Date getInitiateOn() {
        return mInitiateOn;
    }

    public Date getWithdrawal() {
        return mWithdrawal;
    }

    public Date getDeposit() {
        return mDeposit;
    }

    public Date getLocalWithdrawal() {
        return mLocalWithdrawal;
    }

    public Date getLocalDeposit() {
        return mLocalDeposit;
    }

    // Parcelable
    // ----------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The direction is stored as its ordinal int, e.g. OUTBOUND as 1; mDirection must be
        // non-null, or ordinal() throws.
        dest.writeInt(mDirection.ordinal());
        // The Dates follow as Serializable objects in a fixed order: initiate, withdrawal,
        // deposit, local withdrawal, local deposit.
        dest.writeSerializable(mInitiateOn);
        dest.writeSerializable(mWithdrawal);
        dest.writeSerializable(mDeposit);
        dest.writeSerializable(mLocalWithdrawal);
        dest.writeSerializable(mLocalDeposit);
    }

    static public final Creator<SFTransferSchedule> CREATOR = new Creator<SFTransferSchedule>() {
        @Override
        public SFTransferSchedule createFromParcel(Parcel source) {
            Builder builder = new Builder();
            // Indexes values() with the stored ordinal, so 1 gives OUTBOUND; a number outside 0..1
            // throws ArrayIndexOutOfBoundsException.
            builder.setDirection(Direction.values()[source.readInt()]);
            builder.setInitiateOn((Date) source.readSerializable());
            builder.setWithdrawal((Date) source.readSerializable());
            builder.setDeposit((Date) source.readSerializable());
            builder.setLocalWithdrawal((Date) source.readSerializable());
            builder.setLocalDeposit((Date) source.readSerializable());
            return builder.build();
        }

        @Override
        public SFTransferSchedule[] newArray(int size) {
            return new SFTransferSchedule[size];
        }
    };

    // Helpers
    // ----------

    static public class Builder {

        private Direction mDirection;
        private Date mInitiateOn;
        private Date mWithdrawal;
        private Date mDeposit;
        private Date mLocalWithdrawal;
        private Date mLocalDeposit;

        /**
         * Used by CREATOR, which sets every field itself; callers outside this class must use the
         * JSON constructor.
         */
        private Builder() {
            // Do Nothing
        }

        public Builder(String direction, JSONObject schedule)
                throws JSONException, ParseException {

            // Upper-cases with Locale.US so "inbound" maps to INBOUND even under a Turkish locale,
            // where the i would become a dotted capital; any other word makes valueOf throw
            // IllegalArgumentException.
            Direction dir = Direction.valueOf(direction.toUpperCase(Locale.US));
            // Each time is read as a long and taken as epoch milliseconds; a missing or
            // non-numeric key makes getLong throw JSONException before any setter runs.
            Date initiateOn = new Date(schedule.getLong("initiate_on"));
            Date withDrawal = new Date(schedule.getLong("withdrawal"));
            Date deposit = new Date(schedule.getLong("deposit"));

            setDirection(dir);
            setInitiateOn(initiateOn);
            setWithdrawal(withDrawal);
            setDeposit(deposit);

            // Only withdrawal and deposit get local versions, and initiate_on gets none; each call
            // passes the parsed Date and ADVICE_TIMEZONE to SFDateUtils.
            setLocalWithdrawal(SFDateUtils.midnightInLocalTimeZone(withDrawal, ADVICE_TIMEZONE));
            setLocalDeposit(SFDateUtils.midnightInLocalTimeZone(deposit, ADVICE_TIMEZONE));
        }

        /**
         * Produces a new schedule that holds the same Date objects as the Builder.
         */
        public SFTransferSchedule build() {
            return new SFTransferSchedule(this);
        }

        public Builder setDirection(Direction direction) {
            mDirection = direction;
            return this;
        }

        public Builder setInitiateOn(Date initiateOn) {
            mInitiateOn = initiateOn;
            return this;
        }

        public Builder setWithdrawal(Date withdrawal) {
            mWithdrawal = withdrawal;
            return this;
        }

        public Builder setDeposit(Date deposit) {
            mDeposit = deposit;
            return this;
        }

        public Builder setLocalWithdrawal(Date localWithdrawal) {
            mLocalWithdrawal = localWithdrawal;
            return this;
        }

        public Builder setLocalDeposit(Date localDeposit) {
            mLocalDeposit = localDeposit;
            return this;
        }
    }
}
