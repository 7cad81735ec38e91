/*
 * Carries the name, email, phone and memo for a new contact request, built through the nested
 * Builder and sent out as JSON through toJson. The Builder's copy constructor lets a caller start
 * from an existing request, change fields and build a new one. Instances also move as Parcelables
 * and compare by value over the four fields.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFInstantContactRequest implements Parcelable {

    private final String mName;
    private final String mEmail;
    private final String mPhone;
    private final String mMemo;

    public SFInstantContactRequest(Builder builder) {
        mName = builder.mName;
        mEmail = builder.mEmail;
        mPhone = builder.mPhone;
        mMemo = builder.mMemo;
    }

    //region Builder

    public static class Builder {
        private String mName;
        private String mEmail;
        private String mPhone;
        private String mMemo;

        public Builder() { }

        /**
         * Copies through the public setters, so every value the existing request holds, null
         * included, carries over unchanged.
         */
        public Builder(SFInstantContactRequest contactRequest) {
            setName(contactRequest.getName());
            setEmail(contactRequest.getEmail());
            setPhone(contactRequest.getPhone());
            setMemo(contactRequest.getMemo());
        }

        public SFInstantContactRequest build() {
            return new SFInstantContactRequest(this);
        }

        public Builder setName(String mName) {
            this.mName = mName;
            return this;
        }

        public Builder setEmail(String mEmail) {
            this.mEmail = mEmail;
            return this;
        }

        public Builder setPhone(String mPhone) {
            this.mPhone = mPhone;
            return this;
        }

        public Builder setMemo(String mMemo) {
            this.mMemo = mMemo;
            return this;
        }
    }

    //endregion

    //region Accessors

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getMemo() {
        return mMemo;
    }

    //endregion

    //region Marshalling

    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so unset fields are left out of the
        // object instead of being sent as JSON null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", mName);
        jsonObject.put("email", mEmail);
        jsonObject.put("phone", mPhone);
        jsonObject.put("memo", mMemo);
        return jsonObject;
    }

    //endregion

    //region Object methods

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // instanceof is already false for null, so a null argument returns false. With no identity
        // shortcut, even a comparison with itself runs the field comparison.
        if (obj != null && obj instanceof SFInstantContactRequest) {
            SFInstantContactRequest rhs = (SFInstantContactRequest) obj;
            result = new EqualsBuilder()
                .append(mName, rhs.mName)
                .append(mEmail, rhs.mEmail)
                .append(mPhone, rhs.mPhone)
                .append(mMemo, rhs.mMemo)
                .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal requests hash alike.
        return new HashCodeBuilder(13, 31).
            append(mName).
            append(mEmail).
            append(mPhone).
            append(mMemo).
            toHashCode();
    }

    //endregion

    //region Parcelable impl

    @SuppressWarnings({"unused", "PMD.NullAssignment"})
    public static final Parcelable.Creator<SFInstantContactRequest> CREATOR = new Parcelable.Creator<SFInstantContactRequest>() {
        // The read order must match writeToParcel: name, email, phone, memo.
        public SFInstantContactRequest createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.setName(source.readString());
            builder.setEmail(source.readString());
            builder.setPhone(source.readString());
            builder.setMemo(source.readString());
            return builder.build();
        }

        public SFInstantContactRequest[] newArray(int size) {
            return new SFInstantContactRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeString(mPhone);
        dest.writeString(mMemo);
    }

    //endregion
}
