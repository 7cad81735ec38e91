/*
 * Models a savings goal as an immutable value that can be built from server JSON, from a Parcel,
 * or by merging an existing goal with edits, and writes itself back out as JSON or a Parcel. The
 * nested Builder gathers every field, and build() hands them to the private constructor. The
 * nested Editor carries only the user-editable subset: edit() pre-fills it from a goal, and new
 * Builder(goal, editor) lays its values over that goal's other fields. Goals sort by name. A goal
 * counts as a payment goal when it holds a payment id, which toJson turns into a single entry in a
 * references array.
 */
package com.drabelor.data;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import com.drabelor.R;
import com.drabelor.util.SFAmount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFGoal implements Parcelable, Comparable<SFGoal> {

    public static final SFAmount MIN_GOAL_AMOUNT = SFAmount.valueOfCents(100L);
    /**
     * Reference type string written into, and matched against, entries of the "references" array;
     * only a reference with this type yields a payment id.
     */
    private static final String FISERV_PAYMENT = "FISERV_PAYMENT";
    private final String mId;
    private final String mUserId;

    private final String mName;
    private final String mColor;
    /**
     * Builder starts this as an empty array, so a goal parsed from JSON without entry_ids holds an
     * empty array rather than null; the same array instance passes from builder to goal and out
     * through getTransactionIds.
     */
    private final String[] mTransactionIds;
    /**
     * A non-null value is what makes isPaymentGoal true and adds the references array in toJson.
     */
    private final String mPaymentId;
    private final String mMemo;
    private final boolean mIsLocked;
    private final boolean mIsPaused;
    private final boolean mIsArchived;
    private final Date mStartDate;
    private final Date mEndDate;
    private final Date mCreatedDate;
    private final Date mModifiedDate;

    private final SFAmount mGoalAmount;
    private final SFAmount mContributedAmount;
    private final SFAmount mTargetAmount;

    /**
     * Copies each builder field straight across; build() has already supplied a random id when
     * none was set, so this constructor never generates one itself.
     */
    private SFGoal(Builder from) {
        mId = from.mId;
        mUserId = from.mUserId;
        mName = from.mName;
        mColor = from.mColor;
        mTransactionIds = from.mTransactionIds;
        mPaymentId = from.mPaymentId;
        mMemo = from.mMemo;
        mIsLocked = from.mIsLocked;
        mIsPaused = from.mIsPaused;
        mIsArchived = from.mIsArchived;
        mStartDate = from.mStartDate;
        mEndDate = from.mEndDate;

        mCreatedDate = from.mCreatedDate;
        mModifiedDate = from.mModifiedDate;
        mGoalAmount = from.mGoalAmount;
        mContributedAmount = from.mContributedAmount;
        mTargetAmount = from.mTargetAmount;
    }

    /**
     * Pre-fills the nine editable fields; id, user id, color, transaction ids, payment id, locked
     * flag and the created and modified dates are not on Editor and come back from the base goal
     * when new Builder(goal, editor) merges the two.
     */
    public Editor edit() {
        return new Editor()
                .setName(getName())
                .setMemo(getMemo())
                .setIsPaused(isPaused())
                .setIsArchived(isArchived())
                .setStartDate(getStartDate())
                .setEndDate(getEndDate())
                .setGoalAmount(getGoalAmount())
                .setContributedAmount(getContributedAmount())
                .setTargetAmount(getTargetAmount());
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

    public String getColor() {
        return mColor;
    }

    /**
     * Get a CharacterStyle with the color of this goal.
     */
    public CharacterStyle getColorSpan() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as a
        // missing leading '#'; a new span is made on each call, so one span object is never
        // attached to two strings.
        return new ForegroundColorSpan(Color.parseColor(mColor));
    }

    public String[] getTransactionIds() {
        return mTransactionIds;
    }

    public String getPaymentId() {
        return mPaymentId;
    }

    public String getMemo() {
        return mMemo;
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public boolean isArchived() {
        return mIsArchived;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public SFAmount getGoalAmount() {
        return mGoalAmount;
    }

    public SFAmount getContributedAmount() {
        return mContributedAmount;
    }

    public SFAmount getTargetAmount() {
        return mTargetAmount;
    }

    /**
     * Uses the server field names: the memo goes out as "description", the start and end dates as
     * "start" and "finish" epoch milliseconds, and the amounts as getLong() values. The created
     * and modified dates are written only when set, while the start and end dates and all three
     * amounts are dereferenced directly and so must be non-null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject goalJson = new JSONObject();
        goalJson.put("id", getId());
        goalJson.put("user_id", getUserId());
        goalJson.put("name", getName());
        goalJson.put("color", getColor());
        goalJson.put("description", getMemo());
        goalJson.put("start", getStartDate().getTime());
        goalJson.put("finish", getEndDate().getTime());
        goalJson.put("locked", isLocked());
        goalJson.put("paused", isPaused());
        goalJson.put("archived", isArchived());
        if (getCreatedDate() != null) {
            goalJson.put("created", getCreatedDate().getTime());
        }
        if (getModifiedDate() != null) {
            goalJson.put("modified", getModifiedDate().getTime());
        }
        goalJson.put("amount", getGoalAmount().getLong());
        goalJson.put("contributed_amount", getContributedAmount().getLong());
        goalJson.put("target_amount", getTargetAmount().getLong());
        // Always sent as 0, whatever the goal's state.
        goalJson.put("seq", 0);

        // Adds a one-element references array with the payment reference type and the payment id,
        // the same shape the JSON Builder reads back from element 0.
        if (isPaymentGoal()) {
            JSONArray jsonArray = new JSONArray();
            JSONObject referenceJson = new JSONObject();
            referenceJson.put("reference_type", FISERV_PAYMENT);
            referenceJson.put("id", getPaymentId());
            jsonArray.put(referenceJson);
            goalJson.put("references", jsonArray);
        }

        return goalJson;
    }

    public SpannableString getSpentFromSpannable(Context context) {
        // The resource is formatted with the goal name, and the color span then covers the last
        // mName.length() characters, which assumes the name ends the formatted text; for example,
        // a 15-character result ending in the name "Rent" is colored from index 11 to 15.
        SpannableString spanStr = new SpannableString(context.getString(R.string.transaction_detail_spent_from, mName));
        spanStr.setSpan(getColorSpan(), spanStr.length() - mName.length(), spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel fields are positional, so this write order must match the read order in CREATOR
        // exactly; booleans travel as the ints 1 and 0.
        out.writeString(mId);
        out.writeString(mUserId);
        out.writeString(mName);
        out.writeString(mColor);
        out.writeStringArray(mTransactionIds);
        out.writeString(mPaymentId);
        out.writeString(mMemo);
        out.writeInt(mIsLocked ? 1 : 0);
        out.writeInt(mIsPaused ? 1 : 0);
        out.writeInt(mIsArchived ? 1 : 0);
        out.writeSerializable(mStartDate);
        out.writeSerializable(mEndDate);
        out.writeSerializable(mCreatedDate);
        out.writeSerializable(mModifiedDate);
        out.writeParcelable(mGoalAmount, 0);
        out.writeParcelable(mContributedAmount, 0);
        out.writeParcelable(mTargetAmount, 0);
    }

    public static final Parcelable.Creator<SFGoal> CREATOR
            = new Parcelable.Creator<SFGoal>() {
        // Reads the fields back in writeToParcel's order and finishes with Builder.build(), so a
        // null or empty id read from the parcel would be replaced by a new random UUID.
        public SFGoal createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.setId(in.readString());
            builder.setUserId(in.readString());
            builder.setName(in.readString());
            builder.setColor(in.readString());
            builder.setTransactionIds(in.createStringArray());
            builder.setPaymentId(in.readString());
            builder.setMemo(in.readString());
            builder.setIsLocked(in.readInt() != 0);
            builder.setIsPaused(in.readInt() != 0);
            builder.setIsArchived(in.readInt() != 0);
            builder.setStartDate((Date) in.readSerializable());
            builder.setEndDate((Date) in.readSerializable());
            builder.setCreatedDate((Date) in.readSerializable());
            builder.setModifiedDate((Date) in.readSerializable());
            builder.setGoalAmount((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            builder.setContributedAmount((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            builder.setTargetAmount((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            return builder.build();
        }

        public SFGoal[] newArray(int size) {
            return new SFGoal[size];
        }
    };

    @Override
    public boolean equals(Object thatObject) {
        if (!(thatObject instanceof SFGoal)) {
            return false;
        }

        SFGoal that = (SFGoal) thatObject;
        // The transaction id arrays are compared element by element before the other fields go
        // through EqualsBuilder; mPaymentId is not among the fields compared.
        if (!Arrays.deepEquals(this.mTransactionIds, that.mTransactionIds)) {
            return false;
        }

        return new EqualsBuilder()
                .append(this.mId, that.mId)
                .append(this.mUserId, that.mUserId)
                .append(this.mName, that.mName)
                .append(this.mColor, that.mColor)
                .append(this.mMemo, that.mMemo)
                .append(this.mIsLocked, that.mIsLocked)
                .append(this.mIsPaused, that.mIsPaused)
                .append(this.mIsArchived, that.mIsArchived)
                .append(this.mStartDate, that.mStartDate)
                .append(this.mEndDate, that.mEndDate)
                .append(this.mCreatedDate, that.mCreatedDate)
                .append(this.mModifiedDate, that.mModifiedDate)
                .append(this.mGoalAmount, that.mGoalAmount)
                .append(this.mContributedAmount, that.mContributedAmount)
                .append(this.mTargetAmount, that.mTargetAmount)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the fields that equals passes to EqualsBuilder but not the transaction id array;
        // since equals also requires equal arrays, goals that are equal still produce equal
        // hashes.
        return new HashCodeBuilder()
                .append(mId)
                .append(mUserId)
                .append(mName)
                .append(mColor)
                .append(mMemo)
                .append(mIsLocked)
                .append(mIsPaused)
                .append(mIsArchived)
                .append(mStartDate)
                .append(mEndDate)
                .append(mCreatedDate)
                .append(mModifiedDate)
                .append(mGoalAmount)
                .append(mContributedAmount)
                .append(mTargetAmount)
                .toHashCode();
    }

    @Override
    public int compareTo(SFGoal that) {
        // Orders goals by name with String.compareTo, which is case-sensitive and throws
        // NullPointerException if either name is null.
        return this.getName().compareTo(that.getName());
    }

    public static String formatDailyContribution(SFAmount dailyContribution) {
        // A raw value below 100 is shown as the fixed text "< $0.01"; anything else goes through
        // format(true).
        return dailyContribution.getRaw() < 100 ? "< $0.01" : dailyContribution.format(true);
    }

    public String getContentDescription() {
        // Joins the name with the contributed and target amounts, each formatted by format(true),
        // as "name, contributed of target".
        return getName() + ", "
                + getContributedAmount().format(true)
                + " of "
                + getTargetAmount().format(true);
    }

    public boolean isPaymentGoal() {
        return mPaymentId != null;
    }

    /**
     * Mutable holder for every goal field; each setter returns the builder for chaining, and every
     * build() call makes a new goal from the current values.
     */
    public static class Builder {

        private String mId;
        private String mUserId;
        private String mName;
        private String mColor;
        private String[] mTransactionIds = new String[0];
        private String mPaymentId;
        private String mMemo;
        private boolean mIsLocked = false;
        private boolean mIsPaused = false;
        private boolean mIsArchived = false;
        private Date mStartDate;
        private Date mEndDate;

        private Date mCreatedDate;
        private Date mModifiedDate;
        private SFAmount mGoalAmount;
        private SFAmount mContributedAmount;
        private SFAmount mTargetAmount;

        public Builder() {
        }

        /**
         * Copies every field from base, then overwrites the nine editable ones with the editor's
         * values, so an editor field left null replaces the base value with null rather than
         * keeping it.
         */
        public Builder(SFGoal base, Editor processor) {
            setId(base.getId());
            setUserId(base.getUserId());
            setName(base.getName());
            setColor(base.getColor());
            setTransactionIds(base.getTransactionIds());
            setPaymentId(base.getPaymentId());
            setMemo(base.getMemo());
            setIsLocked(base.isLocked());
            setIsPaused(base.isPaused());
            setIsArchived(base.isArchived());
            setStartDate(base.getStartDate());
            setEndDate(base.getEndDate());

            setCreatedDate(base.getCreatedDate());
            setModifiedDate(base.getModifiedDate());
            setGoalAmount(base.getGoalAmount());
            setContributedAmount(base.getContributedAmount());
            setTargetAmount(base.getTargetAmount());

            setName(processor.getName());
            setMemo(processor.getMemo());
            setIsPaused(processor.isPaused());
            setIsArchived(processor.isArchived());
            setStartDate(processor.getStartDate());
            setEndDate(processor.getEndDate());
            setGoalAmount(processor.getGoalAmount());
            setContributedAmount(processor.getContributedAmount());
            setTargetAmount(processor.getTargetAmount());
        }

        /**
         * Parses a goal from server JSON: getString, getBoolean and getLong throw JSONException
         * when a key is absent or has the wrong type, so every field read with them is required.
         * description, entry_ids and references are optional, and optString gives an empty memo
         * when description is missing.
         */
        public Builder(JSONObject goalJson) throws JSONException {
            // required
            setId(goalJson.getString("id"));
            setUserId(goalJson.getString("user_id"));
            setName(goalJson.getString("name"));
            setColor(goalJson.getString("color"));

            // optional
            setMemo(goalJson.optString("description"));

            // required
            setIsArchived(goalJson.getBoolean("archived"));
            setIsLocked(goalJson.getBoolean("locked"));
            setIsPaused(goalJson.getBoolean("paused"));

            // required
            setStartDate(new Date(goalJson.getLong("start")));
            setEndDate(new Date(goalJson.getLong("finish")));
            // Read with getLong, so here the created and modified dates are required, although
            // toJson skips them when they are null.
            setCreatedDate(new Date(goalJson.getLong("created")));
            setModifiedDate(new Date(goalJson.getLong("modified")));
            setGoalAmount(SFAmount.valueOf(goalJson.getLong("amount")));
            setContributedAmount(SFAmount.valueOf(goalJson.getLong("contributed_amount")));
            setTargetAmount(SFAmount.valueOf(goalJson.getLong("target_amount")));

            // A zero target falls back to the goal amount plus the contributed amount; for
            // example, an amount of 300 and a contributed amount of 200 give a target of 500.
            if (mTargetAmount.getLong() == 0) {
                setTargetAmount(mGoalAmount.add(mContributedAmount));
            }

            // optional
            JSONArray entries = goalJson.optJSONArray("entry_ids");
            // Entry ids replace the default empty array only when the array is present and
            // non-empty; an empty JSON list leaves the empty array in place.
            if (entries != null && entries.length() > 0) {
                ArrayList<String> entryIds = new ArrayList<>(entries.length());
                for (int i = 0; i < entries.length(); ++i) {
                    entryIds.add(entries.getString(i));
                }
                setTransactionIds(entryIds.toArray(new String[entryIds.size()]));
            }

            JSONArray references = goalJson.optJSONArray("references");
            // only the first reference is used
            if (references != null && references.length() > 0) {
                JSONObject reference = references.getJSONObject(0);
                // A reference of any other type leaves the payment id null, so the goal is not a
                // payment goal; a matching reference without an "id" key makes getString throw.
                if (FISERV_PAYMENT.equals(reference.optString("reference_type"))) {
                    setPaymentId(reference.getString("id"));
                }
            }
        }

        public SFGoal build() {
            // This is how new goals get an id; the generated UUID is also stored in this builder,
            // so building again from the same builder reuses it.
            if (TextUtils.isEmpty(mId)) {
                mId = UUID.randomUUID().toString();
            }
            return new SFGoal(this);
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

        public Builder setColor(String color) {
            mColor = color;
            return this;
        }

        public Builder setTransactionIds(String[] transactionIds) {
            mTransactionIds = transactionIds;
            return this;
        }

        public Builder setPaymentId(String paymentId) {
            mPaymentId = paymentId;
            return this;
        }

        public Builder setMemo(String memo) {
            mMemo = memo;
            return this;
        }

        public Builder setIsLocked(boolean isLocked) {
            mIsLocked = isLocked;
            return this;
        }

        public Builder setIsPaused(boolean isPaused) {
            mIsPaused = isPaused;
            return this;
        }

        public Builder setIsArchived(boolean isArchived) {
            mIsArchived = isArchived;
            return this;
        }

        public Builder setStartDate(Date startDate) {
            mStartDate = startDate;
            return this;
        }

        public Builder setEndDate(Date endDate) {
            mEndDate = endDate;
            return this;
        }

        public Builder setCreatedDate(Date createDate) {
            mCreatedDate = createDate;
            return this;
        }

        public Builder setModifiedDate(Date modifiedDate) {
            mModifiedDate = modifiedDate;
            return this;
        }

        public Builder setGoalAmount(SFAmount goalAmount) {
            mGoalAmount = goalAmount;
            return this;
        }

        public Builder setContributedAmount(SFAmount contributedAmount) {
            mContributedAmount = contributedAmount;
            return this;
        }

        public Builder setTargetAmount(SFAmount targetAmount) {
            mTargetAmount = targetAmount;
            return this;
        }
    }

    /**
     * Holds only the user-editable fields so edits can be carried as a Parcelable and then merged
     * by new Builder(goal, editor); the private constructor means instances come only from
     * SFGoal.edit() or CREATOR.
     */
    public static class Editor implements Parcelable {
        private String mName;
        private String mMemo;
        private boolean mIsPaused;
        private boolean mIsArchived;
        private Date mStartDate;
        private Date mEndDate;
        private SFAmount mGoalAmount;
        private SFAmount mContributedAmount;
        private SFAmount mTargetAmount;

        private Editor() {
        }

        public String getName() {
            return mName;
        }

        public String getMemo() {
            return mMemo;
        }

        public boolean isPaused() {
            return mIsPaused;
        }

        public boolean isArchived() {
            return mIsArchived;
        }

        public Date getStartDate() {
            return mStartDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public SFAmount getGoalAmount() {
            return mGoalAmount;
        }

        public SFAmount getContributedAmount() {
            return mContributedAmount;
        }

        public SFAmount getTargetAmount() {
            return mTargetAmount;
        }

        public Editor setName(String name) {
            mName = name;
            return this;
        }

        public Editor setMemo(String memo) {
            mMemo = memo;
            return this;
        }

        public Editor setIsPaused(boolean isPaused) {
            mIsPaused = isPaused;
            return this;
        }

        public Editor setIsArchived(boolean isArchived) {
            mIsArchived = isArchived;
            return this;
        }

        public Editor setStartDate(Date startDate) {
            mStartDate = startDate;
            return this;
        }

        public Editor setEndDate(Date endDate) {
            mEndDate = endDate;
            return this;
        }

        public Editor setGoalAmount(SFAmount goalAmount) {
            mGoalAmount = goalAmount;
            return this;
        }

        public Editor setContributedAmount(SFAmount contributedAmount) {
            mContributedAmount = contributedAmount;
            return this;
        }

        public Editor setTargetAmount(SFAmount targetAmount) {
            mTargetAmount = targetAmount;
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Writes in the same positional order that Editor.CREATOR reads; booleans go out as 1
            // or 0, and the reader treats only 1 as true.
            out.writeString(mName);
            out.writeString(mMemo);
            out.writeInt(mIsPaused ? 1 : 0);
            out.writeInt(mIsArchived ? 1 : 0);
            out.writeSerializable(mStartDate);
            out.writeSerializable(mEndDate);
            out.writeParcelable(mGoalAmount, 0);
            out.writeParcelable(mContributedAmount, 0);
            out.writeParcelable(mTargetAmount, 0);
        }

        public static final Parcelable.Creator<Editor> CREATOR
                = new Parcelable.Creator<Editor>() {
            public Editor createFromParcel(Parcel in) {
                Editor editor = new Editor();
                editor.setName(in.readString());
                editor.setMemo(in.readString());
                editor.setIsPaused(in.readInt() == 1);
                editor.setIsArchived(in.readInt() == 1);
                editor.setStartDate((Date) in.readSerializable());
                editor.setEndDate((Date) in.readSerializable());
                editor.setGoalAmount((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
                editor.setContributedAmount((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
                editor.setTargetAmount((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
                return editor;
            }

            public Editor[] newArray(int size) {
                return new Editor[size];
            }
        };
    }
}
