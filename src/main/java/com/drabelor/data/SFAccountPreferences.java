/*
 * Holds one user's notification settings: a user id plus four on/off switches split between push
 * and email. The nested Builder fills them from all-on defaults, from an existing instance so one
 * switch can be changed, from a parcel, or from a JSON object. toJson writes the nested layout
 * that the JSON constructor reads back. writeToParcel and createFromParcel share one field order,
 * and equals and hashCode cover all five fields.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFAccountPreferences implements Parcelable {

    private static final String JSON_KEY_USER_ID = "user_id";
    private static final String JSON_KEY_PUSH_PREFERENCES = "push_preferences";
    /**
     * The push and email groups both use the key "support_messages". They never collide because
     * each value is written into and read from its own nested object.
     */
    private static final String JSON_KEY_PUSH_TRANSACTIONS = "transactions";
    private static final String JSON_KEY_PUSH_SUPPORT_MESSAGES = "support_messages";
    private static final String JSON_KEY_EMAIL_PREFERENCES = "email_preferences";
    private static final String JSON_KEY_EMAIL_SUPPORT_MESSAGES = "support_messages";
    private static final String JSON_KEY_EMAIL_MARKETING_MESSAGES = "send_marketing_emails";
    /**
     * toJson writes this group as an empty object, and the JSON builder never reads it.
     */
    private static final String JSON_KEY_GENERAL_PREFERENCES = "general_preferences";

    private final String mUserId;
    private final boolean mIsPushForTransactionsEnabled;
    private final boolean mIsPushForSupportMessagesEnabled;
    private final boolean mIsEmailForSupportMessagesEnabled;
    private final boolean mIsEmailForMarketingMessagesEnabled;

    /**
     * Takes a snapshot of the builder, so the Builder can be changed or reused after build without
     * touching this instance.
     */
    private SFAccountPreferences(final Builder builder) {
        mUserId = builder.mUserId;
        mIsPushForTransactionsEnabled = builder.mIsPushForTransactionsEnabled;
        mIsPushForSupportMessagesEnabled = builder.mIsPushForSupportMessagesEnabled;
        mIsEmailForSupportMessagesEnabled = builder.mIsEmailForSupportMessagesEnabled;
        mIsEmailForMarketingMessagesEnabled = builder.mIsEmailForMarketingMessagesEnabled;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof SFAccountPreferences)) {
            return false;
        }

        final SFAccountPreferences rhs = (SFAccountPreferences) other;

        // Same five fields in the same order as hashCode, keeping the two consistent.
        return new EqualsBuilder()
                .append(mUserId, rhs.mUserId)
                .append(mIsPushForTransactionsEnabled, rhs.mIsPushForTransactionsEnabled)
                .append(mIsPushForSupportMessagesEnabled, rhs.mIsPushForSupportMessagesEnabled)
                .append(mIsEmailForSupportMessagesEnabled, rhs.mIsEmailForSupportMessagesEnabled)
                .append(mIsEmailForMarketingMessagesEnabled, rhs.mIsEmailForMarketingMessagesEnabled)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mUserId)
                .append(mIsPushForTransactionsEnabled)
                .append(mIsPushForSupportMessagesEnabled)
                .append(mIsEmailForSupportMessagesEnabled)
                .append(mIsEmailForMarketingMessagesEnabled)
                .toHashCode();
    }

    /**
     * With default settings the result is {"user_id":id,
     * "push_preferences":{"transactions":true,"support_messages":true},
     * "email_preferences":{"support_messages":true,"send_marketing_emails":true},
     * "general_preferences":{}}. Passing it to Builder(JSONObject) restores the same five fields.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject pushPreferencesJson = new JSONObject();
        pushPreferencesJson.put(JSON_KEY_PUSH_TRANSACTIONS, mIsPushForTransactionsEnabled);
        pushPreferencesJson.put(JSON_KEY_PUSH_SUPPORT_MESSAGES, mIsPushForSupportMessagesEnabled);

        final JSONObject emailPreferencesJson = new JSONObject();
        emailPreferencesJson.put(JSON_KEY_EMAIL_SUPPORT_MESSAGES,
                mIsEmailForSupportMessagesEnabled);
        emailPreferencesJson.put(JSON_KEY_EMAIL_MARKETING_MESSAGES,
                mIsEmailForMarketingMessagesEnabled);

        final JSONObject generalPreferencesJson = new JSONObject();

        final JSONObject json = new JSONObject();
        // org.json removes a key when the value put is null. A null user id therefore leaves
        // "user_id" out, and reading the result back through the JSON builder would throw.
        json.put(JSON_KEY_USER_ID, mUserId);
        json.put(JSON_KEY_PUSH_PREFERENCES, pushPreferencesJson);
        json.put(JSON_KEY_EMAIL_PREFERENCES, emailPreferencesJson);
        json.put(JSON_KEY_GENERAL_PREFERENCES, generalPreferencesJson);
        return json;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isPushForTransactionsEnabled() {
        return mIsPushForTransactionsEnabled;
    }

    public boolean isPushForSupportMessagesEnabled() {
        return mIsPushForSupportMessagesEnabled;
    }

    public boolean isEmailForSupportMessagesEnabled() {
        return mIsEmailForSupportMessagesEnabled;
    }

    public boolean isEmailForMarketingMessagesEnabled() {
        return mIsEmailForMarketingMessagesEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUserId);
        // Each switch travels as 1 or 0 and is read back as non-zero meaning true. The four
        // switches must keep the same order on both sides, or the values would land on the wrong
        // switches.
        dest.writeInt(mIsPushForTransactionsEnabled ? 1 : 0);
        dest.writeInt(mIsPushForSupportMessagesEnabled ? 1 : 0);
        dest.writeInt(mIsEmailForSupportMessagesEnabled ? 1 : 0);
        dest.writeInt(mIsEmailForMarketingMessagesEnabled ? 1 : 0);
    }

    public static final Creator<SFAccountPreferences> CREATOR
            = new Creator<SFAccountPreferences>() {

        @Override
        public SFAccountPreferences createFromParcel(Parcel source) {
            // Mirrors writeToParcel: the user id first, then the two push switches, then the two
            // email switches.
            final Builder builder = new Builder();
            builder.setUserId(source.readString());
            builder.setPushForTransactionsEnabled(source.readInt() != 0);
            builder.setPushForSupportMessagesEnabled(source.readInt() != 0);
            builder.setEmailForSupportMessagesEnabled(source.readInt() != 0);
            builder.setEmailForMarketingMessagesEnabled(source.readInt() != 0);
            return builder.build();
        }

        @Override
        public SFAccountPreferences[] newArray(int size) {
            return new SFAccountPreferences[size];
        }
    };

    public static class Builder {
        private String mUserId;
        /**
         * Every switch defaults to on, so new Builder().setUserId(id).build() has all four
         * notifications enabled.
         */
        private boolean mIsPushForTransactionsEnabled = true;
        private boolean mIsPushForSupportMessagesEnabled = true;
        private boolean mIsEmailForSupportMessagesEnabled = true;
        private boolean mIsEmailForMarketingMessagesEnabled = true;

        public Builder() {
        }

        /**
         * Copies all five fields from an existing instance. A caller can then flip one switch and
         * build a new value while the original stays unchanged.
         */
        public Builder(final SFAccountPreferences accountPreferences) {
            mUserId = accountPreferences.mUserId;
            mIsPushForTransactionsEnabled = accountPreferences.mIsPushForTransactionsEnabled;
            mIsPushForSupportMessagesEnabled = accountPreferences.mIsPushForSupportMessagesEnabled;
            mIsEmailForSupportMessagesEnabled = accountPreferences.mIsEmailForSupportMessagesEnabled;
            mIsEmailForMarketingMessagesEnabled = accountPreferences.mIsEmailForMarketingMessagesEnabled;
        }

        /**
         * Every value is required: getString, getJSONObject and getBoolean throw JSONException for
         * a missing key. A partial object yields no builder, so no missing switch silently keeps
         * its true default. "general_preferences" is not read.
         */
        public Builder(final JSONObject json) throws JSONException {
            setUserId(json.getString(JSON_KEY_USER_ID));

            final JSONObject pushPreferencesJson = json.getJSONObject(JSON_KEY_PUSH_PREFERENCES);
            setPushForTransactionsEnabled(pushPreferencesJson.getBoolean(JSON_KEY_PUSH_TRANSACTIONS));
            setPushForSupportMessagesEnabled(pushPreferencesJson.getBoolean(JSON_KEY_PUSH_SUPPORT_MESSAGES));

            final JSONObject emailPreferencesJson = json.getJSONObject(JSON_KEY_EMAIL_PREFERENCES);
            setEmailForSupportMessagesEnabled(emailPreferencesJson.getBoolean(JSON_KEY_EMAIL_SUPPORT_MESSAGES));
            setEmailForMarketingMessagesEnabled(emailPreferencesJson.getBoolean(JSON_KEY_EMAIL_MARKETING_MESSAGES));

        }

        public SFAccountPreferences build() {
            return new SFAccountPreferences(this);
        }

        public Builder setUserId(final String uuid) {
            mUserId = uuid;
            return this;
        }

        public Builder setPushForTransactionsEnabled(final boolean isEnabled) {
            mIsPushForTransactionsEnabled = isEnabled;
            return this;
        }

        public Builder setPushForSupportMessagesEnabled(final boolean isEnabled) {
            mIsPushForSupportMessagesEnabled = isEnabled;
            return this;
        }

        public Builder setEmailForSupportMessagesEnabled(final boolean isEnabled) {
            mIsEmailForSupportMessagesEnabled = isEnabled;
            return this;
        }

        public Builder setEmailForMarketingMessagesEnabled(final boolean isEnabled) {
            mIsEmailForMarketingMessagesEnabled = isEnabled;
            return this;
        }
    }

}
