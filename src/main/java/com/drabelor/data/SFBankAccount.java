/*
 * Holds the account number, routing number and bank name as strings, built from JSON by the
 * Builder or restored from a Parcel by the creator, with value equality over all three. Keeping
 * the numbers as strings means any leading zeros the server sends in a string value survive
 * unchanged.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The numbers of the user's own bank account, as the account screen shows them.
 */
public class SFBankAccount implements Parcelable {

    private final String mAccountNumber;
    private final String mRoutingNumber;
    private final String mBankName;

    private SFBankAccount(Builder builder) {
        mAccountNumber = builder.mAccountNumber;
        mRoutingNumber = builder.mRoutingNumber;
        mBankName = builder.mBankName;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    public String getRoutingNumber() {
        return mRoutingNumber;
    }

    public String getBankName() {
        return mBankName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SFBankAccount)) {
            return false;
        }
        final SFBankAccount rhs = (SFBankAccount) other;
        // Compares all three fields with null-safe equality; hashCode appends the same fields, so
        // equal accounts hash alike.
        return new EqualsBuilder()
                .append(mAccountNumber, rhs.mAccountNumber)
                .append(mRoutingNumber, rhs.mRoutingNumber)
                .append(mBankName, rhs.mBankName)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mAccountNumber)
                .append(mRoutingNumber)
                .append(mBankName)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in createFromParcel.
        dest.writeString(mAccountNumber);
        dest.writeString(mRoutingNumber);
        dest.writeString(mBankName);
    }

    public static final Parcelable.Creator<SFBankAccount> CREATOR = new Parcelable.Creator<SFBankAccount>() {
        @Override
        public SFBankAccount createFromParcel(Parcel source) {
            final Builder builder = new Builder();
            // Reads in the written order: account number, routing number, bank name. Both numbers
            // are strings, so a mismatch would swap them with no error.
            builder.mAccountNumber = source.readString();
            builder.mRoutingNumber = source.readString();
            builder.mBankName = source.readString();
            return builder.build();
        }

        @Override
        public SFBankAccount[] newArray(int size) {
            return new SFBankAccount[size];
        }
    };

    public static class Builder {
        private String mAccountNumber;
        private String mRoutingNumber;
        private String mBankName;

        /**
         * Private, so outside code can start a Builder only from JSON; the parcel creator uses it
         * to set the fields directly.
         */
        private Builder() {
        }

        /**
         * The two numbers are required; the bank name is "" when absent.
         */
        public Builder(JSONObject json) throws JSONException {
            // getString also turns a numeric JSON value into text, so 12345 becomes "12345".
            mAccountNumber = json.getString("account_number");
            mRoutingNumber = json.getString("routing_number");
            // optString returns "" rather than null for a missing name, so display code built on
            // this path need not check for null.
            mBankName = json.optString("bank_name");
        }

        public SFBankAccount build() {
            return new SFBankAccount(this);
        }
    }
}
