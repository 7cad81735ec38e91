/*
 * Holds the goal attached to a payment request: an id plus recurring and static flags, fixed once
 * built. A goal comes from Builder, which is filled either from JSON in the shape toJson writes or
 * from a parcel through CREATOR. Goals compare by value, and equals and hashCode use the same
 * three fields. SFPaymentRequest embeds a goal in its own JSON and parcels.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFPaymentRequestGoal implements Parcelable {
    /**
     * Reads the id, the recurring flag and the static flag in the order writeToParcel writes them.
     * Any non-zero int means true.
     */
    public static final Creator<SFPaymentRequestGoal> CREATOR =
            new Creator<SFPaymentRequestGoal>() {
                @Override
                public SFPaymentRequestGoal createFromParcel(Parcel source) {
                    Builder builder = new Builder();
                    builder.setGoalId(source.readString());
                    builder.setIsRecurring(source.readInt() != 0);
                    builder.setIsStatic(source.readInt() != 0);
                    return builder.build();
                }

                @Override
                public SFPaymentRequestGoal[] newArray(int size) {
                    return new SFPaymentRequestGoal[size];
                }
            };
    private final String mId;
    private final boolean mIsRecurring;
    private final boolean mIsStatic;

    /**
     * This constructor is public, so a goal can be made by passing a Builder directly as well as
     * through Builder.build.
     */
    public SFPaymentRequestGoal(Builder builder) {
        mId = builder.mId;
        mIsRecurring = builder.mIsRecurring;
        mIsStatic = builder.mIsStatic;
    }

    public String getId() {
        return mId;
    }

    public boolean isRecurring() {
        return mIsRecurring;
    }

    public boolean isStatic() {
        return mIsStatic;
    }

    /**
     * Two goals are equal when their ids match (null-safe) and both flags match. Any object that
     * is not a goal, including null, is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof SFPaymentRequestGoal)) {
            return false;
        }

        SFPaymentRequestGoal rhs = (SFPaymentRequestGoal) obj;
        return new EqualsBuilder()
                .append(mId, rhs.mId)
                .append(mIsRecurring, rhs.mIsRecurring)
                .append(mIsStatic, rhs.mIsStatic)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // 13 and 31 are the odd seed and multiplier that HashCodeBuilder requires. The hash covers
        // the same three fields as equals, so equal goals always get the same hash.
        return new HashCodeBuilder(13, 31)
                .append(mId)
                .append(mIsRecurring)
                .append(mIsStatic)
                .toHashCode();
    }

    /**
     * Key names match the ones that Builder(JSONObject) requires.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("goal_id", mId);
        json.put("is_recurring", mIsRecurring);
        json.put("is_static", mIsStatic);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mIsRecurring ? 1 : 0);
        dest.writeInt(mIsStatic ? 1 : 0);
    }

    public static class Builder {
        private String mId;
        private boolean mIsRecurring;
        private boolean mIsStatic;

        public Builder() {
            mIsRecurring = false;
            mIsStatic = false;
        }

        /**
         * Strict parse: every key must be present with the right type, or getString or getBoolean
         * throws JSONException, which then propagates out of SFPaymentRequest.Builder(JSONObject).
         */
        public Builder(JSONObject json) throws JSONException {
            mId = json.getString("goal_id");
            mIsRecurring = json.getBoolean("is_recurring");
            mIsStatic = json.getBoolean("is_static");
        }

        public SFPaymentRequestGoal build() {
            return new SFPaymentRequestGoal(this);
        }

        public Builder setGoalId(String id) {
            mId = id;
            return this;
        }

        public Builder setIsRecurring(boolean isRecurring) {
            mIsRecurring = isRecurring;
            return this;
        }

        public Builder setIsStatic(boolean isStatic) {
            mIsStatic = isStatic;
            return this;
        }
    }
}
