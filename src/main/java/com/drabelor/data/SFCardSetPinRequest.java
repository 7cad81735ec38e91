/*
 * Request payload for setting a card PIN, holding a passphrase and the new PIN. The Builder
 * collects both values, toJson turns them into a flat JSON body, and the Parcelable methods pass
 * them between components with the passphrase always first.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFCardSetPinRequest implements Parcelable {
    private final String mPassphrase;
    private final String mPin;

    public SFCardSetPinRequest(Builder builder) {
        mPassphrase = builder.mPassphrase;
        mPin = builder.mPin;
    }

    /**
     * Gives {"passphrase":…,"pin":…}; org.json leaves out a key whose value is null, so an unset
     * field is absent rather than null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("passphrase", mPassphrase);
        json.put("pin", mPin);
        return json;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPin() {
        return mPin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SFCardSetPinRequest)) return false;

        SFCardSetPinRequest rhs = (SFCardSetPinRequest) o;
        // Two requests are equal only when both strings match; null matches null.
        return new EqualsBuilder()
                .append(mPassphrase, rhs.mPassphrase)
                .append(mPin, rhs.mPin)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mPassphrase)
                .append(mPin)
                .toHashCode();
    }

    public static final Parcelable.Creator<SFCardSetPinRequest> CREATOR
            = new Parcelable.Creator<SFCardSetPinRequest>() {
        @Override
        public SFCardSetPinRequest createFromParcel(Parcel source) {
            // Reads the passphrase before the PIN, matching writeToParcel; swapping either side
            // would silently exchange the two values.
            Builder builder = new Builder();
            builder.setPassphrase(source.readString());
            builder.setPin(source.readString());
            return builder.build();
        }

        @Override
        public SFCardSetPinRequest[] newArray(int size) {
            return new SFCardSetPinRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPassphrase);
        dest.writeString(mPin);
    }

    public static class Builder {
        private String mPassphrase;
        private String mPin;

        public SFCardSetPinRequest build() {
            return new SFCardSetPinRequest(this);
        }

        public Builder setPassphrase(String passphrase) {
            mPassphrase = passphrase;
            return this;
        }

        public Builder setPin(String pin) {
            mPin = pin;
            return this;
        }
    }
}
