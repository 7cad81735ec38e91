/*
 * Request payload for activating a card, assembled through its Builder from an expiration month
 * and year, an indent, a PIN and a passphrase. toJson produces the request body, and the
 * Parcelable methods carry the same five fields between components in a fixed order. The class has
 * no getters, so its data leaves only through toJson or a parcel.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFCardActivationRequest implements Parcelable {
    private final int mExpirationMonth;
    private final int mExpirationYear;
    private final String mIndent;
    private final String mPin;
    private final String mPassphrase;

    /**
     * Copies the builder's values without checks; unset ints are 0 and unset strings are null.
     */
    public SFCardActivationRequest(Builder builder) {
        mExpirationMonth = builder.mExpirationMonth;
        mExpirationYear = builder.mExpirationYear;
        mIndent = builder.mIndent;
        mPin = builder.mPin;
        mPassphrase = builder.mPassphrase;
    }

    /**
     * Produces {"card_expiration":{"month":m,"year":y},"indent":…,"pin":…,"passphrase":…}. Month
     * and year are always present, even when they were never set and so are 0, while org.json
     * leaves out any string key whose value is null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject expirationJson = new JSONObject();
        expirationJson.put("month", mExpirationMonth);
        expirationJson.put("year", mExpirationYear);
        JSONObject json = new JSONObject();
        json.put("card_expiration", expirationJson);
        json.put("indent", mIndent);
        json.put("pin", mPin);
        json.put("passphrase", mPassphrase);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SFCardActivationRequest)) return false;

        SFCardActivationRequest rhs = (SFCardActivationRequest) o;
        // Covers all five fields, and hashCode appends the same five so that equal requests hash
        // alike.
        return new EqualsBuilder()
                .append(mExpirationMonth, rhs.mExpirationMonth)
                .append(mExpirationYear, rhs.mExpirationYear)
                .append(mIndent, rhs.mIndent)
                .append(mPin, rhs.mPin)
                .append(mPassphrase, rhs.mPassphrase)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mExpirationMonth)
                .append(mExpirationYear)
                .append(mIndent)
                .append(mPin)
                .append(mPassphrase)
                .toHashCode();
    }

    public static final Parcelable.Creator<SFCardActivationRequest> CREATOR
            = new Parcelable.Creator<SFCardActivationRequest>() {
        @Override
        public SFCardActivationRequest createFromParcel(Parcel source) {
            // The reads run in the same order as writeToParcel, ints first and then the three
            // strings.
            Builder builder = new Builder();
            builder.setExpirationMonth(source.readInt());
            builder.setExpirationYear(source.readInt());
            builder.setIndent(source.readString());
            builder.setPin(source.readString());
            builder.setPassphrase(source.readString());
            return builder.build();
        }

        @Override
        public SFCardActivationRequest[] newArray(int size) {
            return new SFCardActivationRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with CREATOR; both methods must change together.
        dest.writeInt(mExpirationMonth);
        dest.writeInt(mExpirationYear);
        dest.writeString(mIndent);
        dest.writeString(mPin);
        dest.writeString(mPassphrase);
    }

    /**
     * Has only a no-argument constructor, so every value comes from the setters.
     */
    public static class Builder {
        private int mExpirationMonth;
        private int mExpirationYear;
        private String mIndent;
        private String mPin;
        private String mPassphrase;

        public SFCardActivationRequest build() {
            return new SFCardActivationRequest(this);
        }

        public Builder setExpirationMonth(int expirationMonth) {
            mExpirationMonth = expirationMonth;
            return this;
        }

        public Builder setExpirationYear(int expirationYear) {
            mExpirationYear = expirationYear;
            return this;
        }

        public Builder setIndent(String indent) {
            mIndent = indent;
            return this;
        }

        public Builder setPin(String pin) {
            mPin = pin;
            return this;
        }

        public Builder setPassphrase(String passphrase) {
            mPassphrase = passphrase;
            return this;
        }
    }
}
