/*
 * Immutable, parcelable bundle of what a notification intent hands to
 * NotificationManagerIntentService: an optional PendingIntent to launch, the push message type and
 * a data id. Instances are made only through its Builder, and any field may be null. writeToParcel
 * and CREATOR must keep the same field order, first the PendingIntent, then the type as a
 * Serializable, then the id string, or the values would be read back into the wrong fields.
 */
package com.drabelor.notification;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.drabelor.data.SFPushMessage;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NotificationMetadata implements Parcelable {
    private final PendingIntent mPendingIntent;
    private final SFPushMessage.Type mType;
    private final String mDataId;

    public static final Parcelable.Creator<NotificationMetadata> CREATOR =
            new Parcelable.Creator<NotificationMetadata>() {
                @Override
                public NotificationMetadata createFromParcel(Parcel source) {
                    NotificationMetadata.Builder builder = new NotificationMetadata.Builder();

                    // Reads in exactly the order writeToParcel writes; the PendingIntent class
                    // loader is passed so the parcelable can be recreated.
                    builder.setPendingIntent((PendingIntent) source.readParcelable(PendingIntent.class.getClassLoader()));
                    builder.setType((SFPushMessage.Type) source.readSerializable());
                    builder.setDataId(source.readString());

                    return builder.build();
                }

                @Override
                public NotificationMetadata[] newArray(int size) {
                    return new NotificationMetadata[size];
                }
            };

    /**
     * Copies the builder's current values, so one builder can produce several instances and later
     * setter calls don't affect those already built.
     */
    private NotificationMetadata(Builder builder) {
        mPendingIntent = builder.mPendingIntent;
        mType = builder.mType;
        mDataId = builder.mDataId;
    }

    @Nullable
    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    @Nullable
    public SFPushMessage.Type getType() {
        return mType;
    }

    @Nullable
    public String getDataId() {
        return mDataId;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and the hash below use the same three fields, so instances with equal intent,
        // type and id compare equal and hash alike, keeping them usable as map or set keys.
        if (this == obj) return true;
        if (!(obj instanceof NotificationMetadata)) return false;

        NotificationMetadata rhs = (NotificationMetadata) obj;

        return new EqualsBuilder()
                .append(mPendingIntent, rhs.mPendingIntent)
                .append(mType, rhs.mType)
                .append(mDataId, rhs.mDataId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mPendingIntent)
                .append(mType)
                .append(mDataId)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mPendingIntent, 0);
        dest.writeSerializable(mType);
        dest.writeString(mDataId);
    }

    public static class Builder {
        private PendingIntent mPendingIntent;
        private SFPushMessage.Type mType;
        private String mDataId;

        public NotificationMetadata build() {
            return new NotificationMetadata(this);
        }

        public Builder setPendingIntent(PendingIntent pendingIntent) {
            mPendingIntent = pendingIntent;
            return this;
        }

        public Builder setType(SFPushMessage.Type type) {
            mType = type;
            return this;
        }

        public Builder setDataId(String dataId) {
            mDataId = dataId;
            return this;
        }
    }
}
