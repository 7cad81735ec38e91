/*
 * Models one account transaction as an immutable value whose fields are filled by a mutable
 * Builder and copied into final fields when build() runs. A Builder is filled in one of three
 * ways: field by field from a Parcel, from a server JSON object, or by merging an existing
 * transaction with an Editor. The Editor is started by edit() and holds only the user-changeable
 * fields. It turns them into a JSON object for the server, deriving labels from #hashtags in the
 * memo. The same hashtag and @mention regexes also drive colour highlighting of memo text, both
 * for display and while typing. Both parcel formats depend on reads following the exact order of
 * writes.
 */
package com.drabelor.data;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import com.drabelor.R;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ThemeUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances sort newest first through compareTo. Equality covers every field, so two copies that
 * differ only in one label or one amount are unequal.
 */
public class SFTransaction implements Parcelable, Comparable<SFTransaction> {

    // Various tags used by the transactions API.
    public static final String BOOKKEEPING_TYPE_CREDIT = "credit";
    public static final String BOOKKEEPING_TYPE_DEBIT = "debit";

    /**
     * Compared against the upper-cased record_type from the server to set the decline flag.
     */
    private static final String RECORD_TYPE_DECLINE = "DECLINE";
    /**
     * Compared against the upper-cased transaction_type from the server to set the check-deposit
     * flag.
     */
    private static final String TRANSACTION_TYPE_CHECK_DEPOSIT = "CHECK_DEPOSIT";

    // Just a regex matcher that matches hashtags (like #food) in memos
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("(#)([\\w-]+)\\b");

    // Just a regex matcher that matches at mentions (like @friend) in memos
    private static final Pattern MENTION_PATTERN = Pattern.compile("(?:[^\\w@]|^)(@)([\\w-]+)\\b");

