/*
 * Describes one account feature as an immutable value: an id, an optional display name and
 * message, and an enabled flag. Instances come from the nested Builder, filled from setters, from
 * a JSON object, or from a parcel through CREATOR. writeToParcel and createFromParcel share one
 * field order. toString, hasName and hasMessage treat a null or empty string as absent.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFAccountFeature implements Parcelable {

    public static final String C2C = "c2c";
    public static final String RDC = "RDC";

    private final String mId;
    private final String mName;
    private final String mMessage;
    private final boolean mIsEnabled;

    private SFAccountFeature(final Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
        mMessage = builder.mMessage;
        mIsEnabled = builder.mIsEnabled;
    }

    @Override
    public String toString() {
        // Falls back to the id when the name is null or empty. A feature built from JSON never has
        // a name, so id "x" with the flag on prints "x: true".
        final String name = hasName() ? mName : mId;
        return String.format("%s: %s", name, mIsEnabled);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof SFAccountFeature)) {
            return false;
        }

        final SFAccountFeature rhs = (SFAccountFeature) other;

        // Uses the same four fields as hashCode, so equal features hash alike.
        return new EqualsBuilder()
                .append(mId, rhs.mId)
                .append(mName, rhs.mName)
                .append(mMessage, rhs.mMessage)
                .append(mIsEnabled, rhs.mIsEnabled)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mId)
                .append(mName)
                .append(mMessage)
                .append(mIsEnabled)
                .toHashCode();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(mName);
    }

    public boolean hasMessage() {
        return !TextUtils.isEmpty(mMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mMessage);
        // The flag is written as 1 or 0. The reader treats any non-zero int as true, so the value
        // survives a round trip unchanged.
        dest.writeInt(mIsEnabled ? 1 : 0);
    }

    public static final Creator<SFAccountFeature> CREATOR
            = new Creator<SFAccountFeature>() {

        @Override
        public SFAccountFeature createFromParcel(Parcel source) {
            // Reads in exactly the order writeToParcel wrote: id, name, message, flag.
            final Builder builder = new Builder();
            builder.setId(source.readString());
            builder.setName(source.readString());
            builder.setMessage(source.readString());
            builder.setEnabled(source.readInt() != 0);
            return builder.build();
        }

        @Override
        public SFAccountFeature[] newArray(int size) {
            return new SFAccountFeature[size];
        }
    };

    public static class Builder {
        private String mId;
        private String mName;
        private String mMessage;
        private boolean mIsEnabled = false;

        public Builder() {
        }

        /**
         * The name is not read from JSON and stays null. optString gives an empty string when
         * "message" is absent, so hasMessage is false either way. A missing "feature_id" or
         * "enabled" throws JSONException instead.
         */
        public Builder(final JSONObject json) throws JSONException {
            mId = json.getString("feature_id");
            mMessage = json.optString("message");
            mIsEnabled = json.getBoolean("enabled");
        }

        public SFAccountFeature build() {
            return new SFAccountFeature(this);
        }

        public Builder setId(final String id) {
            mId = id;
            return this;
        }

        public Builder setName(final String name) {
            mName = name;
            return this;
        }

        public Builder setMessage(final String message) {
            mMessage = message;
            return this;
        }

        public Builder setEnabled(final boolean enabled) {
            mIsEnabled = enabled;
            return this;
        }
    }
}
