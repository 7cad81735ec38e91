/*
 * Holds an immutable user profile that can be filled from a JSON object, from auth tokens, or
 * field by field through the nested Builder, and passed between Android components as a
 * Parcelable. Builder.build() fills in a display name when none was given, then hands the builder
 * to the constructor, which copies each field. writeToParcel writes the fields in a fixed order
 * that CREATOR reads back into a fresh Builder. equals and hashCode cover all fourteen fields.
 * AccountState groups the numeric account states and decides which of them count as active.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFUser implements Parcelable {
    private final String mId;
    private final String mTrackingId;
    private final String mShortCode;
    private final String mUsername;
    private final String mDisplayName;
    private final String mFamilyName;
    private final String mGivenName;
    private final String mAdditionalName;
    private final String mNickname;
    private final String mEmail;
    private final String mPhone;
    private final SFAddress mAddress;
    private final Partner mPartner;
    /**
     * Compared against the AccountState constants; stays 0 when never set or when the JSON lacks
     * account_state_id, and 0 matches none of them.
     */
    private final int mAccountState;

    /**
     * The constant names are matched by Partner.valueOf against the uppercased JSON partner
     * string, so renaming one breaks parsing of that value.
     */
    @SuppressWarnings("unused")
    public enum Partner {
        FDC, TXVIA, BBVA
    }

    /**
     * Mutable collector for SFUser fields; setters return the builder so calls chain, except
     * setAccountState, which returns void and so can only end a chain.
     */
    public static class Builder {
        private String mId;
        private String mTrackingId;
        private String mShortCode;
        private String mUsername;
        private String mDisplayName;
        private String mFamilyName;
        private String mGivenName;
        private String mAdditionalName;
        private String mNickname;
        private String mEmail;
        private String mPhone;
        private SFAddress mAddress;
        private Partner mPartner;
        private int mAccountState;

        public Builder() {
        }

        /**
         * Copies only id, username, family name, given name and account state; every other field
         * stays null, so build() derives the display name from given and family names unless a
         * nickname or display name is set afterwards.
         */
        public Builder(SFAuthTokens tokens) {
            this.mId = tokens.getId();
            this.mUsername = tokens.getUsername();
            this.mFamilyName = tokens.getFamilyName();
            this.mGivenName = tokens.getGivenName();
            this.mAccountState = tokens.getAccountState();
        }

        /**
         * Keys read with getString are required and throw JSONException when absent; keys read
         * with optString become an empty string rather than null when absent, so getters such as
         * getShortCode or getPhone return "" for them.
         */
        public Builder(JSONObject data) throws JSONException {
            this.mId = data.getString("uuid");
            this.mTrackingId = data.getString("tracking_id");
            this.mShortCode = data.optString("short_code");
            this.mUsername = data.getString("username");
            this.mDisplayName = data.optString("display_name");
            this.mFamilyName = data.getString("family_name");
            this.mGivenName = data.getString("given_name");
            this.mAdditionalName = data.optString("additional_name");
            this.mNickname = data.optString("nickname");
            this.mEmail = data.getString("email");
            this.mPhone = data.optString("phone");
            // Uppercasing with Locale.US keeps the match independent of the device locale, so
            // "bbva" becomes BBVA. A name matching no constant makes valueOf throw
            // IllegalArgumentException, which is not a JSONException and is not covered by this
            // constructor's throws clause.
            this.mPartner = Partner.valueOf(data.getString("partner").toUpperCase(Locale.US));
            this.mAccountState = data.optInt("account_state_id");

            // optJSONObject yields null when the key is missing or not an object, leaving the
            // address null.
            JSONObject addr = data.optJSONObject("address");

            if (addr != null) {
                this.mAddress = new SFAddress.Builder(addr).build();
            }
        }

        /**
         * The chosen display name is written back into the builder, so a second build() from the
         * same builder reuses it even if the nickname or names changed in between.
         */
        public SFUser build() {
            // Without a display name, fall back to the nickname, then to "given family"
            if (TextUtils.isEmpty(this.mDisplayName)) {
                if (!TextUtils.isEmpty(this.mNickname)) {
                    this.mDisplayName = this.mNickname;
                } else {
                    // For given "Ana" and family "Ruiz" this gives "Ana Ruiz"; a null part prints
                    // as "null", e.g. "null Ruiz". The result always contains a space, so it is
                    // never empty.
                    this.mDisplayName = String.format("%s %s",
                            this.mGivenName, this.mFamilyName
                    );
                }
            }

            return new SFUser(this);
        }

        public Builder setId(String id) {
            this.mId = id;
            return this;
        }

        public Builder setTrackingId(String trackingId) {
            this.mTrackingId = trackingId;
            return this;
        }

        public Builder setShortCode(String shortCode) {
            this.mShortCode = shortCode;
            return this;
        }

        public Builder setUsername(String username) {
            this.mUsername = username;
            return this;
        }

        public Builder setDisplayName(String name) {
            this.mDisplayName = name;
            return this;
        }

        public Builder setFamilyName(String name) {
            this.mFamilyName = name;
            return this;
        }

        public Builder setGivenName(String name) {
            this.mGivenName = name;
            return this;
        }

        public Builder setAdditionalName(String name) {
            this.mAdditionalName = name;
            return this;
        }

        public Builder setNickname(String name) {
            this.mNickname = name;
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

        public Builder setAddress(SFAddress address) {
            this.mAddress = address;
            return this;
        }

        public Builder setPartner(Partner partner) {
            this.mPartner = partner;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it must stay the last call in a chain such as
         * the one in CREATOR.
         */
        public void setAccountState(int accountState) {
            mAccountState = accountState;
        }
    }

    /**
     * Copies builder fields as they are, without the display-name fallback, so calling this
     * directly instead of build() can leave the display name empty or null.
     */
    public SFUser(Builder builder) {
        this.mId = builder.mId;
        this.mTrackingId = builder.mTrackingId;
        this.mShortCode = builder.mShortCode;
        this.mUsername = builder.mUsername;
        this.mDisplayName = builder.mDisplayName;
        this.mFamilyName = builder.mFamilyName;
        this.mGivenName = builder.mGivenName;
        this.mAdditionalName = builder.mAdditionalName;
        this.mNickname = builder.mNickname;
        this.mEmail = builder.mEmail;
        this.mPhone = builder.mPhone;
        this.mAddress = builder.mAddress;
        this.mPartner = builder.mPartner;
        this.mAccountState = builder.mAccountState;
    }

    public String getId() {
        return this.mId;
    }

    public String getTrackingId() {
        return this.mTrackingId;
    }

    /**
     * Null when set or parcelled as null; a user parsed from JSON without short_code gets ""
     * instead.
     */
    @Nullable
    public String getShortCode() {
        return this.mShortCode;
    }

    public String getUsername() {
        return this.mUsername;
    }

    public String getDisplayName() {
        return this.mDisplayName;
    }

    public String getFamilyName() {
        return this.mFamilyName;
    }

    public String getGivenName() {
        return this.mGivenName;
    }

    public String getAdditionalName() {
        return this.mAdditionalName;
    }

    public String getNickname() {
        return this.mNickname;
    }

    public String getEmail() {
        return this.mEmail;
    }

    public String getPhone() {
        return this.mPhone;
    }

    public SFAddress getAddress() {
        return this.mAddress;
    }

    public Partner getPartner() {
        return this.mPartner;
    }

    public int getAccountState() {
        return this.mAccountState;
    }

    /**
     * A relative path built from the id, e.g. id "abc" gives "asset-api/users/abc/face"; a null id
     * gives "asset-api/users/null/face".
     */
    public String getFacePath() {
        return String.format(Locale.US, "asset-api/users/%s/face", this.getId());
    }

    public static class AccountState {
        public static final int STATE_CREATED = 1;
        public static final int STATE_INVITED = 2;
        public static final int STATE_APPLIED = 3;
        public static final int STATE_IDV_REQUIRED = 4;
        public static final int STATE_MORE_IDV_REQUIRED = 5;
        public static final int STATE_REJECTED = 6;
        public static final int STATE_VERIFIED = 7;
        public static final int STATE_TWO_FACTOR_AUTH_REQUIRED = 8;
        public static final int STATE_ACTIVE = 9;

        public static final int STATE_PASSWORD_RESET_REQUIRED = 10;
        public static final int STATE_DOCUMENTS_SUBMITTED = 11;
        public static final int STATE_INVITATION_USED = 12;
        public static final int STATE_PASSED_GATING_QUESTIONS = 13;
        public static final int STATE_FAILED_GATING_QUESTIONS = 14;
        public static final int STATE_SUBMITTED_TO_BANCORP = 15;
        public static final int STATE_NEEDS_CARDS = 16;
        public static final int STATE_RETIRED = 17;
        public static final int STATE_PLZ_HALP = 18;
        public static final int STATE_DOCS_SUBMITTED_TO_SIMPLE = 19;
        public static final int STATE_FAILED_SUBMITTING_DOCS_TO_TBBK = 20;
        public static final int STATE_USER_HAS_CREDENTIALS = 21;

        public static final int STATE_NOTARY_IDV_REQUIRED = 22;
        public static final int STATE_TIMED_OUT_WAITING_IDV = 23;
        public static final int STATE_WAITLISTED = 24;

        /**
         * True only for the seven states listed below; every other value, including STATE_VERIFIED
         * (7) and unknown numbers such as 0, returns false.
         */
        public static boolean isActive(int state) {
            boolean result;

            switch (state) {
                case AccountState.STATE_CREATED:
                case AccountState.STATE_TWO_FACTOR_AUTH_REQUIRED:
                case AccountState.STATE_ACTIVE:
                case AccountState.STATE_PASSWORD_RESET_REQUIRED:
                case AccountState.STATE_INVITATION_USED:
                case AccountState.STATE_PASSED_GATING_QUESTIONS:
                case AccountState.STATE_USER_HAS_CREDENTIALS:
                    result = true;
                    break;

                default:
                    result = false;
                    break;
            }

            return result;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s <%s>", this.mId, this.mEmail);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if (this == obj) {
            result = true;
        } else if (!(obj instanceof SFUser)) {
            result = false;
        } else {
            SFUser user = (SFUser) obj;

            // Compares every field, including the derived display name, so two users built from
            // the same data but with different nicknames differ; the address is compared through
            // SFAddress.equals.
            result = new EqualsBuilder()
                    .append(this.mId, user.mId)
                    .append(this.mTrackingId, user.mTrackingId)
                    .append(this.mShortCode, user.mShortCode)
                    .append(this.mUsername, user.mUsername)
                    .append(this.mDisplayName, user.mDisplayName)
                    .append(this.mFamilyName, user.mFamilyName)
                    .append(this.mGivenName, user.mGivenName)
                    .append(this.mAdditionalName, user.mAdditionalName)
                    .append(this.mNickname, user.mNickname)
                    .append(this.mEmail, user.mEmail)
                    .append(this.mPhone, user.mPhone)
                    .append(this.mAddress, user.mAddress)
                    .append(this.mPartner, user.mPartner)
                    .append(this.mAccountState, user.mAccountState)
                    .isEquals();
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Appends the same fields as equals so equal users get equal hashes; 13 and 31 are the
        // builder's seed and multiplier, which must both be odd.
        return new HashCodeBuilder(13, 31)
                .append(this.mId)
                .append(this.mTrackingId)
                .append(this.mShortCode)
                .append(this.mUsername)
                .append(this.mDisplayName)
                .append(this.mFamilyName)
                .append(this.mGivenName)
                .append(this.mAdditionalName)
                .append(this.mNickname)
                .append(this.mEmail)
                .append(this.mPhone)
                .append(this.mAddress)
                .append(this.mPartner)
                .append(this.mAccountState)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly, since Parcel
        // values carry no keys.
        dest.writeString(this.mId);
        dest.writeString(this.mTrackingId);
        dest.writeString(this.mShortCode);
        dest.writeString(this.mUsername);
        dest.writeString(this.mDisplayName);
        dest.writeString(this.mFamilyName);
        dest.writeString(this.mGivenName);
        dest.writeString(this.mAdditionalName);
        dest.writeString(this.mNickname);
        dest.writeString(this.mEmail);
        dest.writeString(this.mPhone);
        // The address is written with its class name, which is why the reader passes SFAddress's
        // class loader; a null address is recorded and read back as null.
        dest.writeParcelable(this.mAddress, 0);
        // Enums are Serializable, so the partner, including null, survives the round trip.
        dest.writeSerializable(this.mPartner);
        dest.writeInt(mAccountState);
    }

    public static final Creator<SFUser> CREATOR = new Creator<SFUser>() {
        @Override
        public SFUser createFromParcel(Parcel source) {
            Builder builder = new Builder();

            // Reads in the order writeToParcel wrote. Going through build() leaves a display name
            // produced by build() unchanged, but a user made with the constructor directly and an
            // empty display name gets the fallback here.
            builder
                    .setId(source.readString())
                    .setTrackingId(source.readString())
                    .setShortCode(source.readString())
                    .setUsername(source.readString())
                    .setDisplayName(source.readString())
                    .setFamilyName(source.readString())
                    .setGivenName(source.readString())
                    .setAdditionalName(source.readString())
                    .setNickname(source.readString())
                    .setEmail(source.readString())
                    .setPhone(source.readString())
                    .setAddress((SFAddress) source.readParcelable(SFAddress.class.getClassLoader()))
                    .setPartner((Partner) source.readSerializable())
                    .setAccountState(source.readInt());

            return builder.build();
        }

        @Override
        public SFUser[] newArray(int size) {
            return new SFUser[size];
        }
    };
}