    /**
     * Adds a color highlight to the first character of a string based on a color attribute.
     *
     * @param context A Context used to retrieve the theme from.
     * @param start The start index of the string.
     * @param end The end index of the string.
     * @param spannable The spannable to apply the color to.
     */
    public static void addHighlightSpan(Context context, int start, int end, Spannable spannable) {
        // The colour is looked up from the theme attribute on each call, so the highlight follows
        // whichever theme the context carries.
        CharacterStyle cs = new ForegroundColorSpan(
                ThemeUtils.getColor(context, R.attr.textColorWarm));
        // Only the single character at start is coloured. With group 1 of either pattern that is
        // just the '#' or '@' sign: in "lunch #food" only the '#' at index 6 is coloured.
        spannable.setSpan(cs, start, start + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private final String mId;
    private final String mBookkeepingType; // "credit"/"debit" unless uninitialized ("")
    private final String mRawDescription; // The immutable description
    private final String mDescription; // The transaction description mutated by the user

    // Memo text, it usually does not exist. If it does not exist it is an empty
    // String.
    private final String mMemo;

    // Goal uuid, it usually does not exist. If it does not exist it is an empty
    // String.
    private final String mGoalId;

    private final String mTimezone; // The timezone location
    private final String mArrowayId; // Related Arroway ID, if present
    private final String[] mLabels; // Array containing labels for a given transaction
    /**
     * Each flag comes from the Builder, where mIsActive defaults to true and the other three
     * default to false.
     */
    private final boolean mIsActive;
    private final boolean mIsHold;
    private final boolean mIsDecline;
    private final boolean mIsCheckDeposit;
    /**
     * Null when the server sent no geo object, or sent one whose street, city, state and zip were
     * all empty.
     */
    private final Address mAddress; // The address of the transaction location
    private final Date mWhenRecorded;
    private final Date mLastModified;
    private final SFAmount mRunningBalance; // Current account balance after the transaction
    private final SFAmount mAmount; // Total amount in transaction
    private final SFAmount mCleared;
    private final SFAmount mFees; // How much of Amount is fees
    private final SFAmount mCashback;
    private final SFAmount mTip; // How much of Amount is tip
    private final SFAmount mBase;
    private final SFCategory mCategory;

    /**
     * Every field is assigned by reference from the Builder, so the labels array, the Address and
     * the amount objects are shared with the Builder rather than copied.
     */
    private SFTransaction(Builder builder) {
        mId = builder.mId;
        mBookkeepingType = builder.mBookkeepingType;
        mRawDescription = builder.mRawDescription;
        mDescription = builder.mDescription;
        mMemo = builder.mMemo;
        mGoalId = builder.mGoalId;
        mTimezone = builder.mTimezone;
        mArrowayId = builder.mArrowayId;
        mLabels = builder.mLabels;
        mIsActive = builder.mIsActive;
        mIsHold = builder.mIsHold;
        mIsDecline = builder.mIsDecline;
        mIsCheckDeposit = builder.mIsCheckDeposit;
        mAddress = builder.mAddress;
        mWhenRecorded = builder.mWhenRecorded;
        mLastModified = builder.mLastModified;
        mRunningBalance = builder.mRunningBalance;
        mAmount = builder.mAmount;
        mCleared = builder.mCleared;
        mFees = builder.mFees;
        mCashback = builder.mCashback;
        mTip = builder.mTip;
        mBase = builder.mBase;
        mCategory = builder.mCategory;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SFTransaction)) {
            return false;
        }
        SFTransaction rhs = (SFTransaction) other;
        // EqualsBuilder compares the labels arrays element by element, not by identity, and
        // compares the other objects through their own equals. Any field added to the class must
        // be appended here and in hashCode in the same way, so that equal objects keep equal
        // hashes.
        return new EqualsBuilder().append(mId, rhs.mId)
                .append(mBookkeepingType, rhs.mBookkeepingType)
                .append(mRawDescription, rhs.mRawDescription)
                .append(mDescription, rhs.mDescription)
                .append(mMemo, rhs.mMemo)
                .append(mGoalId, rhs.mGoalId)
                .append(mTimezone, rhs.mTimezone)
                .append(mArrowayId, rhs.mArrowayId)
                .append(mLabels, rhs.mLabels)
                .append(mIsActive, rhs.mIsActive)
                .append(mIsHold, rhs.mIsHold)
                .append(mIsDecline, rhs.mIsDecline)
                .append(mIsCheckDeposit, rhs.mIsCheckDeposit)
                .append(mAddress, rhs.mAddress)
                .append(mWhenRecorded, rhs.mWhenRecorded)
                .append(mLastModified, rhs.mLastModified)
                .append(mRunningBalance, rhs.mRunningBalance)
                .append(mAmount, rhs.mAmount)
                .append(mCleared, rhs.mCleared)
                .append(mFees, rhs.mFees)
                .append(mCashback, rhs.mCashback)
                .append(mTip, rhs.mTip)
                .append(mBase, rhs.mBase)
                .append(mCategory, rhs.mCategory)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs an odd seed and an odd multiplier, which 13 and 31 are. The
        // appended fields mirror equals one for one.
        return new HashCodeBuilder(13, 31)
                .append(mId)
                .append(mBookkeepingType)
                .append(mRawDescription)
                .append(mDescription)
                .append(mMemo)
                .append(mGoalId)
                .append(mTimezone)
                .append(mArrowayId)
                .append(mLabels)
                .append(mIsActive)
                .append(mIsHold)
                .append(mIsDecline)
                .append(mIsCheckDeposit)
                .append(mAddress)
                .append(mWhenRecorded)
                .append(mLastModified)
                .append(mRunningBalance)
                .append(mAmount)
                .append(mCleared)
                .append(mFees)
                .append(mCashback)
                .append(mTip)
                .append(mBase)
                .append(mCategory)
                .toHashCode();
    }

    @Override
    public int compareTo(SFTransaction another) {
        // The arguments are swapped so that a later recorded date sorts before an earlier one: for
        // transactions recorded at 10:00 and 12:00, sorting puts the 12:00 one first. Both dates
        // must be non-null, or Date.compareTo throws.
        return another.getDateRecorded().compareTo(getDateRecorded());
    }

    @Override
    public String toString() {
        // Joins the user description (which may be null), the amount as formatted by SFAmount, the
        // bookkeeping type and the id in brackets.
        return String.format("%s, %s %s [%s]", getDescription(), getAmount().format(true),
                getBookkeepingType(), getId());
    }

    /**
     * Returns a new editor instance based off this existing transaction.
     *
     * @return A new editor instance based off this existing transaction.
     */
    public Editor edit() {
        // Seeds the editor with the current user-changeable values, so fields the user does not
        // touch are sent back unchanged. Labels are not copied, because the editor derives them
        // from the memo's hashtags.
        Editor editor = new Editor();

        // Set the values that the editor can change.
        editor.setCategory(SFTransaction.this.getCategory());

        // Set the default values based off of this transaction
        editor.setDescription(getDescription());
        editor.setMemo(getMemo());
        editor.setGoalId(getGoalId());
        editor.setAddress(getAddress());

        return editor;
    }

