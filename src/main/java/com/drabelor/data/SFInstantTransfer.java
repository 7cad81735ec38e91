/*
 * Models a transfer to an instant contact: its id, the contact it belongs to, a status, an amount,
 * a memo and three timestamps. The nested Builder fills these from a server JSON object or by
 * setters, and build hands them to the constructor unchanged. Parceling writes the strings
 * directly, the enum and the dates as Serializable values and the amount as a nested Parcelable.
 * createFromParcel reads them back in the same order. Equality and hashing cover all eight fields.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.util.SFAmount;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFInstantTransfer implements Parcelable {

    /**
     * The JSON builder maps the status string onto these constants by exact name, case included.
     */
    public enum Status { PENDING, COMPLETED, REJECTED, CANCELLED, ABORTED }

    private final String mId;
    private final String mContactId;
    private final Status mStatus;
    private final SFAmount mAmount;
    private final String mMemo;
    private final Date mDateCreated;
    private final Date mDateModified;
    private final Date mDateCompleted;

    public SFInstantTransfer(Builder builder) {
        mId = builder.mId;
        mContactId = builder.mContactId;
        mStatus = builder.mStatus;
        mAmount = builder.mAmount;
        mMemo = builder.mMemo;
        mDateCreated = builder.mDateCreated;
        mDateModified = builder.mDateModified;
        mDateCompleted = builder.mDateCompleted;
    }

    //region Builder

    public static class Builder {
        private String mId;
        private String mContactId;
        private Status mStatus;
        private SFAmount mAmount;
        private String mMemo;
        private Date mDateCreated;
        private Date mDateModified;
        private Date mDateCompleted;

        public Builder() { }

        /**
         * Every key except memo is required, including when_completed, and a missing one throws
         * JSONException. The memo becomes an empty string when absent. The timestamps are
         * milliseconds since the epoch.
         */
        public Builder(JSONObject jsonObject)
            throws JSONException {
            mId = jsonObject.getString("transfer_id");
            mContactId = jsonObject.getString("contact_id");
            // An unknown status string throws IllegalArgumentException from valueOf, not
            // JSONException.
            mStatus = Status.valueOf(jsonObject.getString("status"));
            // The amount arrives as a whole number, and SFAmount.valueOf turns it into the amount
            // object.
            mAmount = SFAmount.valueOf(jsonObject.getLong("amount"));
            mMemo = jsonObject.optString("memo");
            mDateCreated = new Date(jsonObject.getLong("when_created"));
            mDateModified = new Date(jsonObject.getLong("when_modified"));
            mDateCompleted = new Date(jsonObject.getLong("when_completed"));
        }

        public SFInstantTransfer build() {
            return new SFInstantTransfer(this);
        }

        public Builder setId(String mId) {
            this.mId = mId;
            return this;
        }

        public Builder setContactId(String mContactId) {
            this.mContactId = mContactId;
            return this;
        }

        public Builder setStatus(Status mStatus) {
            this.mStatus = mStatus;
            return this;
        }

        public Builder setAmount(SFAmount mAmount) {
            this.mAmount = mAmount;
            return this;
        }

        public Builder setMemo(String mMemo) {
            this.mMemo = mMemo;
            return this;
        }

        public Builder setDateCreated(Date mDateCreated) {
            this.mDateCreated = mDateCreated;
            return this;
        }

        public Builder setDateModified(Date mDateModified) {
            this.mDateModified = mDateModified;
            return this;
        }

        public Builder setDateCompleted(Date mDateCompleted) {
            this.mDateCompleted = mDateCompleted;
            return this;
        }
    }

    //endregion

    //region Accessors

    public String getId() {
        return mId;
    }

    @SuppressWarnings("unused")
    public String getContactId() {
        return mContactId;
    }

    public Status getStatus() {
        return mStatus;
    }

    public SFAmount getAmount() {
        return mAmount;
    }

    @SuppressWarnings("unused")
    public String getMemo() {
        return mMemo;
    }

    /**
     * Returns the stored Date itself rather than a copy, so a caller that mutates it changes this
     * transfer as well.
     */
    @SuppressWarnings("unused")
    public Date getDateCreated() {
        return mDateCreated;
    }

    @SuppressWarnings("unused")
    public Date getDateModified() {
        return mDateModified;
    }

    @SuppressWarnings("unused")
    public Date getDateCompleted() {
        return mDateCompleted;
    }

    //endregion

    //region Object overrides

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (!(obj instanceof SFInstantTransfer)) {
            result = false;
        } else {
            SFInstantTransfer rhs = (SFInstantTransfer) obj;
            // All eight fields take part, and the amount compares through SFAmount's own equals.
            result = new EqualsBuilder().
                append(mId, rhs.mId).
                append(mContactId, rhs.mContactId).
                append(mStatus, rhs.mStatus).
                append(mAmount, rhs.mAmount).
                append(mMemo, rhs.mMemo).
                append(mDateCreated, rhs.mDateCreated).
                append(mDateModified, rhs.mDateModified).
                append(mDateCompleted, rhs.mDateCompleted).
                isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields as equals, starting at 13 and multiplying by 31 before each
        // field.
        return new HashCodeBuilder(13, 31).
            append(mId).
            append(mContactId).
            append(mStatus).
            append(mAmount).
            append(mMemo).
            append(mDateCreated).
            append(mDateModified).
            append(mDateCompleted).
            toHashCode();
    }

    //endregion

    //region Parcelable impl

    @SuppressWarnings({"unused", "PMD.NullAssignment"})
    public static final Parcelable.Creator<SFInstantTransfer> CREATOR = new Parcelable.Creator<SFInstantTransfer>() {
        // The read order mirrors writeToParcel exactly: id, contact id, status, amount, memo, then
        // the created, modified and completed dates.
        public SFInstantTransfer createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.setId(source.readString());
            builder.setContactId(source.readString());
            builder.setStatus((Status)source.readSerializable());
            // Passing SFAmount's class loader lets the parcel find the amount's class when it
            // recreates the nested object.
            builder.setAmount((SFAmount)source.readParcelable(SFAmount.class.getClassLoader()));
            builder.setMemo(source.readString());
            builder.setDateCreated((Date)source.readSerializable());
            builder.setDateModified((Date)source.readSerializable());
            builder.setDateCompleted((Date)source.readSerializable());
            return builder.build();
        }

        public SFInstantTransfer[] newArray(int size) { return new SFInstantTransfer[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mContactId);
        dest.writeSerializable(mStatus);
        // The amount is written as a nested Parcelable with no flags, which readParcelable on the
        // other side recreates from the parcel.
        dest.writeParcelable(mAmount, 0);
        dest.writeString(mMemo);
        dest.writeSerializable(mDateCreated);
        dest.writeSerializable(mDateModified);
        dest.writeSerializable(mDateCompleted);
    }

    //endregion
}
