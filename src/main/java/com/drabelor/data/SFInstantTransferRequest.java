/*
 * Holds one instant transfer request: a contact id, an amount and a memo, set once through the
 * nested Builder and read through getters. toJson turns the request into a JSON object, and the
 * Parcelable methods carry it between Android components. The write and read methods handle the
 * three fields in the same order, contact id, amount, memo, and that shared order is what lets a
 * parcelled request rebuild itself. Equality and hashing both cover all three fields.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.util.SFAmount;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SFInstantTransferRequest implements Parcelable {
    private final String mContactId;
    private final SFAmount mAmount;
    private final String mMemo;

    /**
     * Copies the builder's values as they are, with no checks, so any field may be null if its
     * setter was never called.
     */
    private SFInstantTransferRequest(
            Builder builder) {
        mContactId = builder.mContactId;
        mAmount = builder.mAmount;
        mMemo = builder.mMemo;
    }

    public String getContactId() {
        return mContactId;
    }

    public SFAmount getAmount() {
        return mAmount;
    }

    public String getMemo() {
        return mMemo;
    }

    /**
     * Builds a flat object with the keys contact_id, amount and memo. With org.json, putting a
     * null value removes the key, so a request with no memo gives JSON with no memo key rather
     * than a null entry.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("contact_id", mContactId);
        // The amount goes out as a plain long from SFAmount.getLong(), so an amount must be set
        // before calling this, or the call fails on null.
        json.put("amount", mAmount.getLong());
        json.put("memo", mMemo);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        }
        else if (o == null || !(o instanceof SFInstantTransferRequest)) {
            result = false;
        }
        else {
            SFInstantTransferRequest rhs = (SFInstantTransferRequest) o;
            // Two requests are equal only when the contact id, amount and memo all match, with
            // each pair compared by its own equals and null matching only null.
            result = new EqualsBuilder()
                    .append(mContactId, rhs.mContactId)
                    .append(mAmount, rhs.mAmount)
                    .append(mMemo, rhs.mMemo)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The seed 13 is multiplied by 31 once for each appended field. A request whose three
        // fields are all null hashes to 13 × 31³ = 387283.
        return new HashCodeBuilder(13, 31)
                .append(mContactId)
                .append(mAmount)
                .append(mMemo)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mContactId);
        // The amount is written as a nested Parcelable with flags 0. It must stay between the two
        // strings, because createFromParcel reads the values back in this exact order.
        dest.writeParcelable(mAmount, 0);
        dest.writeString(mMemo);
    }

    public static final Parcelable.Creator<SFInstantTransferRequest> CREATOR =
            new Parcelable.Creator<SFInstantTransferRequest>() {

                @Override
                public SFInstantTransferRequest createFromParcel(Parcel source) {
                    Builder builder = new Builder();
                    builder.setContactId(source.readString());
                    // The SFAmount class loader is passed so the nested parcelable can be rebuilt.
                    builder.setAmount(source.<SFAmount>readParcelable(SFAmount.class.getClassLoader()));
                    builder.setMemo(source.readString());
                    return builder.build();
                }

                @Override
                public SFInstantTransferRequest[] newArray(int size) {
                    return new SFInstantTransferRequest[size];
                }
            };

    public static class Builder {
        private String mContactId;
        private SFAmount mAmount;
        private String mMemo;

        public Builder() {}

        /**
         * Nothing is checked here, so build() also works on a builder with no fields set.
         */
        public SFInstantTransferRequest build() {
            return new SFInstantTransferRequest(this);
        }

        public Builder setContactId(String contactId) {
            mContactId = contactId;
            return this;
        }

        public Builder setAmount(SFAmount amount) {
            mAmount = amount;
            return this;
        }

        public Builder setMemo(String memo) {
            mMemo = memo;
            return this;
        }
    }
}