    public String getId() {
        return mId;
    }

    public String getBookkeepingType() {
        return mBookkeepingType;
    }

    public String getRawDescription() {
        return mRawDescription;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDisplayDescription() {
        // An empty or null user description falls back to the raw description. When built from
        // JSON, the raw description is "Unknown" if the server omitted it.
        return TextUtils.isEmpty(mDescription) ? mRawDescription : mDescription;
    }

    public String getMemo() {
        return mMemo;
    }

    /**
     * Returns a spannable with the memo where the hashtags and mentions are highlighted.
     *
     * @param context A context used for getting the color to highlight the hashtags with
     *
     * @return A spannable with the memo where the hashtags and mentions are highlighted.
     */
    public Spannable getMemoSpannable(Context context) {
        // Returns null, not an empty spannable, when the memo is null or empty, so callers must
        // check the result.
        Spannable spannable = null;

        if (!hasMemo()) {
            return spannable;
        }

        spannable = new SpannableString(getMemo());
        // Each find() resumes after the previous match, so "#a #b" yields two matches and two
        // coloured signs.
        Matcher m = HASHTAG_PATTERN.matcher(spannable);
        while (m.find()) {
            addHighlightSpan(context, m.start(1), m.end(1), spannable);
        }
        // The mention pattern needs the start of the text, or a character that is neither a word
        // character nor '@', before the '@'. So "hi @sam" is highlighted, while "me@host" and
        // "@@x" are not.
        m = MENTION_PATTERN.matcher(spannable);
        while (m.find()) {
            addHighlightSpan(context, m.start(1), m.end(1), spannable);
        }

        return spannable;
    }

    /**
     * Sets the editable with the memo where the hashtags and mentions will be highlighted.
     *
     * @param context A context used for getting the color to highlight the hashtags with
     * @param editable The editable to get hashtag highlighted
     */
    public static void setMemoSpannable(Context context, Editable editable) {
        // Works on text the user is editing. Empty or null text is left as it is.
        if (TextUtils.isEmpty(editable)) {
            return;
        }

        // Spans are set directly on the caller's editable rather than on a copy, so nothing is
        // returned.
        Matcher m = HASHTAG_PATTERN.matcher(editable);
        while (m.find()) {
            addHighlightSpan(context, m.start(1), m.end(1), editable);
        }
        m = MENTION_PATTERN.matcher(editable);
        while (m.find()) {
            addHighlightSpan(context, m.start(1), m.end(1), editable);
        }

    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(mDescription);
    }

    public boolean hasMemo() {
        return !TextUtils.isEmpty(mMemo);
    }

    public String getGoalId() {
        return mGoalId;
    }

    public Address getAddress() {
        return mAddress;
    }

    public boolean hasAddress() {
        return mAddress != null;
    }

    public LatLng getLatLng() {
        // Returns null rather than a partial point unless an address exists with both coordinates
        // set. The JSON builder sets coordinates only when both lat and lon are numbers.
        return hasAddress() && mAddress.hasLatitude() && mAddress.hasLongitude()
                ? new LatLng(mAddress.getLatitude(), mAddress.getLongitude())
                : null;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public String getArrowayId() {
        return mArrowayId;
    }

    public String[] getLabels() {
        return mLabels;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isHold() {
        return mIsHold;
    }

    public boolean isPending() {
        // Reads the same flag as isHold, so pending and hold are one state here.
        return mIsHold;
    }

    public boolean isDecline() {
        return mIsDecline;
    }

    public boolean isCheckDeposit() {
        return mIsCheckDeposit;
    }

    public boolean isCredit() {
        // Putting the constant first makes a null or empty bookkeeping type count as not credit
        // instead of throwing.
        return BOOKKEEPING_TYPE_CREDIT.equals(getBookkeepingType());
    }

    public boolean isInstant() {
        // A non-empty Arroway id marks the transaction as instant. Null and empty both give false.
        return !TextUtils.isEmpty(mArrowayId);
    }

    public Date getDateRecorded() {
        return mWhenRecorded;
    }

    public Date getLastModifiedDate() {
        return mLastModified;
    }

    public SFAmount getRunningBalance() {
        return mRunningBalance;
    }

    /**
     * Gets the total transaction amount.
     *
     * @return the total transaction amount.
     */
    public SFAmount getAmount() {
        return mAmount;
    }

    public SFAmount getCleared() {
        return mCleared;
    }

    public SFAmount getFees() {
        return mFees;
    }

    public boolean hasFees() {
        // Null and zero both mean no fees. hasCashback applies the same rule to cashback.
        return mFees != null && !mFees.isZero();
    }

    public SFAmount getCashback() {
        return mCashback;
    }

    public boolean hasCashback() {
        return mCashback != null && !mCashback.isZero();
    }

    public SFAmount getTip() {
        return mTip;
    }

    public int getTipPercent() {
        // Rounds tip over base to a whole percent using float math. A tip of 300 on a base of 1500
        // gives round(100 * 300 / 1500) = 20, and 250 on 1500 gives round(16.67) = 17. Holds and
        // null or zero tips give 0, because hasTip is checked first.
        return hasTip() ? Math.round(100.0F * getTip().getLong() / getBase().getLong()) : 0;
    }

    public boolean hasTip() {
        // Tips on holds are ignored, so a hold never reports a tip even when the server sent one.
        return !isHold() && mTip != null && !mTip.isZero();
    }

    public SFAmount getBase() {
        return mBase;
    }

    public SFCategory getCategory() {
        return mCategory;
    }

    public String getCategoryWarning(Resources resources) {
        // The category must be non-null, since its id is read before any check.
        int caregoryId = getCategory().getId();
        // Holds and non-holds use separate id lists, so the same id can give a warning in one
        // state and none in the other.
        if (isHold()) {
            switch (caregoryId) {
            // All of these ids share the tip warning text.
            case 3:
            case 76:
            case 80:
            case 87:
            case 169:
            case 176:
            case 203:
                return resources.getString(R.string.category_warning_tip);
            case 52:
                return resources.getString(R.string.category_warning_car_rental);
            case 188:
                return resources.getString(R.string.category_warning_hotel);
            case 178:
                return resources.getString(R.string.category_warning_cruise);
            case 157:
                return resources.getString(R.string.category_warning_gas);
            }
        } else {
            // Outside holds, only this one id carries a warning.
            switch (caregoryId) {
            case 199:
                return resources.getString(R.string.category_warning_interest);
            }
        }
        // Null means no warning. Every id not listed, in either state, ends here.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format: createFromParcel reads the same 24 values in
        // exactly this order. Adding, removing or reordering a field needs the same change in both
        // places.
        dest.writeString(mId);
        dest.writeString(mBookkeepingType);
        dest.writeString(mRawDescription);
        dest.writeString(mDescription);
        dest.writeString(mMemo);
        dest.writeString(mGoalId);
        dest.writeString(mTimezone);
        dest.writeString(mArrowayId);
        dest.writeStringArray(mLabels);
        // Booleans are written as ints, 1 for true and 0 for false, and read back as nonzero
        // meaning true.
        dest.writeInt(mIsActive ? 1 : 0);
        dest.writeInt(mIsHold ? 1 : 0);
        dest.writeInt(mIsDecline ? 1 : 0);
        dest.writeInt(mIsCheckDeposit ? 1 : 0);
        // writeParcelable also records the class name, so a null value is written and reads back
        // as null.
        dest.writeParcelable(mAddress, 0);
        // Dates go through Java serialization rather than as longs, so null dates also round-trip.
        dest.writeSerializable(mWhenRecorded);
        dest.writeSerializable(mLastModified);
        dest.writeParcelable(mRunningBalance, 0);
        dest.writeParcelable(mAmount, 0);
        dest.writeParcelable(mCleared, 0);
        dest.writeParcelable(mFees, 0);
        dest.writeParcelable(mCashback, 0);
        dest.writeParcelable(mTip, 0);
        dest.writeParcelable(mBase, 0);
        dest.writeParcelable(mCategory, 0);
    }

    /**
     * Parcelable requires a public static field with this exact name, which the framework looks up
     * when unparcelling.
     */
    public static final Parcelable.Creator<SFTransaction> CREATOR = new Parcelable
            .Creator<SFTransaction>() {

        // Reads the fields in the order written by writeToParcel
        @Override
        public SFTransaction createFromParcel(Parcel in) {
            // Rebuilds through a fresh Builder, so the object still gets its fields from build().
            // Each value read replaces the builder default, including mIsActive's default of true.
            Builder builder = new Builder();
            builder.setId(in.readString());
            builder.setBookkeepingType(in.readString());
            builder.setRawDescription(in.readString());
            builder.setDescription(in.readString());
            builder.setMemo(in.readString());
            builder.setGoalId(in.readString());
            builder.setTimezone(in.readString());
            builder.setArrowayId(in.readString());
            // createStringArray gives back null if a null array was written, so labels can come
            // back null here.
            builder.setLabels(in.createStringArray());
            builder.setIsActive(in.readInt() != 0);
            builder.setIsHold(in.readInt() != 0);
            builder.setIsDecline(in.readInt() != 0);
            builder.setIsCheckDeposit(in.readInt() != 0);
            // Each read passes the class loader of the expected type so the stored parcelable
            // class can be found.
            builder.setAddress((Address) in.readParcelable(Address.class.getClassLoader()));
            builder.setDateRecorded((Date) in.readSerializable());
            builder.setLastModifiedDate((Date) in.readSerializable());
            builder.setRunningBalance((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            builder.setAmount((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            builder.setCleared((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            builder.setFees((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            builder.setCashback((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            builder.setTip((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            builder.setBase((SFAmount) in.readParcelable(SFAmount.class.getClassLoader()));
            builder.setCategory((SFCategory) in.readParcelable(SFCategory.class.getClassLoader()));
            return builder.build();
        }

        @Override
        public SFTransaction[] newArray(int size) {
            return new SFTransaction[size];
        }

    };

    /**
     * A builder class used to build SFTransaction objects.
     */
    public static class Builder {

        private String mId;
        private String mBookkeepingType; // "credit"/"debit" unless uninitialized ("")
        private String mRawDescription;
        private String mDescription;

        // Memo text, it usually does not exist. If it does not exist it is an
        // empty String.
        private String mMemo;

        // Goal uuid, it usually does not exist. If it does not exist it is an
        // empty String.
        private String mGoalId;

        private String mTimezone;
        private String mArrowayId;
        /**
         * Defaults to an empty array, so a transaction built without labels has no labels rather
         * than null ones, unless null is set explicitly.
         */
        private String[] mLabels = new String[] {};
        /**
         * Defaults to true, and the JSON constructor uses this value as the fallback when
         * is_active is absent.
         */
        private boolean mIsActive = true;
        private boolean mIsHold;
        private boolean mIsDecline;
        private boolean mIsCheckDeposit;
        private Address mAddress;
        private Date mWhenRecorded;
        private Date mLastModified;
        private SFAmount mRunningBalance;
        private SFAmount mAmount;
        private SFAmount mCleared;
        private SFAmount mFees;
        private SFAmount mCashback;
        private SFAmount mTip;
        private SFAmount mBase;
        private SFCategory mCategory;

        /**
         * Starts with only the field defaults. The parcel creator fills it field by field.
         */
        public Builder() {
            // empty constructor
        }

        /**
         * Merges an edit. Identity, flags, text from the server, dates and amounts come from the
         * original transaction, while labels, description, memo, goal id, address and category
         * come from the editor. Labels are taken from the hashtags in the editor's memo, not from
         * the old labels, so removing a hashtag from the memo drops that label.
         */
        public Builder(SFTransaction transaction, Editor editor) {
            setId(transaction.getId());
            setBookkeepingType(transaction.getBookkeepingType());
            setIsActive(transaction.isActive());
            setIsHold(transaction.isHold());
            setIsDecline(transaction.isDecline());
            setIsCheckDeposit(transaction.isCheckDeposit());
            setRawDescription(transaction.getRawDescription());
            setTimezone(transaction.getTimezone());
            setArrowayId(transaction.getArrowayId());
            setDateRecorded(transaction.getDateRecorded());
            setLastModifiedDate(transaction.getLastModifiedDate());
            setRunningBalance(transaction.getRunningBalance());
            setAmount(transaction.getAmount());
            setCleared(transaction.getCleared());
            setFees(transaction.getFees());
            setCashback(transaction.getCashback());
            setTip(transaction.getTip());
            setBase(transaction.getBase());

            // Greate a deep copy of the labels
            ArrayList<String> labels = new ArrayList<String>();
            // editor.getLabels() has already dropped repeats, so a memo of "#a #a #b" gives two
            // labels here.
            for (String label : editor.getLabels()) {
                labels.add(new String(label));
            }
            setLabels(labels.toArray(new String[labels.size()]));

            // Copy the editor's category into a new SFCategory instance.
            SFCategory category = editor.getCategory();
            // The editor's category is dereferenced here, so the editor must have a non-null
            // category.
            SFCategory.Builder catBuilder = new SFCategory.Builder();
            catBuilder.setFolderId(category.getFolderId());
            catBuilder.setFolderName(category.getFolderName());
            catBuilder.setName(category.getName());
            catBuilder.setId(category.getId());
            setCategory(catBuilder.build());

            // The editor getters turn null or empty description and memo into "", so the rebuilt
            // transaction holds empty strings rather than null for these two fields.
            setDescription(editor.getDescription());
            setMemo(editor.getMemo());
            setCategory(editor.getCategory());
            setGoalId(editor.getGoalId());
            setAddress(editor.getAddress());
        }

        /**
         * @param json A JSONObject computed from server
         */
        public Builder(JSONObject json) {
            // optString returns "" for an absent key, so a missing uuid, type or description
            // becomes an empty string rather than null.
            setId(json.optString("uuid"));
            setBookkeepingType(json.optString("bookkeeping_type"));
            // The current field values act as fallbacks, so a missing is_active gives true and a
            // missing is_hold gives false.
            setIsActive(json.optBoolean("is_active", mIsActive));
            setIsHold(json.optBoolean("is_hold", mIsHold));
            // Only the raw description is trimmed and given the "Unknown" default. The user
            // description is kept exactly as sent.
            setRawDescription(json.optString("raw_description", "Unknown").trim());
            setDescription(json.optString("description"));
            setMemo(json.optString("memo"));

            // Upper-casing with Locale.US makes the check case-insensitive whatever the device
            // locale is: " decline " becomes "DECLINE" and sets the flag.
            String recordType = json.optString("record_type", "").trim().toUpperCase(Locale.US);
            setIsDecline(TextUtils.equals(recordType, RECORD_TYPE_DECLINE));
            String transactionType = json.optString("transaction_type", "").trim().toUpperCase(
                    Locale.US);
            setIsCheckDeposit(TextUtils.equals(transactionType, TRANSACTION_TYPE_CHECK_DEPOSIT));

            // With no geo object, the address and timezone both stay null.
            JSONObject geoJson = json.optJSONObject("geo");
            if (geoJson != null) {
                String street = geoJson.optString("street");
                String city = geoJson.optString("city");
                String state = geoJson.optString("state");
                String zip = geoJson.optString("zip");
                // optDouble returns NaN for an absent or non-numeric value, which the NaN tests
                // below rely on.
                double latitude = geoJson.optDouble("lat");
                double longitude = geoJson.optDouble("lon");
                // An address is built only if at least one text part is non-empty. Coordinates
                // alone never create one, so getLatLng returns null in that case.
                if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(city)
                        || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip)) {
                    Address address = new Address(Locale.US);
                    address.setAddressLine(0, street);
                    address.setLocality(city);
                    address.setAdminArea(state);
                    address.setPostalCode(zip);
                    // Both coordinates are needed: if only one is present, the address gets
                    // neither.
                    if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                        address.setLatitude(latitude);
                        address.setLongitude(longitude);
                    }
                    setAddress(address);
                }
                // The timezone is taken whenever a geo object exists, even when no address was
                // built.
                setTimezone(geoJson.optString("timezone"));
            }

            // If the key is absent, labels keep the builder default of an empty array. Empty
            // entries are dropped, so ["a", "", "b"] gives two labels.
            JSONArray labelsJson = json.optJSONArray("labels");
            if (labelsJson != null) {
                ArrayList<String> tempLabels = new ArrayList<String>();
                if (labelsJson != null) {
                    for (int i = 0; i < labelsJson.length(); i++) {
                        String label = labelsJson.optString(i);
                        if (!TextUtils.isEmpty(label)) {
                            tempLabels.add(label);
                        }
                    }
                }

                setLabels(tempLabels.toArray(new String[tempLabels.size()]));
            }

            JSONArray categoryArray = json.optJSONArray("categories");
            if (categoryArray != null) {
                // Only the first category in the array is used. An empty array, or a first entry
                // that is not an object, leaves the category null.
                JSONObject categoryJson = categoryArray.optJSONObject(0);
                if (categoryJson != null) {
                    setCategory(new SFCategory.Builder(categoryJson).build());
                }
            }

            // Set the Transactions moment in time
            JSONObject timesJson = json.optJSONObject("times");
            if (timesJson != null) {
                // Times are epoch milliseconds. An absent key reads as 0 and gives the epoch date,
                // not null.
                setDateRecorded(new Date(timesJson.optLong("when_recorded")));
                setLastModifiedDate(new Date(timesJson.optLong("last_modified")));
            }

            // Construct the object's amount attributes
            JSONObject amountsJson = json.optJSONObject("amounts");
            if (amountsJson != null) {
                // The running balance key is looked up on the top-level object rather than inside
                // amounts, but it is still set only within this block. Any absent key here gives
                // SFAmount.valueOf(0).
                setRunningBalance(SFAmount.valueOf(json.optLong("running_balance")));
                setAmount(SFAmount.valueOf(amountsJson.optLong("amount")));
                setCleared(SFAmount.valueOf(amountsJson.optLong("cleared")));
                setFees(SFAmount.valueOf(amountsJson.optLong("fees")));
                setCashback(SFAmount.valueOf(amountsJson.optLong("cashback")));
                setTip(SFAmount.valueOf(amountsJson.optLong("tip")));
                setBase(SFAmount.valueOf(amountsJson.optLong("base")));
            }

            // The Arroway id sits inside a nested object. Without it the id stays null and
            // isInstant returns false.
            JSONObject arrowayIds = json.optJSONObject("arroway_id");
            if (arrowayIds != null) {
                setArrowayId(arrowayIds.optString("id"));
            }

            // The goal id becomes "" when absent, matching the empty-string rule noted on the
            // field.
            setGoalId(json.optString("goal_id"));
        }

        /**
         * Can be called more than once. Each call makes a new transaction from the builder's
         * current values.
         */
        public SFTransaction build() {
            return new SFTransaction(this);
        }

        /**
         * These setters return nothing, unlike the Editor's, so calls cannot be chained.
         */
        public void setId(String id) {
            mId = id;
        }

        public void setBookkeepingType(String bookkepingType) {
            mBookkeepingType = bookkepingType;
        }

        public void setRawDescription(String rawDescription) {
            mRawDescription = rawDescription;
        }

        public void setDescription(String description) {
            mDescription
                    = description;
        }

        public void setMemo(String memo) {
            mMemo = memo;
        }

        public void setGoalId(String uuid) {
            mGoalId = uuid;
        }

        public void setTimezone(String timezone) {
            mTimezone = timezone;
        }

        public void setArrowayId(String id) {
            mArrowayId = id;
        }

        /**
         * Stores the caller's array itself, so later changes to that array show up in transactions
         * built from this builder.
         */
        public void setLabels(String[] labels) {
            mLabels = labels;
        }

        public void setIsActive(boolean isActive) {
            mIsActive = isActive;
        }

        public void setIsHold(boolean isHold) {
            mIsHold = isHold;
        }

        public void setIsDecline(boolean isDecline) {
            mIsDecline = isDecline;
        }

        public void setIsCheckDeposit(boolean isCheckDeposit) {
            mIsCheckDeposit = isCheckDeposit;
        }

        public void setAddress(Address address) {
            mAddress = address;
        }

        public void setDateRecorded(Date whenRecorded) {
            mWhenRecorded = whenRecorded;
        }

        public void setLastModifiedDate(Date lastModified) {
            mLastModified = lastModified;
        }

        public void setRunningBalance(SFAmount runningBalance) {
            mRunningBalance = runningBalance;
        }

        public void setAmount(SFAmount amount) {
            mAmount = amount;
        }

        public void setCleared(SFAmount cleared) {
            mCleared = cleared;
        }

        public void setFees(SFAmount fees) {
            mFees = fees;
        }

        public void setCashback(SFAmount cashback) {
            mCashback = cashback;
        }

        public void setTip(SFAmount tip) {
            mTip = tip;
        }

        public void setBase(SFAmount base) {
            mBase = base;
        }

        public void setCategory(SFCategory category) {
            mCategory = category;
        }
    }

    /**
     * A helper class used for building up the data for an edit transaction operation.
     */
    public static class Editor implements Parcelable {
        /**
         * Only these five values are editable. Labels are not stored but derived from mMemo each
         * time they are asked for.
         */
        private String mDescription;
        private String mMemo;
        private String mGoalId;
        private Address mAddress;
        private SFCategory mCategory;

        /**
         * Private, so only code inside SFTransaction can create an editor, as edit() and the
         * parcel creator do.
         */
        private Editor() {
            // empty constructor
        }

        /**
         * Converts this object to a json object suitable for sending to the server.
         *
         * @return A JSONObject with the edited transaction fields.
         */
        public JSONObject toJson() throws JSONException {
            // Builds the request body: description and memo as strings ("" when empty), labels
            // taken from the memo's hashtags, category_ids when a category is set, and a geo
            // object that is always present.
            JSONObject obj = new JSONObject();
            obj.put("description", getDescription());
            obj.put("memo", getMemo());

            // Add the labels
            JSONArray labelsArray = new JSONArray();
            // getLabels() rescans the memo on each call, so the labels sent always match the memo
            // at this moment.
            for (String label : getLabels()) {
                labelsArray.put(label);
            }
            obj.put("labels", labelsArray);

            // Only the category's own id is sent.
            SFCategory category = getCategory();
            // Without a category, the category_ids key is left out entirely rather than sent
            // empty.
            if (category != null) {
                JSONArray categoriesArray = new JSONArray();
                categoriesArray.put(category.getId());
                obj.put("category_ids", categoriesArray);
            }

            // Always send a geo object; empty fields when there is no address.
            JSONObject geoObj = new JSONObject();
            // Address parts may be null. JSONObject.put with a null value removes the key, so such
            // parts are left out of geo.
            if (mAddress != null) {
                Address address = getAddress();
                geoObj.put("street", address.getAddressLine(0));
                geoObj.put("city", address.getLocality());
                geoObj.put("state", address.getAdminArea());
                geoObj.put("zip", address.getPostalCode());
            } else {
                geoObj.put("street", "");
                geoObj.put("city", "");
                geoObj.put("state", "");
                geoObj.put("zip", "");
            }
            obj.put("geo", geoObj);

            return obj;
        }

        public String getDescription() {
            // Null and empty both become "", so toJson never puts a null description. getMemo
            // below applies the same rule.
            return TextUtils.isEmpty(mDescription) ? "" : mDescription;
        }

        public String getMemo() {
            return TextUtils.isEmpty(mMemo) ? "" : mMemo;
        }

        /**
         * Returns the label names extracted from the transaction's memo text.
         *
         * @return The label names extracted from the transaction's memo text.
         */
        public String[] getLabels() {
            ArrayList<String> labels = new ArrayList<String>();
            // memo is never null here, because getMemo maps null to "".
            String memo = getMemo();

            // Extract labels from the memo only if it's not empty.
            if (!TextUtils.isEmpty(memo)) {
                // Group 2 is the tag without its '#': "lunch #food #fun" yields food and fun. A
                // trailing hyphen falls outside the match because of the word boundary, so "#tag-
                // " yields tag.
                Matcher tagMatcher = HASHTAG_PATTERN.matcher(memo);
                while (tagMatcher.find()) {
                    // Make sure there aren't any duplicates and add just the tag associated with the
                    // match.
                    if (!labels.contains(tagMatcher.group(2))) {
                        // The contains check keeps first-seen order and drops repeats, so "#a #b
                        // #a" gives [a, b]. It is case-sensitive, so #A and #a both stay.
                        labels.add(tagMatcher.group(2));
                    }
                }
            }

            return labels.toArray(new String[labels.size()]);
        }

        public Address getAddress() {
            return mAddress;
        }

        public String getGoalId() {
            return mGoalId;
        }

        public SFCategory getCategory() {
            return mCategory;
        }

        /**
         * Each setter stores the value as given, null included, and returns this so calls can be
         * chained.
         */
        public Editor setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Editor setMemo(String memo) {
            mMemo = memo;
            return this;
        }

        public Editor setAddress(Address address) {
            mAddress = address;
            return this;
        }

        public Editor setGoalId(String uuid) {
            mGoalId = uuid;
            return this;
        }

        public Editor setCategory(SFCategory category) {
            mCategory = category;
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parcel order is description, memo, goal id, category, address, and
            // createFromParcel must read in the same order. Labels are not written, since they are
            // derived from the memo.
            dest.writeString(mDescription);
            dest.writeString(mMemo);
            dest.writeString(mGoalId);
            dest.writeParcelable(mCategory, 0);
            dest.writeParcelable(mAddress, 0);
        }

        public static final Parcelable.Creator<Editor> CREATOR = new Parcelable
                .Creator<Editor>() {

            @Override
            public Editor createFromParcel(Parcel in) {

                // The private constructor is reachable here because the creator is nested inside
                // Editor.
                Editor editor = new Editor();
                editor.setDescription(in.readString());
                editor.setMemo(in.readString());
                editor.setGoalId(in.readString());
                editor.setCategory((SFCategory) in.readParcelable(SFCategory.class.getClassLoader()));
                editor.setAddress((Address) in.readParcelable(Address.class.getClassLoader()));

                return editor;
            }

            @Override
            public Editor[] newArray(int size) {
                return new Editor[size];
            }

        };
    }
}
