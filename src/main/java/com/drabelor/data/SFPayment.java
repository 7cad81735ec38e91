/*
 * Holds one payment as an immutable value for the scheduled activity list, which it shares with
 * transfers through the SFScheduledActivity interface. The nested Builder fills it by hand, from a
 * server JSON object, or from a Parcel via CREATOR, which must read fields in the order
 * writeToParcel writes them. The JSON path parses four ISO dates leniently, leaving any bad or
 * missing one null, and builds nested contact and payment request objects when they are present.
 * For the list, the date is the withdrawal date, the title is the contact's name and the
 * description shows the delivery date.
 */
package com.drabelor.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.R;
import com.drabelor.format.DateFormatter;
import com.drabelor.format.IsoDateFormatter;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFDateUtils;
import com.drabelor.util.SFLog;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Payment object for display.
 */
public class SFPayment implements Parcelable, SFScheduledActivity {
    /**
     * Rebuilds a payment from a Parcel through a fresh Builder; each read mirrors one write in
     * writeToParcel, so the two sequences must change together or later values land in the wrong
     * setters.
     */
    public static final Creator<SFPayment> CREATOR = new Creator<SFPayment>() {
        @Override
        public SFPayment createFromParcel(Parcel source) {
            SFPayment.Builder builder = new SFPayment.Builder();
            builder.setId(source.readString());
            builder.setUserId(source.readString());
            builder.setContactId(source.readString());
            builder.setPaymentRequestId(source.readString());
            builder.setMemo(source.readString());
            // The error count is read before the three flags, matching the int writes after the
            // strings; each flag is stored as 1 or 0 and any non-zero value reads as true.
            builder.setSendErrorCount(source.readInt());
            builder.setIsSent(source.readInt() != 0);
            builder.setIsFailed(source.readInt() != 0);
            builder.setIsDeleted(source.readInt() != 0);
            // The four dates come back through Java serialization, so unset dates written as null
            // return as null.
            builder.setDate((Date) source.readSerializable());
            builder.setDateCreated((Date) source.readSerializable());
            builder.setDateWithdrawn((Date) source.readSerializable());
            builder.setDateDelivered((Date) source.readSerializable());
            builder.setAmount((SFAmount) source.readParcelable(SFAmount.class.getClassLoader()));
            // Contact and payment request may be null, since readParcelable returns null where
            // writeParcelable wrote null; each needs its own class loader to be rebuilt.
            builder.setContact((SFPaymentContact) source.readParcelable(SFPaymentContact
                    .class.getClassLoader()));
            builder.setPaymentRequest((SFPaymentRequest) source.readParcelable
                    (SFPaymentRequest.class.getClassLoader()));
            return builder.build();
        }

        @Override
        public SFPayment[] newArray(int size) {
            return new SFPayment[size];
        }
    };
    private final String mId;
    private final String mUserId;
    private final String mContactId;
    private final String mPaymentRequestId;
    private final String mMemo;
    private final int mSendErrorCount;
    private final boolean mIsSent;
    private final boolean mIsFailed;
    private final boolean mIsDeleted;
    private final Date mDate;
    private final Date mDateCreated;
    private final Date mDateWithdrawn;
    private final Date mDateDelivered;
    private final SFAmount mAmount;
    private final SFPaymentContact mContact;
    private final SFPaymentRequest mPaymentRequest;

    /**
     * Copies builder fields as they are, so the payment carries the builder's defaults where
     * nothing was set: zero error count, all flags false, and null for the rest.
     */
    private SFPayment(SFPayment.Builder builder) {
        mId = builder.mId;
        mUserId = builder.mUserId;
        mContactId = builder.mContactId;
        mPaymentRequestId = builder.mPaymentRequestId;
        mMemo = builder.mMemo;
        mSendErrorCount = builder.mSendErrorCount;
        mIsSent = builder.mIsSent;
        mIsFailed = builder.mIsFailed;
        mIsDeleted = builder.mIsDeleted;
        mDate = builder.mDate;
        mDateCreated = builder.mDateCreated;
        mDateWithdrawn = builder.mDateWithdrawn;
        mDateDelivered = builder.mDateDelivered;
        mAmount = builder.mAmount;
        mContact = builder.mContact;
        mPaymentRequest = builder.mPaymentRequest;
    }

    /**
     * Gets the payment id.
     *
     * @return the payment id
     */
    @Override
    public String getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getContactId() {
        return mContactId;
    }

    public String getPaymentRequestId() {
        return mPaymentRequestId;
    }

    public String getMemo() {
        return mMemo;
    }

    @Override
    public String getDisplayTitle(Context context) {
        // With no contact the title is null rather than a placeholder.
        return mContact != null ? mContact.getDisplayName() : null;
    }

