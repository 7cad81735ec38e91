/*
 * Holds one linked-account transfer as an immutable value that a scheduled activity list can show
 * and sort. Instances come only from the nested Builder, which can start empty, copy another
 * transfer, or read a server JSON object; the private constructor then takes every builder field
 * as it stands. The Parcelable CREATOR rebuilds a transfer through the same Builder, reading
 * fields in exactly the order writeToParcel writes them. compareTo orders transfers by display
 * date with the latest first, and equals and hashCode both cover all thirteen fields.
 */
package com.drabelor.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.R;
import com.drabelor.util.SFAmount;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about a linked bank account transfer for displaying activities in a
 * scheduled list.
 */
public class SFLinkedAccountTransfer implements Parcelable, SFScheduledActivity,
        Comparable<SFLinkedAccountTransfer> {
    /**
     * Unparcels a transfer by feeding each value into a fresh Builder; the read sequence is a
     * contract with writeToParcel, so adding, removing or reordering a field on one side without
     * the other shifts every later value into the wrong setter.
     */
    public static final Creator<SFLinkedAccountTransfer> CREATOR =
            new Creator<SFLinkedAccountTransfer>() {
                @Override
                public SFLinkedAccountTransfer createFromParcel(Parcel source) {
                    SFLinkedAccountTransfer.Builder builder = new SFLinkedAccountTransfer.Builder();
                    builder.setId(source.readString());
                    builder.setUserId(source.readString());
                    builder.setAccountId(source.readString());
                    builder.setAccountName(source.readString());
                    builder.setTitle(source.readString());
                    builder.setDescription(source.readString());
                    // Visibility travels as an int because writeToParcel stores the boolean as 1
                    // or 0; any non-zero value reads back as visible.
                    builder.setIsVisible(source.readInt() != 0);
                    // Dates and status come back through Java serialization, so a null written by
                    // writeToParcel reads back as null, and a cast throws ClassCastException if
                    // the stream is out of step.
                    builder.setDateCreated((Date) source.readSerializable());
                    builder.setDateModified((Date) source.readSerializable());
                    builder.setDisplayDate((Date) source.readSerializable());
                    builder.setInitiateOn((Date) source.readSerializable());
                    builder.setStatus((SFLinkedAccountTransfer.Status) source.readSerializable());
                    // The amount needs SFAmount's class loader so the Parcel can instantiate the
                    // nested Parcelable.
                    builder.setAmount((SFAmount) source.readParcelable(SFAmount.class.getClassLoader()));
                    return builder.build();
                }

                @Override
                public SFLinkedAccountTransfer[] newArray(int size) {
                    return new SFLinkedAccountTransfer[size];
                }
            };
    public static final long MIN_TRANSFER_AMOUNT = 100;
    public static final long MAX_TRANSFER_AMOUNT = 100000000;
    private final String mId;
    private final String mUserId;
    private final String mAccountId;
    private final String mAccountName;
    private final String mTitle;
    private final String mDescription;
    private final boolean mIsVisible;
    private final Date mDateCreated;
    private final Date mDateModified;
    private final Date mDisplayDate;
    private final Date mInitiateOn;
    private final SFLinkedAccountTransfer.Status mStatus;
    private final SFAmount mAmount;

    /**
     * Copies every builder field without checks, so any field the caller never set stays null,
     * except visibility, which keeps the builder's default of true.
     */
    private SFLinkedAccountTransfer(SFLinkedAccountTransfer.Builder builder) {
        mId = builder.mId;
        mUserId = builder.mUserId;
        mAccountId = builder.mAccountId;
        mAccountName = builder.mAccountName;
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mIsVisible = builder.mIsVisible;
        mDateCreated = builder.mDateCreated;
        mDateModified = builder.mDateModified;
        mDisplayDate = builder.mDisplayDate;
        mInitiateOn = builder.mInitiateOn;
        mStatus = builder.mStatus;
        mAmount = builder.mAmount;
    }

    /**
     * Gets the transfer id.
     *
     * @return the transfer id
     */
    @Override
    public String getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Gets the amount.
     *
     * @return the amount
     */
    @Override
    public SFAmount getAmount() {
        return mAmount;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getDisplayTitle(Context context) {
        // Uses the stored title directly; unlike getCategory, this method makes no use of the
        // context.
        return mTitle;
    }

    @Override
    public String getDisplayDescription() {
        return mDescription;
    }

    @Override
    public String getCategory(Context context) {
        // Resolves the category label from app resources, so the text follows the device locale.
        return context.getString(R.string.category_transfer);
    }

    /**
     * Gets the date.
     *
     * @return the date
     */
    @Override
    public Date getDate() {
        // Returns a copy through getDisplayDate, so the same date drives both the activity list
        // and compareTo.
        return getDisplayDate();
    }

    /**
     * Checks if is credit.
     *
     * @return true, if is credit
     */
    @Override
    public boolean isCredit() {
        // A transfer counts as credit when its amount is negative; for example an amount whose
        // getLong is -2500 gives true, while 0 or any positive value gives false.
        return mAmount.getLong() < 0;
    }

    @Override
    public SFScheduledActivityType getType() {
        return SFScheduledActivityType.TRANSFER;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public Date getDateCreated() {
        // Hands out a new Date with the same millisecond value so callers cannot change the stored
        // one; unlike getInitiateOn this getter has no null branch.
        return new Date(mDateCreated.getTime());
    }

    public Date getDateModified() {
        return new Date(mDateModified.getTime());
    }

    public Date getDisplayDate() {
        return new Date(mDisplayDate.getTime());
    }

    public Date getInitiateOn() {
        // The initiate date may be unset when built by hand or unparcelled, so null passes through
        // as null instead of being copied.
        return mInitiateOn == null ? null : new Date(mInitiateOn.getTime());
    }

    public SFLinkedAccountTransfer.Status getStatus() {
        return mStatus;
    }

    public boolean isEditable() {
        // Only a PENDING transfer may be edited; every other status, and a null status, returns
        // false.
        return mStatus == SFLinkedAccountTransfer.Status.PENDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints just the id, which is null when the builder never set one.
        return mId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SFLinkedAccountTransfer)) {
            return false;
        }

        SFLinkedAccountTransfer rhs = (SFLinkedAccountTransfer) o;
        // Compares all thirteen fields, Dates by their millisecond values and the amount through
        // SFAmount.equals; two transfers with the same id but different titles are not equal.
        return new EqualsBuilder()
                .append(mId, rhs.mId)
                .append(mUserId, rhs.mUserId)
                .append(mAccountId, rhs.mAccountId)
                .append(mAccountName, rhs.mAccountName)
                .append(mTitle, rhs.mTitle)
                .append(mDescription, rhs.mDescription)
                .append(mIsVisible, rhs.mIsVisible)
                .append(mDateCreated, rhs.mDateCreated)
                .append(mDateModified, rhs.mDateModified)
                .append(mDisplayDate, rhs.mDisplayDate)
                .append(mInitiateOn, rhs.mInitiateOn)
                .append(mStatus, rhs.mStatus)
                .append(mAmount, rhs.mAmount)
                .isEquals();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping the equals/hashCode contract;
        // HashCodeBuilder requires its two seeds to be odd, which 13 and 31 are.
        return new HashCodeBuilder(13, 31)
                .append(mId)
                .append(mUserId)
                .append(mAccountId)
                .append(mAccountName)
                .append(mTitle)
                .append(mDescription)
                .append(mIsVisible)
                .append(mDateCreated)
                .append(mDateModified)
                .append(mDisplayDate)
                .append(mInitiateOn)
                .append(mStatus)
                .append(mAmount)
                .toHashCode();
    }

    /**
     * Compare the two transfers with their display date.
     *
     * @param another another transfer object to compare with
     * @return 0 if the same date; 1 if this is less than another; -1 otherwise
     */
    @Override
    public int compareTo(SFLinkedAccountTransfer another) {
        // The operands are swapped so later dates sort first: with this at 1000 ms and another at
        // 2000 ms, 2000 compared to 1000 gives a positive result, placing this after another. Both
        // display dates must be non-null.
        return another.getDisplayDate().compareTo(this.getDisplayDate());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here is the read order in CREATOR; keep both in step.
        dest.writeString(mId);
        dest.writeString(mUserId);
        dest.writeString(mAccountId);
        dest.writeString(mAccountName);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        // The boolean is stored as 1 or 0 because the read side tests the int against 0.
        dest.writeInt(mIsVisible ? 1 : 0);
        dest.writeSerializable(mDateCreated);
        dest.writeSerializable(mDateModified);
        dest.writeSerializable(mDisplayDate);
        // Serializable slots accept null, so an unset initiate date survives the round trip.
        dest.writeSerializable(mInitiateOn);
        dest.writeSerializable(mStatus);
        dest.writeParcelable(mAmount, 0);
    }

    /**
     * Lifecycle states received by name in the JSON status field; Builder(JSONObject) maps them
     * with valueOf, so the JSON text must match a constant name exactly, case included.
     */
    public enum Status {
        PENDING,
        PROCESSING,
        PROCESSED,
        CONFIRMED,
        REJECTED,
        SENT,
        CANCELLING,
        ERROR,
        DELETED
    }

    /**
     * Mutable collector for transfer fields; setters return the builder for chaining, and each
     * build() call makes a separate transfer from the current values.
     */
    public static class Builder {
        private String mId;
        private String mUserId;
        private String mAccountId;
        private String mAccountName;
        private String mTitle;
        private String mDescription;
        /**
         * Visibility defaults to true so a transfer built without setIsVisible is shown; every
         * other field starts null.
         */
        private boolean mIsVisible = true;
        private Date mDateCreated;
        private Date mDateModified;
        private Date mDisplayDate;
        private Date mInitiateOn;
        private SFLinkedAccountTransfer.Status mStatus;
        private SFAmount mAmount;

        /**
         * Initialize an empty builder.
         */
        public Builder() {
        }

        /**
         * Initialize the builder with the values from a transfer object.
         */
        public Builder(SFLinkedAccountTransfer transfer) {
            // Copies field references from an existing transfer, so a caller can change a few
            // values and build a variant.
            mId = transfer.mId;
            mUserId = transfer.mUserId;
            mAccountId = transfer.mAccountId;
            mAccountName = transfer.mAccountName;
            mTitle = transfer.mTitle;
            mDescription = transfer.mDescription;
            mIsVisible = transfer.mIsVisible;
            mDateCreated = transfer.mDateCreated;
            mDateModified = transfer.mDateModified;
            mDisplayDate = transfer.mDisplayDate;
            mInitiateOn = transfer.mInitiateOn;
            mStatus = transfer.mStatus;
            mAmount = transfer.mAmount;
        }

        /**
         * Reads the server shape: top-level ids, millisecond timestamps, status and amount, plus a
         * nested display object with date, title, description and visibility. A missing required
         * key throws JSONException, and accountName has no key here, so it stays null.
         */
        public Builder(JSONObject json) throws JSONException {
            mId = json.getString("id");
            mUserId = json.getString("user_id");
            mAccountId = json.getString("account_id");
            mDateCreated = new Date(json.getLong("date_created"));
            mDateModified = new Date(json.getLong("date_modified"));
            // optLong returns 0 for a missing or non-numeric initiate_on, so such input yields a
            // Date at the epoch rather than null.
            mInitiateOn = new Date(json.optLong("initiate_on"));
            // Status.valueOf throws IllegalArgumentException for a name outside the enum, which is
            // not a JSONException and so is not covered by this constructor's declared throws.
            mStatus = Status.valueOf(json.getString("status"));
            mAmount = SFAmount.valueOf(json.getLong("amount"));

            // The display fields live in a nested object; getJSONObject throws JSONException if it
            // is absent or not an object.
            JSONObject display = json.getJSONObject("display");
            mDisplayDate = new Date(display.getLong("date"));
            mTitle = display.getString("title");
            mDescription = display.getString("description");
            mIsVisible = display.getBoolean("visible");
        }

        public SFLinkedAccountTransfer build() {
            return new SFLinkedAccountTransfer(this);
        }

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setAccountId(String accountId) {
            mAccountId = accountId;
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setIsVisible(boolean isVisible) {
            mIsVisible = isVisible;
            return this;
        }

        public Builder setDateCreated(Date dateCreated) {
            mDateCreated = dateCreated;
            return this;
        }

        public Builder setDateModified(Date dateModified) {
            mDateModified = dateModified;
            return this;
        }

        public Builder setDisplayDate(Date displayDate) {
            mDisplayDate = displayDate;
            return this;
        }

        public Builder setInitiateOn(Date initiateOn) {
            mInitiateOn = initiateOn;
            return this;
        }

        public Builder setStatus(Status status) {
            mStatus = status;
            return this;
        }

        public Builder setAmount(SFAmount amount) {
            mAmount = amount;
            return this;
        }
    }
}
