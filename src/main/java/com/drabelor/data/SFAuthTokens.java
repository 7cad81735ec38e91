/*
 * Carries the id, token and secret that a request signer reads through the SFApiAuth getters, plus
 * the account state and user names from the sign-in response. Instances are immutable and are made
 * only through the Builder, which fills from JSON, copies another instance so its setters can
 * change a few fields, or restores parcel data. isValid checks only the three credentials.
 * Equality and hashing cover all seven fields, so tokens that differ only in a name or state are
 * unequal.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.drabelor.security.SFApiAuth;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credentials that sign every authenticated request, with the account state and names the
 * sign-in response carries beside them.
 */
public class SFAuthTokens implements SFApiAuth, Parcelable {

    private final String mId;
    private final String mToken;
    private final String mSecret;
    /**
     * Holds -1 when no state was given, either because the JSON lacked account_state_id or because
     * a hand-built Builder never set one; other values come straight from the server.
     */
    private final int mAccountState;
    private final String mUsername;
    private final String mGivenName;
    private final String mFamilyName;

    private SFAuthTokens(Builder builder) {
        mId = builder.mId;
        mToken = builder.mToken;
        mSecret = builder.mSecret;
        mAccountState = builder.mAccountState;
        mUsername = builder.mUsername;
        mGivenName = builder.mGivenName;
        mFamilyName = builder.mFamilyName;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getToken() {
        return mToken;
    }

    @Override
    public String getSecret() {
        return mSecret;
    }

    public int getAccountState() {
        return mAccountState;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    /**
     * Requests can be signed only when the id, token and secret are all present.
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so a Builder that never set one credential
        // yields an invalid instance. The names and account state play no part, and a state of -1
        // still passes.
        return !TextUtils.isEmpty(mId) && !TextUtils.isEmpty(mToken) && !TextUtils.isEmpty(mSecret);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SFAuthTokens)) {
            return false;
        }
        final SFAuthTokens rhs = (SFAuthTokens) other;
        // Every field is compared, the secret included, so two sessions with the same credentials
        // but a changed given name are not equal.
        return new EqualsBuilder()
                .append(mId, rhs.mId)
                .append(mToken, rhs.mToken)
                .append(mSecret, rhs.mSecret)
                .append(mAccountState, rhs.mAccountState)
                .append(mUsername, rhs.mUsername)
                .append(mGivenName, rhs.mGivenName)
                .append(mFamilyName, rhs.mFamilyName)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same seven fields as equals, which keeps equal tokens hashing alike.
        return new HashCodeBuilder(13, 31)
                .append(mId)
                .append(mToken)
                .append(mSecret)
                .append(mAccountState)
                .append(mUsername)
                .append(mGivenName)
                .append(mFamilyName)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in createFromParcel.
        dest.writeString(mId);
        dest.writeString(mToken);
        dest.writeString(mSecret);
        // The int sits between the strings at the same position the creator reads it; moving it on
        // either side shifts every later field.
        dest.writeInt(mAccountState);
        dest.writeString(mUsername);
        dest.writeString(mGivenName);
        dest.writeString(mFamilyName);
    }

    public static final Parcelable.Creator<SFAuthTokens> CREATOR = new Parcelable.Creator<SFAuthTokens>() {
        @Override
        public SFAuthTokens createFromParcel(Parcel source) {
            final Builder builder = new Builder();
            // The credentials and state go through the setters, and the names are assigned to the
            // fields directly. Both routes set the same Builder fields, so the result is the same.
            builder.setId(source.readString());
            builder.setToken(source.readString());
            builder.setSecret(source.readString());
            builder.setAccountState(source.readInt());
            builder.mUsername = source.readString();
            builder.mGivenName = source.readString();
            builder.mFamilyName = source.readString();
            return builder.build();
        }

        @Override
        public SFAuthTokens[] newArray(int size) {
            return new SFAuthTokens[size];
        }
    };

    public static class Builder {
        private String mId;
        private String mToken;
        private String mSecret;
        /**
         * The default of -1 marks an unknown account state for builders that never call
         * setAccountState.
         */
        private int mAccountState = -1;
        private String mUsername;
        private String mGivenName;
        private String mFamilyName;

        /**
         * Public, so callers can assemble tokens by hand with the setters; the names have no
         * setters and stay null on this path.
         */
        public Builder() {
        }

        /**
         * The credentials are required: getString throws JSONException when one is missing. The
         * account state defaults to -1 and the names to "" when absent.
         */
        public Builder(JSONObject json) throws JSONException {
            mId = json.getString("uuid");
            mToken = json.getString("token");
            mSecret = json.getString("secret");
            // optInt also returns -1 when the value is present but not numeric, for example "abc".
            mAccountState = json.optInt("account_state_id", -1);
            // optString returns "" for a missing key, so names are never null when built from
            // JSON.
            mUsername = json.optString("username");
            mGivenName = json.optString("given_name");
            mFamilyName = json.optString("family_name");
        }

        /**
         * Copies every field, including the names that have no setters, so a caller can change
         * just the credentials or the state and rebuild.
         */
        public Builder(SFAuthTokens tokens) {
            mId = tokens.mId;
            mToken = tokens.mToken;
            mSecret = tokens.mSecret;
            mAccountState = tokens.mAccountState;
            mUsername = tokens.mUsername;
            mGivenName = tokens.mGivenName;
            mFamilyName = tokens.mFamilyName;
        }

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setToken(String token) {
            mToken = token;
            return this;
        }

        public Builder setSecret(String secret) {
            mSecret = secret;
            return this;
        }

        public Builder setAccountState(int accountState) {
            mAccountState = accountState;
            return this;
        }

        /**
         * Builds with no checks; call isValid on the result before using it to sign requests.
         */
        public SFAuthTokens build() {
            return new SFAuthTokens(this);
        }
    }
}
