/*
 * Represents a postal address as an immutable value: an id plus five text parts. It is built
 * through the nested Builder from setters, a JSON object or a parcel. The JSON constructor accepts
 * two key spellings for the street and extra lines, and toJson writes back one spelling without
 * the id. toString and toMultilineString format the parts for display. Parcel writing and reading
 * share one field order.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFAddress implements Parcelable {

    private final String mUuid;
    private final String mLocality;
    private final String mStreet;
    private final String mExtraAddress;
    private final String mPostalCode;
    private final String mRegion;

    private SFAddress(final Builder builder) {
        mUuid = builder.mUuid;
        mLocality = builder.mLocality;
        mStreet = builder.mStreet;
        mExtraAddress = builder.mExtraAddress;
        mPostalCode = builder.mPostalCode;
        mRegion = builder.mRegion;
    }

    /**
     * Writes only the five address parts. Builder(toJson()) therefore gives an empty uuid, and
     * since equals compares the uuid, the rebuilt address matches the source only if that uuid was
     * also empty.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("locality", getLocality());
        json.put("street", getStreetAddress());
        json.put("extra_address", getExtraAddress());
        json.put("postal_code", getPostalCode());
        json.put("region", getRegion());
        return json;
    }

    @Override
    public String toString() {
        // String.format prints a null part as "null" and an empty part as nothing. An address with
        // no extra line reads "street, , town, region code", keeping both commas.
        return String.format("%s, %s, %s, %s %s",
                getStreetAddress(),
                getExtraAddress(),
                getLocality(),
                getRegion(),
                getPostalCode());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof SFAddress)) {
            return false;
        }

        final SFAddress rhs = (SFAddress) other;

        // The uuid takes part, so two addresses with identical text but different uuids are not
        // equal.
        return new EqualsBuilder()
                .append(mUuid, rhs.mUuid)
                .append(mLocality, rhs.mLocality)
                .append(mStreet, rhs.mStreet)
                .append(mExtraAddress, rhs.mExtraAddress)
                .append(mPostalCode, rhs.mPostalCode)
                .append(mRegion, rhs.mRegion)
                .isEquals();
    }

    @Override
    public int hashCode()  {
        return new HashCodeBuilder(13, 31)
                .append(mUuid)
                .append(mLocality)
                .append(mStreet)
                .append(mExtraAddress)
                .append(mPostalCode)
                .append(mRegion)
                .toHashCode();
    }

    public String toMultilineString() {
        // Puts the street and extra line on the first line and locality, region and postal code on
        // the second, for example "street extra\ntown, region code".
        return String.format("%s %s\n%s, %s %s",
                getStreetAddress(),
                getExtraAddress(),
                getLocality(),
                getRegion(),
                getPostalCode());
    }

    public String getUuid() {
        return mUuid;
    }

    public String getLocality() {
        return mLocality;
    }

    public String getStreetAddress() {
        return mStreet;
    }

    public String getExtraAddress() {
        return mExtraAddress;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public String getRegion() {
        return mRegion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order createFromParcel reads: uuid, locality, street, extra, postal code,
        // region. Swapping any two on one side would mix up those fields.
        dest.writeString(mUuid);
        dest.writeString(mLocality);
        dest.writeString(mStreet);
        dest.writeString(mExtraAddress);
        dest.writeString(mPostalCode);
        dest.writeString(mRegion);
    }

    public static final Parcelable.Creator<SFAddress> CREATOR
            = new Parcelable.Creator<SFAddress>() {

        @Override
        public SFAddress createFromParcel(Parcel source) {
            final Builder builder = new Builder();
            builder.setUuid(source.readString());
            builder.setLocality(source.readString());
            builder.setStreetAddress(source.readString());
            builder.setExtraAddress(source.readString());
            builder.setPostalCode(source.readString());
            builder.setRegion(source.readString());
            return builder.build();
        }

        @Override
        public SFAddress[] newArray(int size) {
            return new SFAddress[size];
        }
    };

    public static class Builder {
        private String mUuid;
        private String mLocality;
        private String mStreet;
        private String mExtraAddress;
        private String mPostalCode;
        private String mRegion;

        public Builder() {
        }

        /**
         * optString returns an empty string for a missing key, so every field is non-null after
         * this constructor. A missing "uuid" gives an empty id rather than null.
         */
        public Builder(final JSONObject json) {
            setUuid(json.optString("uuid"));
            setLocality(json.optString("locality"));
            setStreetAddress(json.optString("street"));
            setExtraAddress(json.optString("extra_address"));
            setPostalCode(json.optString("postal_code"));
            setRegion(json.optString("region"));

            // Runs after "street" was tried. When that key is absent or empty, "street_address" is
            // used, so {"street_address":"A"} ends with street "A". If both keys hold text,
            // "street" wins.
            if (TextUtils.isEmpty(mStreet)) {
                setStreetAddress(json.optString("street_address"));
            }

            // Same fallback for the extra line: "extended_address" fills it only when
            // "extra_address" gave nothing.
            if (TextUtils.isEmpty(mExtraAddress)) {
                setExtraAddress(json.optString("extended_address"));
            }
        }

        public SFAddress build() {
            return new SFAddress(this);
        }

        public Builder setUuid(final String uuid) {
            mUuid = uuid;
            return this;
        }

        public Builder setLocality(final String locality) {
            mLocality = locality;
            return this;
        }

        public Builder setStreetAddress(final String street) {
            mStreet = street;
            return this;
        }

        public Builder setExtraAddress(final String extra) {
            mExtraAddress = extra;
            return this;
        }

        public Builder setPostalCode(final String postalCode) {
            mPostalCode = postalCode;
            return this;
        }

        public Builder setRegion(final String region) {
            mRegion = region;
            return this;
        }
    }

}
