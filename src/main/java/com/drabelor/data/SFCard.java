/*
 * Immutable payment-card record, filled through its nested Builder either by chained setters or
 * from a server JSON object, then copied field by field into final fields. Cards cross Android
 * component boundaries as Parcelables: writeToParcel emits the fields in a fixed sequence and
 * CREATOR reads them back in that same sequence into a fresh Builder. Equality and hashing are
 * built with Commons Lang builders over a shared field list.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class SFCard implements Parcelable {
    /**
     * Builder(JSONObject) maps the card_status string onto these names by upper-casing it, so a
     * server value that is not one of these names makes valueOf throw IllegalArgumentException.
     */
    public enum CardStatus {
        ORDERED, OPEN, BLOCKED, RETIRED, INTERNAL_BLOCKED, ACTIVATION_BLOCKED
    }

    /**
     * Filled from card_type the same way as CardStatus, so any other string also throws
     * IllegalArgumentException.
     */
    public enum CardType {
        MAGSTRIPE, EMV
    }

    private final String mCardId;
    private final String mUserId;
    private final String mAccountId;
    private final String mIndent;
    private final String mBin;
    private final CardStatus mCardStatus;
    private final String mCardHolderName;
    /**
     * When built from JSON this holds whole seconds only, because the parsed time is truncated to
     * epoch seconds before conversion.
     */
    private final Date mExpirationDate;
    /**
     * Zero when the JSON has no activation_timestamp, since that key is read with optLong.
     */
    private final long mActivationTimestamp;
    private final long mCreated;
    private final boolean mActivated;
    private final String mPanUniqueRandomId;
    private final CardType mCardType;
    private final String mShippingMethod;

    /**
     * No validation happens here; any builder field never set arrives as null, 0 or false.
     */
    public SFCard(Builder builder) {
        mCardId = builder.mCardId;
        mUserId = builder.mUserId;
        mAccountId = builder.mAccountId;
        mIndent = builder.mIndent;
        mBin = builder.mBin;
        mCardStatus = builder.mCardStatus;
        mCardHolderName = builder.mCardHolderName;
        mExpirationDate = builder.mExpirationDate;
        mActivationTimestamp = builder.mActivationTimestamp;
        mCreated = builder.mCreated;
        mActivated = builder.mActivated;
        mPanUniqueRandomId = builder.mPanUniqueRandomId;
        mCardType = builder.mCardType;
        mShippingMethod = builder.mShippingMethod;
    }

    public String getCardId() { return mCardId; }

    public String getUserId() { return mUserId; }

    public String getAccountId() { return mAccountId; }

    public String getIndent() { return mIndent; }

    public String getBin() { return mBin; }

    public CardStatus getCardStatus() {
        return mCardStatus;
    }

    public String getCardHolderName() { return mCardHolderName; }

    public Date getExpirationDate() { return mExpirationDate; }

    public long getActivationTimestamp() { return mActivationTimestamp; }

    public long getCreated() { return mCreated; }

    public boolean isActivated() { return mActivated; }

    public String getPanUniqueRandomId() { return mPanUniqueRandomId; }

    public CardType getCardType() {
        return mCardType;
    }

    public String getShippingMethod() {
        return mShippingMethod;
    }

    /**
     * Compares every field except mCardHolderName, so two cards that differ only in holder name
     * are equal; instanceof also makes a null argument return false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SFCard)) return false;

        SFCard rhs = (SFCard) o;
        return new EqualsBuilder()
                .append(mCardId, rhs.mCardId)
                .append(mUserId, rhs.mUserId)
                .append(mAccountId, rhs.mAccountId)
                .append(mIndent, rhs.mIndent)
                .append(mBin, rhs.mBin)
                .append(mCardStatus, rhs.mCardStatus)
                .append(mExpirationDate, rhs.mExpirationDate)
                .append(mActivationTimestamp, rhs.mActivationTimestamp)
                .append(mCreated, rhs.mCreated)
                .append(mActivated, rhs.mActivated)
                .append(mPanUniqueRandomId, rhs.mPanUniqueRandomId)
                .append(mCardType, rhs.mCardType)
                .append(mShippingMethod, rhs.mShippingMethod)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The seed 13 and multiplier 31 must stay odd for HashCodeBuilder, and the appended fields
        // must stay the same set as in equals so that equal cards hash alike.
        return new HashCodeBuilder(13, 31)
                .append(mCardId)
                .append(mUserId)
                .append(mAccountId)
                .append(mIndent)
                .append(mBin)
                .append(mCardStatus)
                .append(mExpirationDate)
                .append(mActivationTimestamp)
                .append(mCreated)
                .append(mActivated)
                .append(mPanUniqueRandomId)
                .append(mCardType)
                .append(mShippingMethod)
                .toHashCode();
    }

    public static final Parcelable.Creator<SFCard> CREATOR = new Parcelable.Creator<SFCard>() {
        @Override
        public SFCard createFromParcel(Parcel source) {
            // Reads must follow writeToParcel exactly, one read per field in the same position; a
            // missed or swapped read shifts every later value. The enums and Date come back
            // through readSerializable and are cast back to their types.
            Builder builder = new SFCard.Builder()
                    .setCardId(source.readString())
                    .setUserId(source.readString())
                    .setAccountId(source.readString())
                    .setIndent(source.readString())
                    .setBin(source.readString())
                    .setCardStatus((SFCard.CardStatus) source.readSerializable())
                    .setCardHolderName(source.readString())
                    .setExpirationDate((Date) source.readSerializable())
                    .setActivationTimestamp(source.readLong())
                    .setCreated(source.readLong())
                    .setActivated(source.readInt() == 1)
                    .setPanUniqueRandomId(source.readString())
                    .setCardType((SFCard.CardType) source.readSerializable())
                    .setShippingMethod(source.readString());
            return builder.build();
        }

        @Override
        public SFCard[] newArray(int size) {
            return new SFCard[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with CREATOR.createFromParcel. Any new field has to be
        // added at the same position in both methods.
        dest.writeString(mCardId);
        dest.writeString(mUserId);
        dest.writeString(mAccountId);
        dest.writeString(mIndent);
        dest.writeString(mBin);
        dest.writeSerializable(mCardStatus);
        dest.writeString(mCardHolderName);
        dest.writeSerializable(mExpirationDate);
        dest.writeLong(mActivationTimestamp);
        dest.writeLong(mCreated);
        dest.writeInt(mActivated ? 1 : 0);
        dest.writeString(mPanUniqueRandomId);
        dest.writeSerializable(mCardType);
        dest.writeString(mShippingMethod);
    }

    public static class Builder {
        private String mCardId;
        private String mUserId;
        private String mAccountId;
        private String mIndent;
        private String mBin;
        private CardStatus mCardStatus;
        private String mCardHolderName;
        private Date mExpirationDate;
        private long mActivationTimestamp;
        private long mCreated;
        private boolean mActivated;
        private String mPanUniqueRandomId;
        private CardType mCardType;
        private String mShippingMethod;

        public Builder() {
        }

        /**
         * Keys read with getString, getLong or getBoolean are required, and a missing one throws
         * JSONException. Only activation_timestamp and shipping_method are optional, because they
         * are read with opt calls.
         */
        public Builder(JSONObject json) throws JSONException {
            mCardId = json.getString("card_id");
            mUserId = json.getString("user_id");
            mAccountId = json.getString("account_id");
            mIndent = json.getString("indent");
            mBin = json.getString("bin");
            mCardHolderName = json.getString("card_holder_name");
            mActivationTimestamp = json.optLong("activation_timestamp");
            mCreated = json.getLong("created");
            mActivated = json.getBoolean("activated");
            mPanUniqueRandomId = json.getString("pan_unique_random_id");
            String expirationDate = json.getString("expiration_date");
            // ISO_DATE_TIME needs an offset or zone here, because ZonedDateTime cannot be built
            // from a bare local date-time. A malformed value throws the unchecked
            // DateTimeParseException rather than JSONException.
            ZonedDateTime zdt = ZonedDateTime.parse(expirationDate, DateTimeFormatter.ISO_DATE_TIME);
            // toEpochSecond drops fractions of a second before scaling to milliseconds. For
            // example, 90.75 s past the epoch becomes 90 * 1000 = 90000 ms.
            mExpirationDate = new Date(zdt.toEpochSecond() * 1000L);
            String cardStatus = json.getString("card_status");
            // Locale.US keeps upper-casing independent of the device locale. Under a Turkish
            // locale, "internal_blocked" would become "İNTERNAL_BLOCKED" and valueOf would fail.
            mCardStatus = SFCard.CardStatus.valueOf(cardStatus.toUpperCase(Locale.US));
            String cardType = json.getString("card_type");
            mCardType = SFCard.CardType.valueOf(cardType.toUpperCase(Locale.US));
            mShippingMethod = json.optString("shipping_method");
        }

        /**
         * Each call makes a new SFCard from the builder's current values, so one builder can
         * produce several cards.
         */
        public SFCard build() { return new SFCard(this); }

        /**
         * Setters return the builder so calls can be chained, as createFromParcel does.
         */
        public Builder setCardId(String cardId) {
            mCardId = cardId;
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

        public Builder setIndent(String indent) {
            mIndent = indent;
            return this;
        }

        public Builder setBin(String bin) {
            mBin = bin;
            return this;
        }

        public Builder setCardStatus(CardStatus cardStatus) {
            mCardStatus = cardStatus;
            return this;
        }

        public Builder setCardHolderName(String cardHolderName) {
            mCardHolderName = cardHolderName;
            return this;
        }

        public Builder setExpirationDate(Date expirationDate) {
            mExpirationDate = expirationDate;
            return this;
        }

        public Builder setActivationTimestamp(long activationTimestamp) {
            mActivationTimestamp = activationTimestamp;
            return this;
        }

        public Builder setCreated(long created) {
            mCreated = created;
            return this;
        }

        public Builder setActivated(boolean activated) {
            mActivated = activated;
            return this;
        }

        public Builder setPanUniqueRandomId(String panUniqueRandomId) {
            mPanUniqueRandomId = panUniqueRandomId;
            return this;
        }

        public Builder setCardType(CardType cardType) {
            mCardType = cardType;
            return this;
        }

        public Builder setShippingMethod(String shippingMethod) {
            mShippingMethod = shippingMethod;
            return this;
        }
    }
}
