/*
 * Models a contact or an incoming contact request together with its approval status, contact
 * details and creation and modification times. Values are assembled through the nested Builder,
 * which can start empty, from a server JSON object plus a Type chosen by the caller, or from an
 * existing contact to derive a changed copy. The status drives the pending checks that produce
 * localized description and accessibility text. Instances travel as Parcelables, with the enums
 * and dates written as Serializable values, and compare by value over every field.
 */
package com.drabelor.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.R;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFInstantContact implements Parcelable {

    /**
     * The caller supplies the type rather than reading it from JSON, and it decides which pending
     * text getDescription shows.
     */
    public enum Type { CONTACT, CONTACT_REQUEST }

    /**
     * PENDING, PENDING_TWO_FACTOR and WAITING count as pending in isPending; APPROVED does not.
     */
    public enum Status { PENDING, PENDING_TWO_FACTOR, WAITING, APPROVED }

    //region Static members

    public static final Comparator<SFInstantContact> NAME_COMPARATOR = new Comparator<SFInstantContact>() {
        @Override
        public int compare(SFInstantContact lhs, SFInstantContact rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    //endregion

    private final String mId;
    private final String mUserId;
    private final Type mType;
    private final Status mStatus;
    private final String mName;
    private final String mEmail;
    private final String mPhone;
    private final String mNote;
    private final String mMemo;
    private final Date mDateCreated;
    private final Date mDateModified;

    /**
     * Takes the builder's values as they are, so the dates keep the references the builder holds.
     */
    public SFInstantContact(Builder builder) {
        mId = builder.mId;
        mUserId = builder.mUserId;
        mType = builder.mType;
        mStatus = builder.mStatus;
        mName = builder.mName;
        mEmail = builder.mEmail;
        mPhone = builder.mPhone;
        mNote = builder.mNote;
        mMemo = builder.mMemo;
        mDateCreated = builder.mDateCreated;
        mDateModified = builder.mDateModified;
    }

    //region Builder

    public static class Builder {
        private String mId;
        private String mUserId;
        private Type mType;
        private Status mStatus;
        private String mName;
        private String mEmail;
        private String mPhone;
        private String mNote;
        private String mMemo;
        private Date mDateCreated;
        private Date mDateModified;

        public Builder() { }

        /**
         * contact_id, name, when_created and when_modified are required and throw JSONException if
         * absent. Email, phone, note and memo default to empty strings when absent. The user id is
         * not set here and stays null.
         */
        public Builder(Type type, JSONObject jsonObject)
            throws JSONException {
            mId = jsonObject.getString("contact_id");
            mType = type;
            // The status is parsed only when present and non-empty; otherwise it stays null, which
            // isPending treats as not pending. An unrecognized value makes valueOf throw
            // IllegalArgumentException, not JSONException.
            String status = jsonObject.optString("status");
            if (status != null && !status.isEmpty()) {
                mStatus = Status.valueOf(jsonObject.getString("status"));
            }
            mName = jsonObject.getString("name");
            mEmail = jsonObject.optString("email");
            mPhone = jsonObject.optString("phone");
            mNote = jsonObject.optString("note");
            mMemo = jsonObject.optString("memo");
            // Both timestamps are read as milliseconds since the epoch.
            mDateCreated = new Date(jsonObject.getLong("when_created"));
            mDateModified = new Date(jsonObject.getLong("when_modified"));
        }

        /**
         * Seeds a builder from an existing contact so a caller can change a few fields and build a
         * new instance. The dates arrive as copies through the getters.
         */
        public Builder(SFInstantContact contact) {
            mId = contact.getId();
            mUserId = contact.getUserId();
            mType = contact.getType();
            mStatus = contact.getStatus();
            mName = contact.getName();
            mEmail = contact.getEmail();
            mPhone = contact.getPhone();
            mNote = contact.getNote();
            mMemo = contact.getMemo();
            mDateCreated = contact.getDateCreated();
            mDateModified = contact.getDateModified();
        }

        public SFInstantContact build() {
            return new SFInstantContact(this);
        }

        public Builder setId(String id) {
            this.mId = id;
            return this;
        }

        public Builder setUserId(String userId) {
            this.mUserId = userId;
            return this;
        }

        public Builder setType(Type type) {
            this.mType = type;
            return this;
        }

        public Builder setStatus(Status status) {
            this.mStatus = status;
            return this;
        }

        public Builder setName(String name) {
            this.mName = name;
            return this;
        }

        public Builder setEmail(String email) {
            this.mEmail = email;
            return this;
        }

        public Builder setPhone(String phone) {
            this.mPhone = phone;
            return this;
        }

        public Builder setNote(String note) {
            this.mNote = note;
            return this;
        }

        public Builder setMemo(String memo) {
            this.mMemo = memo;
            return this;
        }

        public Builder setDateCreated(Date dateCreated) {
            this.mDateCreated = dateCreated;
            return this;
        }

        public Builder setDateModified(Date dateModified) {
            this.mDateModified = dateModified;
            return this;
        }
    }

    //endregion

    //region Accessors

    public String getId() {
        return mId;
    }

    @SuppressWarnings("unused")
    public String getUserId() {
        return mUserId;
    }

    public Type getType() {
        return mType;
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    @SuppressWarnings("unused")
    public String getPhone() {
        return mPhone;
    }

    public String getNote() {
        return mNote;
    }

    public String getMemo() {
        return mMemo;
    }

    public Date getDateCreated() {
        // Returns a copy, so a caller that changes the Date cannot alter this contact; null stays
        // null.
        return ( mDateCreated != null ? new Date(mDateCreated.getTime()) : null );
    }

    @SuppressWarnings("unused")
    public Date getDateModified() {
        return ( mDateModified != null ? new Date(mDateModified.getTime()) : null );
    }

    /**
     * Yields the pending text for a pending CONTACT, the waiting text for a pending
     * CONTACT_REQUEST, and an empty string otherwise, including for APPROVED, a null status or a
     * null type.
     */
    public String getDescription(Context context) {
        if (isPending()) {
            if (mType == Type.CONTACT) {
                return context.getString(R.string.instant_status_pending);
            } else if (mType == Type.CONTACT_REQUEST) {
                return context.getString(R.string.instant_status_waiting);
            }
        }
        return "";
    }

    /**
     * Builds accessibility text: the name alone, or the name followed by ", " and the
     * getDescription text when the contact is pending.
     */
    public String getContentDescription(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(getName());
        if (isPending()) {
            sb.append(", ").append(getDescription(context));
        }
        return sb.toString();
    }

    public boolean isPending() {
        // Calls equals on the constants, so a null status simply yields false.
        return ( Status.PENDING.equals(mStatus) ||
                Status.PENDING_TWO_FACTOR.equals(mStatus) ||
                Status.WAITING.equals(mStatus) );
    }

    //endregion

    //region Object methods

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (!(obj instanceof SFInstantContact)) {
            result = false;
        } else {
            SFInstantContact rhs = (SFInstantContact) obj;
            // All eleven fields take part, so two records that differ only in modification time
            // are unequal.
            result = new EqualsBuilder()
                    .append(mId, rhs.mId)
                    .append(mUserId, rhs.mUserId)
                    .append(mType, rhs.mType)
                    .append(mStatus, rhs.mStatus)
                    .append(mName, rhs.mName)
                    .append(mEmail, rhs.mEmail)
                    .append(mPhone, rhs.mPhone)
                    .append(mNote, rhs.mNote)
                    .append(mMemo, rhs.mMemo)
                    .append(mDateCreated, rhs.mDateCreated)
                    .append(mDateModified, rhs.mDateModified)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31).
            append(mId).
            append(mUserId).
            append(mType).
            append(mStatus).
            append(mName).
            append(mEmail).
            append(mPhone).
            append(mNote).
            append(mMemo).
            append(mDateCreated).
            append(mDateModified).
            toHashCode();
    }

    //endregion

    //region Parcelable impl

    @SuppressWarnings({"unused", "PMD.NullAssignment"})
    public static final Parcelable.Creator<SFInstantContact> CREATOR = new Parcelable.Creator<SFInstantContact>() {
        // Reads the fields in the same order writeToParcel writes them, since a mismatch shifts
        // every later field. readSerializable returns null for values written as null, so a null
        // type, status or date comes back as null.
        public SFInstantContact createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.setId(source.readString());
            builder.setUserId(source.readString());
            builder.setType((Type)source.readSerializable());
            builder.setStatus((Status)source.readSerializable());
            builder.setName(source.readString());
            builder.setEmail(source.readString());
            builder.setPhone(source.readString());
            builder.setNote(source.readString());
            builder.setMemo(source.readString());
            builder.setDateCreated((Date)source.readSerializable());
            builder.setDateModified((Date)source.readSerializable());
            return builder.build();
        }

        public SFInstantContact[] newArray(int size) {
            return new SFInstantContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flats) {
        dest.writeString(mId);
        dest.writeString(mUserId);
        // The enums and dates go through writeSerializable, which also accepts null.
        dest.writeSerializable(mType);
        dest.writeSerializable(mStatus);
        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeString(mPhone);
        dest.writeString(mNote);
        dest.writeString(mMemo);
        dest.writeSerializable(mDateCreated);
        dest.writeSerializable(mDateModified);
    }

    //endregion
}
