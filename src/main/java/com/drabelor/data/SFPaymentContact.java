/*
 * An immutable payment contact that is created only through its nested Builder, which can start
 * empty, copy an existing contact, or read a server JSON object. toJson turns a contact back into
 * the JSON request shape. writeToParcel and CREATOR carry it between Android components by writing
 * and reading the same fields in one fixed order. equals and hashCode compare the stored fields
 * through commons-lang builders, while isDirty compares only the user-editable ones to tell
 * whether an edit changed anything.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFPaymentContact implements Parcelable {

    private final String mId;
    private final String mUserId;
    private final String mTxviaId;

    private final String mContactName;
    private final String mNickname;
    private final String mAccountNumber;
    private final String mMemo;

    private final boolean mIsNew;
    private final boolean mIsElectronic;

    private final SFAddress mAddress;
    private final SFCategory mCategory;
    /**
     * Defaults to PERSON in the Builder; its ordinal is what goes into a parcel, so the order of
     * Type's constants is part of the parcel format.
     */
    private final Type mContactType;

    /**
     * Copies each Builder field once into final fields, so the references a contact holds never
     * change after build; edits go through new Builder(contact) instead.
     */
    private SFPaymentContact(Builder builder) {
        mId = builder.mId;
        mUserId = builder.mUserUuid;
        mTxviaId = builder.mTxviaId;
        mContactName = builder.mContactName;
        mNickname = builder.mNickname;
        mAccountNumber = builder.mAccountNumber;
        mMemo = builder.mMemo;
        mIsNew = builder.mIsNew;
        mIsElectronic = builder.mIsElectronic;
        mAddress = builder.mAddress;
        mCategory = builder.mCategory;
        mContactType = builder.mContactType;
    }

    /**
     * Builds the request body key by key; the type is lower-cased with Locale.US so the result
     * does not depend on the device locale and matches the "company" string that
     * Builder(JSONObject) tests for.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", getId());
        json.put("user_uuid", getUserId());
        json.put("txvia_contact_id", getTxviaId());
        json.put("contact_name", getContactName());
        Type contactType = getType();
        if (contactType != null) {
            json.put("contact_type", contactType.toString().toLowerCase(Locale.US));
        }
        // Phone and email are fixed literals, written for every contact whatever its fields hold.
        json.put("contact_phone", "555-555-0100");
        json.put("contact_email", "no-reply@mail.example");
        json.put("nickname", getNickname());

        // account_number is sent only for COMPANY contacts, where a null or empty number becomes
        // "" so the key is still present; for PERSON the key is left out entirely.
        String accountNumber = getAccountNumber();
        if (getType().equals(Type.COMPANY)) {
            if (TextUtils.isEmpty(accountNumber)) {
                json.put("account_number", "");
            }
            else {
                json.put("account_number", accountNumber);
            }
        }

        // An empty or null memo is sent as JSON null; Builder(JSONObject) maps a null memo back to
        // "", so a round trip turns a null memo into an empty one.
        String memo = getMemo();
        if (TextUtils.isEmpty(memo)) {
            json.put("memo", JSONObject.NULL);
        }
        else {
            json.put("memo", memo);
        }

        json.put("is_new", isNew());
        json.put("electronic", isElectronic());

        SFAddress address = getAddress();
        if (address != null) {
            json.put("address", address.toJson());
        }

        // The single category is sent as an array of ids, holding one id when set and otherwise
        // empty, so category_ids is always present.
        SFCategory category = getCategory();
        JSONArray categories = new JSONArray();
        if (category != null) {
            categories.put(category.getId());
        }
        json.put("category_ids", categories);
        return json;
    }

    @Override
    public String toString() {
        // Only a null nickname counts as absent here, so an empty nickname still yields ": " plus
        // the name, whereas getDisplayName also treats "" as absent. With nickname "Landlord" and
        // name "Building Office" the result is "Landlord: Building Office".
        if (getNickname() != null) {
            return String.format("%s: %s", getNickname(), getContactName());
        } else {
            return getContactName();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SFPaymentContact)) {
            return false;
        }
        SFPaymentContact rhs = (SFPaymentContact) obj;
        // Every stored field takes part, with the address and category compared through their own
        // equals.
        return new EqualsBuilder()
                .append(mUserId, rhs.mUserId)
                .append(mId, rhs.mId)
                .append(mTxviaId, rhs.mTxviaId)
                .append(mContactName, rhs.mContactName)
                .append(mNickname, rhs.mNickname)
                .append(mAccountNumber, rhs.mAccountNumber)
                .append(mMemo, rhs.mMemo)
                .append(mIsNew, rhs.mIsNew)
                .append(mIsElectronic, rhs.mIsElectronic)
                .append(mAddress, rhs.mAddress)
                .append(mContactType, rhs.mContactType)
                .append(mCategory, rhs.mCategory)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes every field that equals compares except the address; contacts equal under equals
        // still agree on every hashed field, so the contract holds. The builder requires both 13
        // and 31 to be odd.
        return new HashCodeBuilder(13, 31)
                .append(mUserId)
                .append(mId)
                .append(mTxviaId)
                .append(mContactName)
                .append(mNickname)
                .append(mAccountNumber)
                .append(mMemo)
                .append(mIsNew)
                .append(mIsElectronic)
                .append(mContactType)
                .append(mCategory)
                .toHashCode();
    }

    public String getUserId() {
        return mUserId;
    }

    public String getId() {
        return mId;
    }

    public String getTxviaId() {
        return mTxviaId;
    }

    /**
     * Returns the same value as getContactName, since both read mContactName.
     */
    public String getFullName() {
        return mContactName;
    }

    public String getContactName() {
        return mContactName;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    public String getMemo() {
        return mMemo;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isElectronic() {
        return mIsElectronic;
    }

    public SFAddress getAddress() {
        return mAddress;
    }

    public SFCategory getCategory() {
        return mCategory;
    }

    public Type getType() {
        return mContactType;
    }

    /**
     * Prefers the nickname and falls back to the contact name when the nickname is null or empty.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(mNickname)
                ? mContactName : mNickname;
    }

    public String getContentDescription() {
        return getDisplayName();
    }

    // Only check the editable fields.
    public boolean isDirty(SFPaymentContact other) {
        // A missing baseline counts as changed. Otherwise only name, nickname, account number,
        // memo and address are compared, so contacts differing only in category, type, ids or
        // flags report false.
        if (other == null) {
            return true;
        }
        return !new EqualsBuilder()
                .append(this.mContactName, other.mContactName)
                .append(this.mNickname, other.mNickname)
                .append(this.mAccountNumber, other.mAccountNumber)
                .append(this.mMemo, other.mMemo)
                .append(this.mAddress, other.mAddress)
                .isEquals();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A parcel holds values without keys, so this write order must match the read order in
        // createFromParcel exactly; booleans go as 1 or 0 and the type as its ordinal.
        dest.writeString(mId);
        dest.writeString(mUserId);
        dest.writeString(mTxviaId);
        dest.writeString(mContactName);
        dest.writeString(mNickname);
        dest.writeString(mAccountNumber);
        dest.writeString(mMemo);
        dest.writeInt(mIsNew ? 1 : 0);
        dest.writeInt(mIsElectronic ? 1 : 0);
        // Address and category are written as nested Parcelables, and the reading side passes
        // their class loaders to rebuild them.
        dest.writeParcelable(mAddress, 0);
        dest.writeParcelable(mCategory, 0);
        dest.writeInt(mContactType.ordinal());
    }

    public static final Parcelable.Creator<SFPaymentContact> CREATOR
            = new Parcelable.Creator<SFPaymentContact>() {
        public SFPaymentContact createFromParcel(Parcel in) {
            // An anonymous Builder subclass whose instance initializer calls the setters in the
            // same order writeToParcel wrote the values; build() then produces the contact.
            return new Builder() {{
                        setId(in.readString());
                        setUserId(in.readString());
                        setTxviaId(in.readString());
                        setContactName(in.readString());
                        setNickname(in.readString());
                        setAccountNumber(in.readString());
                        setMemo(in.readString());
                        setIsNew(in.readInt() != 0);
                        setIsElectronic(in.readInt() != 0);
                        setAddress((SFAddress) in.readParcelable(SFAddress.class.getClassLoader()));
                        setCategory((SFCategory) in.readParcelable(SFCategory.class.getClassLoader()));
                        // Maps the stored ordinal back through Type.values(), so with the
                        // constants as declared, 0 gives PERSON and 1 gives COMPANY.
                        setType(Type.values()[in.readInt()]);
                    }}.build();
        }

        public SFPaymentContact[] newArray(int size) {
            return new SFPaymentContact[size];
        }
    };

    /**
     * Mutable holder for a contact's fields. Setters return this so calls chain, and build()
     * accepts any subset of them: unset strings stay null, flags false and the type PERSON.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class Builder {

        private String mId;
        private String mUserUuid;
        private String mTxviaId;
        private String mContactName;
        private String mNickname;
        private String mAccountNumber;
        private String mMemo;
        private boolean mIsNew = false;
        private boolean mIsElectronic = false;
        private SFAddress mAddress;
        private SFCategory mCategory;
        private Type mContactType = Type.PERSON;

        public Builder() {
        }

        /**
         * Copies every field of contact so a caller can change a few and build an edited copy;
         * address and category are shared by reference.
         */
        public Builder(SFPaymentContact contact) {
            setUserId(contact.getUserId());
            setId(contact.getId());
            setTxviaId(contact.getTxviaId());
            setContactName(contact.getContactName());
            setNickname(contact.getNickname());
            setAccountNumber(contact.getAccountNumber());
            setMemo(contact.getMemo());
            setIsNew(contact.isNew());
            setIsElectronic(contact.isElectronic());
            setAddress(contact.getAddress());
            setCategory(contact.getCategory());
            setType(contact.getType());
        }

        /**
         * Reads a server record, where optString gives "" for a missing key and optBoolean gives
         * false. isNull is true for both a missing memo and a JSON null memo, and either becomes
         * "".
         */
        public Builder(JSONObject json) {
            setUserId(json.optString("user_uuid"));
            setId(json.optString("uuid"));
            setTxviaId(json.optString("txvia_contact_id"));
            setContactName(json.optString("contact_name"));
            setNickname(json.optString("nickname"));
            setAccountNumber(json.optString("account_number"));
            setMemo(json.isNull("memo") ? "" : json.optString("memo"));
            setIsNew(json.optBoolean("is_new"));
            setIsElectronic(json.optBoolean("electronic"));

            // The address is set only when present as an object; otherwise it stays null.
            JSONObject jsonAddress = json.optJSONObject("address");
            if (jsonAddress != null) {
                setAddress(new SFAddress.Builder(jsonAddress).build());
            }

            // Only the exact lowercase "company" selects COMPANY. Any other value, including a
            // missing key, yields PERSON.
            if ("company".equals(json.optString("contact_type"))) {
                setType(Type.COMPANY);
            } else {
                setType(Type.PERSON);
            }

            // Categories arrive as an array of objects and only the first element is used. A
            // missing array, an empty array or a non-object first element leaves the category
            // null.
            JSONArray categories = json.optJSONArray("categories");
            if (categories != null) {
                JSONObject category = categories.optJSONObject(0);
                if (category != null) {
                    setCategory(new SFCategory.Builder(category).build());
                }
            }
        }

        /**
         * Fields are copied out at this call, so later setter calls on the same builder do not
         * affect contacts already built.
         */
        public SFPaymentContact build() {
            return new SFPaymentContact(this);
        }

        public Builder setUserId(String userUuid) {
            mUserUuid = userUuid;
            return this;
        }

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setTxviaId(String txviaId) {
            mTxviaId = txviaId;
            return this;
        }

        public Builder setContactName(String contactName) {
            mContactName = contactName;
            return this;
        }

        public Builder setNickname(String nickname) {
            mNickname = nickname;
            return this;
        }

        public Builder setAccountNumber(String accountNumber) {
            mAccountNumber = accountNumber;
            return this;
        }

        public Builder setMemo(String memo) {
            this.mMemo = memo;
            return this;
        }

        public Builder setIsNew(boolean isNew) {
            this.mIsNew = isNew;
            return this;
        }

        public Builder setIsElectronic(boolean isElectronic) {
            this.mIsElectronic = isElectronic;
            return this;
        }

        public Builder setAddress(SFAddress address) {
            mAddress = address;
            return this;
        }

        public Builder setType(Type contactType) {
            mContactType = contactType;
            return this;
        }

        public Builder setCategory(SFCategory category) {
            this.mCategory = category;
            return this;
        }
    }

    public enum Type {
        PERSON, COMPANY
    }

}