    @Override
    public String getDisplayDescription() {
        // Describes the delivery date, using the pattern MMM d for a date in the current year and
        // MMM d, yyyy otherwise; with no delivery date the description is null.
        Date arriveBy = getDateDelivered();
        if (arriveBy != null) {
            FastDateFormat simpleDateFormat;
            // The check runs against the current clock, so the same payment can switch format once
            // the year changes.
            if (SFDateUtils.isSameYear(new Date(), arriveBy)) {
                simpleDateFormat = DateFormatter.getFormatterWithFormat("MMM d");
            } else {
                simpleDateFormat = DateFormatter.getFormatterWithFormat("MMM d, yyyy");
            }
            // The Delivered by prefix is a fixed English string, unlike getCategory, which reads a
            // resource.
            return String.format("Delivered by %s", simpleDateFormat.format(arriveBy));
        }
        return null;
    }

    @Override
    public String getCategory(Context context) {
        return context.getString(R.string.category_payment);
    }

    public int getSendErrorCount() {
        return mSendErrorCount;
    }

    public boolean isSent() {
        return mIsSent;
    }

    public boolean isFailed() {
        return mIsFailed;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    @Override
    public Date getDate() {
        // The activity date for a payment is the withdrawal time, not the separate date field, and
        // it is null when the JSON had no parsable withdrawal.
        return mDateWithdrawn;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public Date getDateDelivered() {
        return mDateDelivered;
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

    @Override
    public boolean isCredit() {
        // Payments are treated as outgoing, so they never count as credit, whatever the sign of
        // the amount.
        return false;
    }

    @Override
    public SFScheduledActivityType getType() {
        return SFScheduledActivityType.PAYMENT;
    }

    public SFPaymentContact getContact() {
        return mContact;
    }

    public SFPaymentRequest getPaymentRequest() {
        return mPaymentRequest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // With a contact, prints the formatted amount and the contact's display name; without one,
        // falls back to the id.
        return mContact != null ? String.format("%s payment to %s", mAmount.format(true),
                mContact.getDisplayName()) : mId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SFPayment)) {
            return false;
        }

        SFPayment rhs = (SFPayment) o;
        // Compares all sixteen fields, the nested contact and payment request included, so two
        // payments are equal only when their related objects are equal too.
        return new EqualsBuilder()
                .append(mId, rhs.mId)
                .append(mUserId, rhs.mUserId)
                .append(mContactId, rhs.mContactId)
                .append(mPaymentRequestId, rhs.mPaymentRequestId)
                .append(mMemo, rhs.mMemo)
                .append(mSendErrorCount, rhs.mSendErrorCount)
                .append(mIsSent, rhs.mIsSent)
                .append(mIsFailed, rhs.mIsFailed)
                .append(mIsDeleted, rhs.mIsDeleted)
                .append(mDate, rhs.mDate)
                .append(mDateCreated, rhs.mDateCreated)
                .append(mDateWithdrawn, rhs.mDateWithdrawn)
                .append(mDateDelivered, rhs.mDateDelivered)
                .append(mAmount, rhs.mAmount)
                .append(mContact, rhs.mContact)
                .append(mPaymentRequest, rhs.mPaymentRequest)
                .isEquals();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same sixteen fields that equals uses, with odd seeds as HashCodeBuilder
        // requires.
        return new HashCodeBuilder(13, 31)
                .append(mId)
                .append(mUserId)
                .append(mContactId)
                .append(mPaymentRequestId)
                .append(mMemo)
                .append(mSendErrorCount)
                .append(mIsSent)
                .append(mIsFailed)
                .append(mIsDeleted)
                .append(mDate)
                .append(mDateCreated)
                .append(mDateWithdrawn)
                .append(mDateDelivered)
                .append(mAmount)
                .append(mContact)
                .append(mPaymentRequest)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the read order in CREATOR: five strings, four ints, four dates, then
        // three parcelables.
        dest.writeString(mId);
        dest.writeString(mUserId);
        dest.writeString(mContactId);
        dest.writeString(mPaymentRequestId);
        dest.writeString(mMemo);
        dest.writeInt(mSendErrorCount);
        dest.writeInt(mIsSent ? 1 : 0);
        dest.writeInt(mIsFailed ? 1 : 0);
        dest.writeInt(mIsDeleted ? 1 : 0);
        dest.writeSerializable(mDate);
        dest.writeSerializable(mDateCreated);
        dest.writeSerializable(mDateWithdrawn);
        dest.writeSerializable(mDateDelivered);
        dest.writeParcelable(mAmount, 0);
        dest.writeParcelable(mContact, 0);
        dest.writeParcelable(mPaymentRequest, 0);
    }

    /**
     * Mutable collector for payment fields whose setters chain; build() takes the current values,
     * so one builder can make several payments.
     */
    public static class Builder {
        private String mId;
        private String mUserId;
        private String mContactId;
        private String mPaymentRequestId;
        private String mMemo;
        /**
         * The count and flags start at zero and false, so a hand-built payment is unsent, not
         * failed and not deleted unless set otherwise.
         */
        private int mSendErrorCount = 0;
        private boolean mIsSent = false;
        private boolean mIsFailed = false;
        private boolean mIsDeleted = false;
        private Date mDate;
        private Date mDateCreated;
        private Date mDateWithdrawn;
        private Date mDateDelivered;
        private SFAmount mAmount;
        private SFPaymentContact mContact;
        private SFPaymentRequest mPaymentRequest;

        /**
         * Initialize an empty builder.
         */
        public Builder() {
        }

        /**
         * Initialize a builder from a json object
         *
         * @param json json object
         * @throws JSONException when failed to initialize
         */
        public Builder(JSONObject json) throws JSONException {
            // Reads the server shape keyed by uuid fields; the ids, error count and three flags
            // are required and a missing one throws JSONException, while memo falls back to null
            // instead of the empty string optString would return by default.
            mId = json.getString("uuid");
            mUserId = json.getString("user_uuid");
            mContactId = json.getString("contact_uuid");
            mPaymentRequestId = json.getString("payment_request_id");
            mMemo = json.optString("memo", null);
            mSendErrorCount = json.getInt("send_error_count");
            mIsSent = json.getBoolean("is_sent");
            mIsFailed = json.getBoolean("failed");
            mIsDeleted = json.getBoolean("deleted");

            // One formatter parses all four ISO date fields; each field is tried on its own, so
            // one bad value does not stop the others from loading.
            IsoDateFormatter formatter = new IsoDateFormatter();
            try {
                setDate(formatter.parseDate(json.getString("date")));
            } catch (ParseException e) {
                // A value that is present but not in the expected format is logged and the date
                // stays null, so construction still succeeds.
                SFLog.w("Failed to parse the date field!", e);
            } catch (JSONException e) {
                // A missing date field leaves the date unset.
            }
            try {
                setDateCreated(formatter.parseDate(json.getString("date_created")));
            } catch (ParseException e) {
                SFLog.w("Failed to parse the date_created field!", e);
            } catch (JSONException e) {
                // A missing date field leaves the date unset.
            }
            try {
                setDateWithdrawn(formatter.parseDate(json.getString("withdrawal")));
            } catch (ParseException e) {
                SFLog.w("Failed to parse the withdrawal date field!", e);
            } catch (JSONException e) {
                // A missing date field leaves the date unset.
            }
            try {
                setDateDelivered(formatter.parseDate(json.getString("arrive_by")));
            } catch (ParseException e) {
                SFLog.w("Failed to parse the arrive_by date field!", e);
            } catch (JSONException e) {
                // A missing date field leaves the date unset.
            }
            // The amount key is required, and its raw long goes through SFAmount.valueOfCents.
            mAmount = SFAmount.valueOfCents(json.getLong("amount"));

            // optJSONObject returns null for a missing or non-object contact, so the payment is
            // built without a contact and getDisplayTitle returns null.
            JSONObject contactJSON = json.optJSONObject("contact");
            if (contactJSON != null) {
                mContact = new SFPaymentContact.Builder(contactJSON).build();
            }

            // The payment request is optional in the same way, though payment_request_id above is
            // required even when this object is absent.
            JSONObject paymentRequestJSON = json.optJSONObject("payment_request");
            if (paymentRequestJSON != null) {
                mPaymentRequest = new SFPaymentRequest.Builder(paymentRequestJSON).build();
            }
        }

        public SFPayment build() {
            return new SFPayment(this);
        }

        public SFPayment.Builder setId(String id) {
            mId = id;
            return this;
        }

        public SFPayment.Builder setUserId(String id) {
            mUserId = id;
            return this;
        }

        public SFPayment.Builder setContactId(String contactId) {
            mContactId = contactId;
            return this;
        }

        public SFPayment.Builder setPaymentRequestId(String paymentRequestId) {
            mPaymentRequestId = paymentRequestId;
            return this;
        }

        public SFPayment.Builder setMemo(String memo) {
            mMemo = memo;
            return this;
        }

        public SFPayment.Builder setSendErrorCount(int sendErrorCount) {
            mSendErrorCount = sendErrorCount;
            return this;
        }

        public SFPayment.Builder setIsSent(boolean isSent) {
            mIsSent = isSent;
            return this;
        }

        public SFPayment.Builder setIsFailed(boolean isFailed) {
            mIsFailed = isFailed;
            return this;
        }

        public SFPayment.Builder setIsDeleted(boolean isDeleted) {
            mIsDeleted = isDeleted;
            return this;
        }

        /**
         * Sets the date field that equals, hashCode and the parcel carry; getDate reports the
         * withdrawal date instead.
         */
        public SFPayment.Builder setDate(Date date) {
            mDate = date;
            return this;
        }

        public SFPayment.Builder setDateCreated(Date dateCreated) {
            mDateCreated = dateCreated;
            return this;
        }

        public SFPayment.Builder setDateWithdrawn(Date dateWithdrawn) {
            mDateWithdrawn = dateWithdrawn;
            return this;
        }

        public SFPayment.Builder setDateDelivered(Date dateDelivered) {
            mDateDelivered = dateDelivered;
            return this;
        }

        public SFPayment.Builder setAmount(SFAmount amount) {
            mAmount = amount;
            return this;
        }

        public SFPayment.Builder setContact(SFPaymentContact contact) {
            mContact = contact;
            return this;
        }

        public SFPayment.Builder setPaymentRequest(SFPaymentRequest paymentRequest) {
            mPaymentRequest = paymentRequest;
            return this;
        }
    }
}
