/*
 * Holds one bank account linked to a user: account and routing numbers, institution, dates, an
 * account type and a review status, plus two maps of that account's transfers keyed by transfer
 * id. Objects come from the nested Builder, either filled field by field, copied from an existing
 * account, or parsed from a server JSON object, which also builds the transfer maps. While
 * parsing, each transfer is stamped with the account name and sorted into the full map and, if
 * visible, the scheduled map. The Parcel methods write and read every field in one fixed order,
 * and equals and hashCode cover all twelve fields, maps included.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.util.SFLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SFLinkedAccount implements Parcelable {
    public enum Type {
        CHECKING,
        SAVINGS,
    }

    public enum Status {
        NEW,
        PENDING,
        PROCESSING,
        CONFIRMED,
        REJECTED,
    }

    private final String mId;
    private final String mUserId;
    private final String mName;
    private final String mInstitution;
    private final String mRoutingNumber;
    private final String mAccountNumber;
    private final Date mDateCreated;
    private final Date mDateModified;
    private final Type mAccountType;
    private final Status mStatus;

    // Both maps are keyed by transfer id. The scheduled map holds the subset of transfers flagged
    // visible when the account is parsed from JSON.
    private final Map<String, SFLinkedAccountTransfer> mTransfers;
    private final Map<String, SFLinkedAccountTransfer> mScheduledTransfers;

    private SFLinkedAccount(Builder builder) {
        mId = builder.mId;
        mUserId = builder.mUserId;
        mName = builder.mName;
        mInstitution = builder.mInstitution;
        mRoutingNumber = builder.mRoutingNumber;
        mAccountNumber = builder.mAccountNumber;
        mDateCreated = builder.mDateCreated;
        mDateModified = builder.mDateModified;
        mAccountType = builder.mAccountType;
        mStatus = builder.mStatus;
        mTransfers = builder.mTransfers;
        mScheduledTransfers = builder.mScheduledTransfers;
    }

    public String getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }

    public String getInstitution() {
        return mInstitution;
    }

    public String getRoutingNumber() {
        return mRoutingNumber;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    // StringUtils.right returns the last four characters, the whole string if it is shorter, and
    // null for a null number. For example, "123456789" gives "6789" and "12" gives "12".
    public String getAccountNumberLastFour() {
        return StringUtils.right(mAccountNumber, 4);
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public Date getDateModified() {
        return mDateModified;
    }

    public Type getAccountType() {
        return mAccountType;
    }

    public Status getStatus() {
        return mStatus;
    }

    // Returns a new HashMap each time, so callers can change the result without touching the
    // account's own map.
    public Map<String, SFLinkedAccountTransfer> getTransfers() {
        return new HashMap<>(mTransfers);
    }

    public Map<String, SFLinkedAccountTransfer> getScheduledTransfers() {
        return new HashMap<>(mScheduledTransfers);
    }

    // Counts every transfer, not only the scheduled ones.
    public boolean hasTransfers() {
        return mTransfers.size() > 0;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        }
        else if (!(o instanceof SFLinkedAccount)) {
            result = false;
        }
        else {
            SFLinkedAccount rhs = (SFLinkedAccount) o;
            // The two maps are compared with Map.equals, so two accounts differ if any transfer id
            // or transfer value differs.
            result = new EqualsBuilder()
                    .append(mId, rhs.mId)
                    .append(mUserId, rhs.mUserId)
                    .append(mName, rhs.mName)
                    .append(mInstitution, rhs.mInstitution)
                    .append(mRoutingNumber, rhs.mRoutingNumber)
                    .append(mAccountNumber, rhs.mAccountNumber)
                    .append(mDateCreated, rhs.mDateCreated)
                    .append(mDateModified, rhs.mDateModified)
                    .append(mAccountType, rhs.mAccountType)
                    .append(mStatus, rhs.mStatus)
                    .append(mTransfers, rhs.mTransfers)
                    .append(mScheduledTransfers, rhs.mScheduledTransfers)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Appends the same twelve fields in the same order as equals, so equal accounts get equal
        // hashes.
        return new HashCodeBuilder(13, 31)
                .append(mId)
                .append(mUserId)
                .append(mName)
                .append(mInstitution)
                .append(mRoutingNumber)
                .append(mAccountNumber)
                .append(mDateCreated)
                .append(mDateModified)
                .append(mAccountType)
                .append(mStatus)
                .append(mTransfers)
                .append(mScheduledTransfers)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in the same sequence createFromParcel reads them, and adding a
        // field means changing both places in step.
        dest.writeString(mId);
        dest.writeString(mUserId);
        dest.writeString(mName);
        dest.writeString(mInstitution);
        dest.writeString(mRoutingNumber);
        dest.writeString(mAccountNumber);
        // The dates and both enums travel as Serializable objects. A null date or enum is written
        // as null and read back as null.
        dest.writeSerializable(mDateCreated);
        dest.writeSerializable(mDateModified);
        dest.writeSerializable(mAccountType);
        dest.writeSerializable(mStatus);
        // writeMap writes each key and value in turn, so each transfer value must be something a
        // Parcel can write.
        dest.writeMap(mTransfers);
        dest.writeMap(mScheduledTransfers);
    }

    public static final Parcelable.Creator<SFLinkedAccount> CREATOR =
            new Parcelable.Creator<SFLinkedAccount>() {

                @Override
                public SFLinkedAccount createFromParcel(Parcel source) {
                    // Reads fields in writeToParcel's order. The casts follow from that order, so
                    // reading out of step would fail with a ClassCastException.
                    Builder builder = new Builder();
                    builder.setId(source.readString());
                    builder.setUserId(source.readString());
                    builder.setName(source.readString());
                    builder.setInstitution(source.readString());
                    builder.setRoutingNumber(source.readString());
                    builder.setAccountNumber(source.readString());
                    builder.setDateCreated((Date) source.readSerializable());
                    builder.setDateModified((Date) source.readSerializable());
                    builder.setAccountType((Type) source.readSerializable());
                    builder.setStatus((Status) source.readSerializable());
                    // The transfer class loader is needed to rebuild the transfer values inside
                    // the map.
                    builder.setTransfers(source.readHashMap(SFLinkedAccountTransfer.class.getClassLoader()));
                    builder.setScheduledTransfers(source.readHashMap(SFLinkedAccountTransfer.class.getClassLoader()));
                    return builder.build();
                }

                @Override
                public SFLinkedAccount[] newArray(int size) {
                    return new SFLinkedAccount[size];
                }
            };

    public static class Builder {
        private String mId;
        private String mUserId;
        private String mName;
        private String mInstitution;
        private String mRoutingNumber;
        private String mAccountNumber;
        private Date mDateCreated;
        private Date mDateModified;
        private Type mAccountType;
        private Status mStatus;
        /**
         * The maps start empty so that a builder with no transfers still gives an account where
         * hasTransfers() works.
         */
        private Map<String, SFLinkedAccountTransfer> mTransfers = new HashMap<>();
        private Map<String, SFLinkedAccountTransfer> mScheduledTransfers = new HashMap<>();

        public Builder() {}

        /**
         * Copies every scalar field but not the transfer maps. A builder made this way starts with
         * empty maps unless setTransfers and setScheduledTransfers are called.
         */
        public Builder(SFLinkedAccount account) {
            mId = account.getId();
            mUserId = account.getUserId();
            mName = account.getName();
            mInstitution = account.getInstitution();
            mRoutingNumber = account.getRoutingNumber();
            mAccountNumber = account.getAccountNumber();
            mDateCreated = account.getDateCreated();
            mDateModified = account.getDateModified();
            mAccountType = account.getAccountType();
            mStatus = account.getStatus();
        }

        /**
         * Every key read with getString or getLong is required, and a missing one throws a
         * JSONException.
         */
        public Builder(JSONObject json) throws JSONException {
            mId = json.getString("id");
            mUserId = json.getString("user_id");
            mName = json.getString("name");
            mInstitution = json.getString("institution");
            mRoutingNumber = json.getString("routing_number");
            mAccountNumber = json.getString("account_number");
            // date_created and date_modified are read as epoch milliseconds and wrapped directly
            // in Date.
            mDateCreated = new Date(json.getLong("date_created"));
            mDateModified = new Date(json.getLong("date_modified"));
            // Enum names must match exactly. For example, "CHECKING" works but "checking" throws
            // an IllegalArgumentException, which is not a JSONException.
            mAccountType = Type.valueOf(json.getString("account_type"));
            mStatus = Status.valueOf(json.getString("status"));

            // The transfers key is optional. optJSONArray returns null when the key is absent or
            // not an array, and then both maps stay empty.
            JSONArray transfers = json.optJSONArray("transfers");
            if (transfers != null) {
                for (int i = 0; i < transfers.length(); ++i) {
                    try {
                        SFLinkedAccountTransfer.Builder builder =
                                new SFLinkedAccountTransfer.Builder(
                                        transfers.getJSONObject(i));

                        // mName is parsed above, so each transfer can carry its account's name.
                        // Moving this loop earlier would stamp a null name.
                        builder.setAccountName(mName);

                        SFLinkedAccountTransfer transfer = builder.build();
                        // A later transfer with the same id replaces an earlier one in the map.
                        mTransfers.put(transfer.getId(), transfer);

                        // Only visible transfers also go into the scheduled map, and both maps
                        // then hold the same transfer instance.
                        if (transfer.isVisible()) {
                            mScheduledTransfers.put(transfer.getId(), transfer);
                        }
                    }
                    catch (JSONException e) {
                        // A malformed entry is logged and skipped, so one bad transfer does not
                        // lose the account. For example, three entries with a broken second one
                        // leave two transfers.
                        SFLog.w("Failed to parse linked account transfer!", e);
                    }
                }
            }
        }

        /**
         * The account holds the builder's map instances directly, not copies.
         */
        public SFLinkedAccount build() {
            return new SFLinkedAccount(this);
        }

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setInstitution(String institution) {
            mInstitution = institution;
            return this;
        }

        public Builder setRoutingNumber(String routingNumber) {
            mRoutingNumber = routingNumber;
            return this;
        }

        public Builder setAccountNumber(String accountNumber) {
            mAccountNumber = accountNumber;
            return this;
        }

        public Builder setDateCreated(Date date) {
            mDateCreated = date;
            return this;
        }

        public Builder setDateModified(Date date) {
            mDateModified = date;
            return this;
        }

        public Builder setAccountType(Type accountType) {
            mAccountType = accountType;
            return this;
        }

        public Builder setStatus(Status status) {
            mStatus = status;
            return this;
        }

        /**
         * Replaces the map, including the one filled during JSON parsing, and the value is stored
         * as given, without a copy.
         */
        public Builder setTransfers(Map<String, SFLinkedAccountTransfer> transfers) {
            mTransfers = transfers;
            return this;
        }

        public Builder setScheduledTransfers(
                Map<String, SFLinkedAccountTransfer> transfers) {
            mScheduledTransfers = transfers;
            return this;
        }
    }
}
