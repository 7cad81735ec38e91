package com.drabelor.data;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ATM on the map: where it stands, and the name and address its marker shows. Equal locations
 * hash alike, so the ATM screen can keep them in sets and use them as map keys.
 */
public class SFAtmLocation {

    private final String mName;
    private final String mAddress;
    private final double mLatitude;
    private final double mLongitude;

    private SFAtmLocation(Builder builder) {
        mName = builder.mName;
        mAddress = builder.mAddress;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SFAtmLocation)) {
            return false;
        }
        final SFAtmLocation rhs = (SFAtmLocation) other;
        return new EqualsBuilder()
                .append(mName, rhs.mName)
                .append(mAddress, rhs.mAddress)
                .append(mLatitude, rhs.mLatitude)
                .append(mLongitude, rhs.mLongitude)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mName)
                .append(mAddress)
                .append(mLatitude)
                .append(mLongitude)
                .toHashCode();
    }

    public static class Builder {
        private String mName;
        private String mAddress;
        private double mLatitude;
        private double mLongitude;

        /**
         * The coordinates are required; name and address are "" when absent.
         */
        public Builder(JSONObject json) throws JSONException {
            mName = json.optString("name");
            mAddress = json.optString("address");
            mLatitude = json.getDouble("latitude");
            mLongitude = json.getDouble("longitude");
        }

        public SFAtmLocation build() {
            return new SFAtmLocation(this);
        }
    }
}
