/*
 * Holds the three dates of a payment schedule (arrival, send and withdrawal) as a value that
 * cannot change once built and compares by all three dates. Builder fills it either from an ISO
 * arrival string plus a JSON object holding the send and withdrawal strings, or from a parcel
 * through CREATOR. The builder and editor of SFPaymentRequest copy its send and arrival dates into
 * a request's initial and arrive-by dates.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.format.IsoDateFormatter;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFPaymentSchedule implements Parcelable {
    /**
     * Reads arrival, send and withdrawal in the order writeToParcel writes them. Null dates come
     * back as null through readSerializable.
     */
    public static final Creator<SFPaymentSchedule> CREATOR =
            new Creator<SFPaymentSchedule>() {
                @Override
                public SFPaymentSchedule createFromParcel(Parcel source) {
                    Builder builder = new Builder();
                    builder.setArrival((Date) source.readSerializable());
                    builder.setSend((Date) source.readSerializable());
                    builder.setWithdrawal((Date) source.readSerializable());
                    return builder.build();
                }

                @Override
                public SFPaymentSchedule[] newArray(int size) {
                    return new SFPaymentSchedule[size];
                }
            };
    private final Date mArrival;
    private final Date mSend;
    private final Date mWithdrawal;

    public SFPaymentSchedule(Builder builder) {
        mArrival = builder.mArrival;
        mSend = builder.mSend;
        mWithdrawal = builder.mWithdrawal;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof SFPaymentSchedule)) {
            return false;
        }

        SFPaymentSchedule rhs = (SFPaymentSchedule) obj;
        // Dates compare with Date.equals, so two schedules are equal only when all three instants
        // match to the millisecond. A null date matches only another null.
        return new EqualsBuilder()
                .append(mArrival, rhs.mArrival)
                .append(mSend, rhs.mSend)
                .append(mWithdrawal, rhs.mWithdrawal)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mArrival)
                .append(mSend)
                .append(mWithdrawal)
                .toHashCode();
    }

    /**
     * Formats with the same IsoDateFormatter that parses schedule dates, so the output has the
     * form that Builder(String, JSONObject) reads.
     */
    public static String formatDate(Date date) {
        return IsoDateFormatter.formatDate(date);
    }

    public Date getArrival() {
        return mArrival;
    }

    public Date getSend() {
        return mSend;
    }

    public Date getWithdrawal() {
        return mWithdrawal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mArrival);
        dest.writeSerializable(mSend);
        dest.writeSerializable(mWithdrawal);
    }

    public enum Type {CHECK, ELECTRONIC}

    public static class Builder {
        private Date mArrival;
        private Date mSend;
        private Date mWithdrawal;

        /**
         * Private, so outside code can build a schedule only from strings; CREATOR uses this
         * constructor to set the dates directly.
         */
        private Builder() {
        }

        /**
         * The arrival date is passed separately from the JSON, which must hold send and withdrawal
         * strings. A missing key throws JSONException and a bad date throws ParseException, both
         * left to the caller, so no half-filled builder escapes.
         */
        public Builder(String arrival, JSONObject json)
                throws ParseException, JSONException {
            IsoDateFormatter formatter = new IsoDateFormatter();
            setArrival(formatter.parseDate(arrival));

            setSend(formatter.parseDate(json.getString("send")));
            setWithdrawal(formatter.parseDate(json.getString("withdrawal")));
        }

        public SFPaymentSchedule build() {
            return new SFPaymentSchedule(this);
        }

        public Builder setArrival(Date date) {
            mArrival = date;
            return this;
        }

        public Builder setSend(Date date) {
            mSend = date;
            return this;
        }

        public Builder setWithdrawal(Date date) {
            mWithdrawal = date;
            return this;
        }
    }
}
