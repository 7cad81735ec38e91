/*
 * Holds an immutable invitation that ties an invitation id to a user id, with a flag saying
 * whether funding is required. Instances come only from the nested Builder, since the constructor
 * is private. The Builder can read the three values from JSON, and the Parcelable methods write
 * and read them in one fixed order, storing the flag as an int.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFUserInvitation implements Parcelable {
    private final String mId;
    private final String mUserId;
    private final boolean mRequiresFunding;

    public static class Builder {
        private String mId;
        private String mUserId;
        /**
         * Defaults to true, so a builder that never sets it produces an invitation that requires
         * funding.
         */
        private boolean mRequiresFunding = true;

        public Builder() {
        }

        /**
         * invitation_id and user_id are required and throw JSONException when missing; a missing
         * requires_funding falls back to true, matching the builder default.
         */
        public Builder(JSONObject data) throws JSONException {
            this.setId(data.getString("invitation_id"))
                    .setUserId(data.getString("user_id"))
                    .setRequiresFunding(data.optBoolean("requires_funding", true));
        }

        public SFUserInvitation build() {
            return new SFUserInvitation(this);
        }

        public Builder setId(String id) {
            this.mId = id;
            return this;
        }

        public Builder setUserId(String userId) {
            this.mUserId = userId;
            return this;
        }

        public Builder setRequiresFunding(boolean requiresFunding) {
            this.mRequiresFunding = requiresFunding;
            return this;
        }
    }

    private SFUserInvitation(Builder builder) {
        this.mId = builder.mId;
        this.mUserId = builder.mUserId;
        this.mRequiresFunding = builder.mRequiresFunding;
    }

    public String getId() {
        return this.mId;
    }

    public String getUserId() {
        return this.mUserId;
    }

    public boolean isFundingRequired() {
        return this.mRequiresFunding;
    }

    @Override
    public String toString() {
        return this.mId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if (this == obj) {
            result = true;
        } else if (!(obj instanceof SFUserInvitation)) {
            result = false;
        } else {
            SFUserInvitation invite = (SFUserInvitation) obj;

            // Compares all three fields; hashCode appends the same three, so equal invitations
            // hash alike.
            result = new EqualsBuilder()
                    .append(this.mId, invite.mId)
                    .append(this.mUserId, invite.mUserId)
                    .append(this.mRequiresFunding, invite.mRequiresFunding)
                    .isEquals();
        }

        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(this.mId)
                .append(this.mUserId)
                .append(this.mRequiresFunding)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeString(this.mUserId);
        // Parcel has no boolean writer used here, so the flag goes out as 1 or 0; the reader
        // treats any nonzero value as true.
        dest.writeInt(this.mRequiresFunding ? 1 : 0);
    }

    public static final Creator<SFUserInvitation> CREATOR = new Creator<SFUserInvitation>() {
        @Override
        public SFUserInvitation createFromParcel(Parcel source) {
            Builder builder = new Builder();

            // Reads in the same order writeToParcel wrote: id, user id, then the funding flag.
            builder.setId(source.readString())
                    .setUserId(source.readString())
                    .setRequiresFunding(source.readInt() != 0);

            return builder.build();
        }

        @Override
        public SFUserInvitation[] newArray(int size) {
            return new SFUserInvitation[size];
        }
    };
}
