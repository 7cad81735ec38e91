/*
 * Models a transaction attachment that is built from JSON through its Builder or restored from a
 * Parcel, with value equality over name, type id and URI. The Builder's JSON constructor reads the
 * three required keys and parses the URL into a Uri. The private no-argument constructor serves
 * the parcel creator, which sets the fields directly. getContentType works out the kind from the
 * file name on each call.
 */
package com.drabelor.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A file attached to a transaction. The type id is the id of that transaction, and the name's
 * extension tells a PDF document from an image.
 */
public class SFAsset implements Parcelable {

    public enum ContentType {
        IMAGE,
        DOCUMENT
    }

    private final String mName;
    private final String mTypeId;
    private final Uri mUri;

    private SFAsset(Builder builder) {
        mName = builder.mName;
        mTypeId = builder.mTypeId;
        mUri = builder.mUri;
    }

    public String getName() {
        return mName;
    }

    public String getTypeId() {
        return mTypeId;
    }

    public Uri getUri() {
        return mUri;
    }

    public ContentType getContentType() {
        // Lowercasing with Locale.US keeps the check independent of the device language, so
        // "Scan.PDF" gives DOCUMENT, while "scan.png" or a name with no extension gives IMAGE.
        return mName.toLowerCase(Locale.US).endsWith(".pdf") ? ContentType.DOCUMENT : ContentType.IMAGE;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SFAsset)) {
            return false;
        }
        final SFAsset rhs = (SFAsset) other;
        // EqualsBuilder compares each field with null-safe equality, and hashCode appends the same
        // three fields, so equal assets always hash alike.
        return new EqualsBuilder()
                .append(mName, rhs.mName)
                .append(mTypeId, rhs.mTypeId)
                .append(mUri, rhs.mUri)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mName)
                .append(mTypeId)
                .append(mUri)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in createFromParcel.
        dest.writeString(mName);
        dest.writeString(mTypeId);
        // Writing the Uri as a Parcelable stores its class with it, which lets readParcelable
        // rebuild the right Uri type.
        dest.writeParcelable(mUri, 0);
    }

    public static final Parcelable.Creator<SFAsset> CREATOR = new Parcelable.Creator<SFAsset>() {
        @Override
        public SFAsset createFromParcel(Parcel source) {
            final Builder builder = new Builder();
            builder.mName = source.readString();
            builder.mTypeId = source.readString();
            // Uri's class loader lets readParcelable find the concrete Uri class written above;
            // the reads follow the write order of name, type id, then URI.
            builder.mUri = source.readParcelable(Uri.class.getClassLoader());
            return builder.build();
        }

        @Override
        public SFAsset[] newArray(int size) {
            return new SFAsset[size];
        }
    };

    public static class Builder {
        private String mName;
        private String mTypeId;
        private Uri mUri;

        /**
         * Private, so outside code can start a Builder only from JSON; the parcel creator uses it
         * and fills the fields directly.
         */
        private Builder() {
        }

        /**
         * All three keys are required: getString throws JSONException when one is missing.
         */
        public Builder(JSONObject json) throws JSONException {
            mName = json.getString("asset_name");
            mTypeId = json.getString("type_id");
            // Uri.parse does not validate its input, so any string under "url" is accepted as it
            // stands.
            mUri = Uri.parse(json.getString("url"));
        }

        public SFAsset build() {
            return new SFAsset(this);
        }
    }
}
