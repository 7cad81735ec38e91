/*
 * Holds a request to move an amount either between one goal and STS or from one goal to another,
 * filled in through setters and then serialized with toJson or sent through a Parcel. The transfer
 * type selects the JSON shape, and the user id is added to both shapes. The memo travels in the
 * parcel but is not written to the JSON.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.drabelor.util.SFAmount;

import org.json.JSONException;
import org.json.JSONObject;

public class SFGoalTransfer implements Parcelable {

    /**
     * Parcels store the constant's ordinal, so reordering these constants changes how existing
     * parcels are read back.
     */
    public enum TransferType {STS, GOAL}

    private TransferType mTransferType;
    private String mUserId;
    private String mFromGoalId;
    private String mToGoalId;
    private SFAmount mAmount;
    private String mMemo;

    public void setTransferType(TransferType transferType) {
        mTransferType = transferType;
    }

    public TransferType getTransferType() {
        return mTransferType;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setFromGoalId(String fromGoalId) {
        mFromGoalId = fromGoalId;
    }

    public String getFromGoalId() {
        return mFromGoalId;
    }

    public void setToGoalId(String toGoalId) {
        mToGoalId = toGoalId;
    }

    public String getToGoalId() {
        return mToGoalId;
    }

    public void setAmount(SFAmount amount) {
        mAmount = amount;
    }

    public SFAmount getAmount() {
        return mAmount;
    }

    public void setMemo(String memo) {
        mMemo = memo;
    }

    public String getMemo() {
        return mMemo;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject transferObj = new JSONObject();
        // mAmount and mTransferType must be set before this call; a null type makes the switch
        // throw NullPointerException.
        long amount = mAmount.getLong();
        switch (mTransferType) {
            case STS:
                // For STS, a from-goal takes priority: its id becomes goal_id and the amount is
                // negated, so 500 is sent as -500. Otherwise the to-goal id is sent with the
                // positive amount, and when neither id is set only the amount is written.
                if (!TextUtils.isEmpty(mFromGoalId)) {
                    transferObj.put("goal_id", mFromGoalId);
                    amount = -amount;
                }
                else if (!TextUtils.isEmpty(mToGoalId)) {
                    transferObj.put("goal_id", mToGoalId);
                }
                transferObj.put("amount", amount);
                break;
            case GOAL:
                // GOAL writes both ids exactly as set, including null values.
                transferObj.put("from_goal_id", mFromGoalId);
                transferObj.put("to_goal_id", mToGoalId);
                transferObj.put("amount", amount);
                break;
        }

        transferObj.put("user_id", mUserId);

        return transferObj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is stored as its ordinal, and CREATOR maps it back through values(), so reading
        // depends on the constant order staying the same.
        out.writeInt(mTransferType.ordinal());
        out.writeString(mUserId);
        out.writeString(mFromGoalId);
        out.writeString(mToGoalId);
        out.writeParcelable(mAmount, 0);
        out.writeString(mMemo);
    }

    public static final Parcelable.Creator<SFGoalTransfer> CREATOR
            = new Parcelable.Creator<SFGoalTransfer>() {

        public SFGoalTransfer createFromParcel(Parcel in) {
            SFGoalTransfer transfer = new SFGoalTransfer();
            transfer.setTransferType(TransferType.values()[in.readInt()]);
            transfer.setUserId(in.readString());
            transfer.setFromGoalId(in.readString());
            transfer.setToGoalId(in.readString());
            transfer.setAmount((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            transfer.setMemo(in.readString());
            return transfer;
        }

        public SFGoalTransfer[] newArray(int size) {
            return new SFGoalTransfer[size];
        }
    };
}
