/*
 * Models a payment request as an immutable value that moves through three paths: JSON
 * (Builder(JSONObject) reads it, toJson writes it), Android parcels (CREATOR reads and
 * writeToParcel writes, in the same field order), and editing. Every instance is made by
 * Builder.build, which copies the builder's fields once. To change a request, a caller takes an
 * Editor from edit(), changes that mutable copy of the editable fields, can check isDirty against
 * the original, and passes both to Builder(request, editor) to get a new request that keeps the
 * original's ids and goal. Editor is itself Parcelable, with its own smaller field layout.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.format.IsoDateFormatter;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFLog;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Represents an immutable payment request.
 */
public class SFPaymentRequest implements Parcelable {
    /**
     * Rebuilds a request by reading values in exactly the order writeToParcel writes them. Adding,
     * removing or moving a field on one side without the other shifts every later read. Booleans
     * arrive as ints, where any non-zero value means true.
     */
    public static final Creator<SFPaymentRequest> CREATOR =
            new Creator<SFPaymentRequest>() {
                @Override
                public SFPaymentRequest createFromParcel(Parcel source) {
                    Builder builder = new Builder();
                    builder.setUuid(source.readString());
                    builder.setUserUuid(source.readString());
                    builder.setContactUuid(source.readString());
                    builder.setMemo(source.readString());
                    builder.setNumberOfPayments(source.readInt());
                    builder.setIsRecurring(source.readInt() != 0);
                    builder.setDeleted(source.readInt() != 0);
                    builder.setDateRequested(
                            (Date) source.readSerializable());
                    builder.setInitialDate((Date) source.readSerializable());
                    builder.setArriveByDate((Date) source.readSerializable());
                    builder.setDateCreated((Date) source.readSerializable());
                    // Indexes Period.values() by the written ordinal, so reordering or inserting
                    // Period constants changes which period an already written parcel decodes to.
                    // For example, ordinal 3 means MONTHLY only while MONTHLY stays fourth in the
                    // enum.
                    builder.setPeriodicity(
                            Period.values()[source.readInt()]);
                    builder.setAmount(source.<SFAmount>readParcelable(
                            SFAmount.class.getClassLoader()));
                    // writeParcelable accepts a null goal, and readParcelable then returns null,
                    // so a request without a goal comes back with hasRequestGoal false.
                    builder.setRequestGoal(
                            source.<SFPaymentRequestGoal>readParcelable(
                                    SFPaymentRequestGoal.class.getClassLoader()));
                    return builder.build();
                }


                @Override
                public SFPaymentRequest[] newArray(int size) {
                    return new SFPaymentRequest[size];
                }
            };
    /**
     * Marks that no payment count was given. The default Builder and Builder(JSONObject) both fall
     * back to it, and toJson leaves the count out for it.
     */
    private static final int UNDEFINED_NUMBER_OF_PAYMENTS = -1;
    private final String mUuid;
    private final String mUserUuid;
    private final String mContactUuid;
    private final String mMemo;
    private final int mNumberOfPayments;
    private final boolean mIsRecurring;
    private final boolean mDeleted;
    /**
     * Unlike the other three dates, this one goes to and from JSON as epoch milliseconds rather
     * than as an ISO string.
     */
    private final Date mWhenRequested;
    private final Date mInitialDate;
    private final Date mArriveByDate;
    private final Date mDateCreated;
    private final Period mPeriodicity;
    private final SFAmount mAmount;
    private final SFPaymentRequestGoal mRequestGoal;

    /**
     * Takes every builder field as it stands. Date and nested objects are assigned by reference,
     * so the request and the builder point at the same Date instances.
     */
    private SFPaymentRequest(Builder builder) {
        mUuid = builder.mUuid;
        mUserUuid = builder.mUserUuid;
        mContactUuid = builder.mContactUuid;
        mMemo = builder.mMemo;
        mNumberOfPayments = builder.mNumberOfPayments;
        mIsRecurring = builder.mIsRecurring;
        mDeleted = builder.mDeleted;
        mWhenRequested = builder.mWhenRequested;
        mInitialDate = builder.mInitialDate;
        mArriveByDate = builder.mArriveByDate;
        mDateCreated = builder.mDateCreated;
        mPeriodicity = builder.mPeriodicity;
        mAmount = builder.mAmount;
        mRequestGoal = builder.mRequestGoal;
    }

    /**
     * Writes the request under the same key names that Builder(JSONObject) reads back. Optional
     * fields (uuid, the three ISO dates, when_requested, the payment count and request_goal)
     * appear only when set, while ids, flags, memo, periodicity and amount are always put.
     * Periodicity and amount must be non-null, because both are dereferenced here.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (getUuid() != null) {
            json.put("uuid", getUuid());
        }

        // JSONObject.put with a null value removes the key, so a null user or contact uuid leaves
        // that key out instead of writing a JSON null.
        json.put("user_uuid", getUserUuid());
        json.put("contact_uuid", getContactUuid());
        json.put("is_recurring", isRecurring());
        json.put("deleted", isDeleted());

        Date date = getInitialDate();
        if (date != null) {
            String initialDateStr = IsoDateFormatter.formatDate(date);
            json.put("initial_date", initialDateStr);
        }

        date = getArriveByDate();
        if (date != null) {
            String arriveByDateStr = IsoDateFormatter.formatDate(date);
            json.put("arrive_by", arriveByDateStr);
        }

        date = getDateCreated();
        if (date != null) {
            String createdDateStr = IsoDateFormatter.formatDate(date);
            json.put("date_created", createdDateStr);
        }

        // Written as a number of epoch milliseconds, matching the getLong read in
        // Builder(JSONObject), instead of going through IsoDateFormatter.
        date = getDateRequested();
        if (date != null) {
            json.put("when_requested", date.getTime());
        }

        // Only positive counts are written. Both the -1 sentinel and 0 leave number_of_payments
        // out, and reading such JSON back gives -1.
        if (getNumberOfPayments() != UNDEFINED_NUMBER_OF_PAYMENTS &&
            getNumberOfPayments() > 0) {
            json.put("number_of_payments", getNumberOfPayments());
        }

        Period p = getPeriodicity();
        // Turns the enum name into lower case with hyphens, so DAY_OF_MONTH becomes day-of-month;
        // Builder(JSONObject) applies the exact reverse. Locale.US keeps the case mapping the same
        // whatever the device locale is.
        json.put("periodicity", p.toString().toLowerCase(Locale.US)
                .replace("_", "-"));
        // The amount is written as a whole number of cents, the same unit that Builder(JSONObject)
        // reads back through valueOfCents.
        json.put("amount", getAmount().getCents().longValue());
        json.put("deleted", isDeleted());
        json.put("memo", getMemo());

        if (hasRequestGoal()) {
            json.put("request_goal", getRequestGoal().toJson());
        }

        return json;
    }

    /**
     * Seeds an Editor with the current value of every editable field. Uuid, user uuid and request
     * goal cannot be edited; Builder(request, editor) carries them over from the original.
     */
    public Editor edit() {
        Editor editor = new Editor();
        editor.setContactUuid(getContactUuid());
        editor.setMemo(getMemo());
        editor.setNumberOfPayments(getNumberOfPayments());
        editor.setIsRecurring(isRecurring());
        editor.setDeleted(isDeleted());
        editor.setDateRequested(getDateRequested());
        editor.setInitialDate(getInitialDate());
        editor.setArriveByDate(getArriveByDate());
        editor.setDateCreated(getDateCreated());
        editor.setPeriodicity(getPeriodicity());
        editor.setAmount(getAmount());
        return editor;
    }

    public String getUserUuid() {
        return mUserUuid;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getContactUuid() {
        return mContactUuid;
    }

    /**
     * Returns null when the request has no goal, so callers can ask for the id without checking
     * hasRequestGoal first.
     */
    public String getGoalId() {
        return (mRequestGoal == null) ? null : mRequestGoal.getId();
    }

    public SFPaymentRequestGoal getRequestGoal() {
        return mRequestGoal;
    }

    public String getMemo() {
        return mMemo;
    }

    public int getNumberOfPayments() {
        return mNumberOfPayments;
    }

    public boolean isRecurring() {
        return mIsRecurring;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public Date getDateRequested() {
        return mWhenRequested;
    }

    public Date getInitialDate() {
        return mInitialDate;
    }

    public Date getArriveByDate() {
        return mArriveByDate;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public Period getPeriodicity() {
        return mPeriodicity;
    }

    public SFAmount getAmount() {
        return mAmount;
    }

    public boolean hasRequestGoal() {
        return mRequestGoal != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the parcel format that CREATOR reads back, so both must change together.
     * Booleans become 1 or 0 and the period becomes its ordinal, so mPeriodicity must not be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUuid);
        dest.writeString(mUserUuid);
        dest.writeString(mContactUuid);
        dest.writeString(mMemo);
        dest.writeInt(mNumberOfPayments);
        dest.writeInt(mIsRecurring ? 1 : 0);
        dest.writeInt(mDeleted ? 1 : 0);
        dest.writeSerializable(mWhenRequested);
        dest.writeSerializable(mInitialDate);
        dest.writeSerializable(mArriveByDate);
        dest.writeSerializable(mDateCreated);
        dest.writeInt(mPeriodicity.ordinal());
        dest.writeParcelable(mAmount, 0);
        dest.writeParcelable(mRequestGoal, 0);
    }

    /**
     * Parcels store these constants by ordinal, and JSON stores them by their lower-case
     * hyphenated name. Reordering the constants breaks existing parcels, and renaming them breaks
     * JSON parsing.
     */
    public enum Period {
        ONCE,
        WEEKLY,
        FORTNIGHTLY,
        MONTHLY,
        DAY_OF_MONTH,
        YEARLY
    }

    /**
     * Mutable staging area for a request. Each setter returns the builder for chaining, and build
     * can be called more than once, each time producing a new request from the current values.
     */
    public static class Builder {
        private String mUuid;
        private String mUserUuid;
        private String mContactUuid;
        private String mMemo;
        private int mNumberOfPayments;
        private boolean mIsRecurring;
        private boolean mDeleted;
        private Date mWhenRequested;
        private Date mInitialDate;
        private Date mArriveByDate;
        private Date mDateCreated;
        private Period mPeriodicity;
        private SFAmount mAmount;
        private SFPaymentRequestGoal mRequestGoal;


        /**
         * Defaults give a one-off request with no payment count. Strings, dates, amount and goal
         * start null, so an amount must be set before toJson can run on the result.
         */
        public Builder() {
            mPeriodicity = Period.ONCE;
            mNumberOfPayments = UNDEFINED_NUMBER_OF_PAYMENTS;
            mIsRecurring = false;
            mDeleted = false;
        }

        /**
         * Parses a request from JSON in the shape toJson writes. Some fields are lenient: missing
         * strings, booleans and amount take the optString, optBoolean and optLong defaults, and a
         * missing number_of_payments gives -1. Others are strict: an unknown periodicity name
         * makes valueOf throw IllegalArgumentException, and a malformed request_goal throws
         * JSONException.
         */
        public Builder(JSONObject json) throws JSONException {
            setUserUuid(json.optString("user_uuid"));
            setUuid(json.optString("uuid"));
            setContactUuid(json.optString("contact_uuid"));
            setMemo(json.optString("memo"));
            setNumberOfPayments(json.optInt("number_of_payments", -1));
            setIsRecurring(json.optBoolean("is_recurring"));
            setDeleted(json.optBoolean("deleted"));

            IsoDateFormatter formatter = new IsoDateFormatter();
            // Each date has its own try block, so a missing or bad field leaves only that date
            // null and parsing goes on. A missing key raises JSONException, which is dropped
            // silently; a present but unparsable ISO string is logged as a warning.
            try {
                // Read as epoch milliseconds, the form toJson uses for when_requested.
                Long date = json.getLong("when_requested");
                setDateRequested(new Date(date));
            } catch (JSONException e) {
                // no logging
            }

            try {
                Date date = formatter.parseDate(json.getString("initial_date"));
                setInitialDate(date);
            } catch (ParseException e) {
                SFLog.w("Failed to parse the initial_date field!", e);
            } catch (JSONException e) {
                // no logging
            }

            try {
                Date date = formatter.parseDate(json.getString("arrive_by"));
                setArriveByDate(date);
            } catch (ParseException e) {
                SFLog.w("Failed to parse the arrive_by field!", e);
            } catch (JSONException e) {
                // no logging
            }

            try {
                Date date = formatter.parseDate(json.getString("date_created"));
                setDateCreated(date);
            } catch (ParseException e) {
                SFLog.w("Failed to parse the date_created field!", e);
            } catch (JSONException e) {
                // no logging
            }

            String periodicity = json.optString("periodicity");
            // An empty or absent periodicity means ONCE. Otherwise the text is upper-cased and
            // hyphens become underscores, so day-of-month maps to DAY_OF_MONTH.
            if (periodicity != null && periodicity.length() > 0) {
                setPeriodicity(Period.valueOf(periodicity.toUpperCase(Locale.US)
                        .replace("-", "_")));
            } else {
                setPeriodicity(Period.ONCE);
            }

            // A missing amount is read as 0 and still becomes an SFAmount, so the amount field is
            // set even when the key is absent.
            long amount = json.optLong("amount");
            setAmount(SFAmount.valueOfCents(amount));

            // The goal is built only when the key exists. Its value must then be an object with
            // goal_id, is_recurring and is_static, or the JSONException escapes this constructor.
            if (json.has("request_goal")) {
                JSONObject requestGoal = json.getJSONObject("request_goal");
                setRequestGoal(new SFPaymentRequestGoal.Builder(requestGoal)
                        .build());
            }
        }

        /**
         * Merges an edit into an existing request: it first copies every field from the request,
         * then overwrites the editable ones with the editor's values. Uuid, user uuid and request
         * goal therefore always come from the original. The editor's amount must be non-null,
         * because its long value is read to build a fresh SFAmount.
         */
        public Builder(SFPaymentRequest request, Editor editor) {
            setUuid(request.getUuid());
            setUserUuid(request.getUserUuid());
            setContactUuid(request.getContactUuid());
            setMemo(request.getMemo());
            setNumberOfPayments(request.getNumberOfPayments());
            setIsRecurring(request.isRecurring());
            setDeleted(request.isDeleted());
            setDateRequested(request.getDateRequested());
            setInitialDate(request.getInitialDate());
            setArriveByDate(request.getArriveByDate());
            setDateCreated(request.getDateCreated());
            setPeriodicity(request.getPeriodicity());
            setAmount(request.getAmount());
            setRequestGoal(request.getRequestGoal());

            setContactUuid(editor.getContactUuid());
            setMemo(editor.getMemo());
            setNumberOfPayments(editor.getNumberOfPayments());
            setIsRecurring(editor.isRecurring());
            setDeleted(editor.isDeleted());
            setDateRequested(editor.getWhenRequested());
            setInitialDate(editor.getInitialDate());
            setArriveByDate(editor.getArriveByDate());
            setDateCreated(editor.getDateCreated());
            setPeriodicity(editor.getPeriodicity());
            setAmount(SFAmount.valueOf(editor.getAmount().getLong()));
        }

        public SFPaymentRequest build() {
            return new SFPaymentRequest(this);
        }

        public Builder setUuid(String uuid) {
            mUuid = uuid;
            return this;
        }

        public Builder setUserUuid(String userUuid) {
            mUserUuid = userUuid;
            return this;
        }

        public Builder setContactUuid(String contactUuid) {
            mContactUuid = contactUuid;
            return this;
        }

        public Builder setMemo(String memo) {
            mMemo = memo;
            return this;
        }

        public Builder setNumberOfPayments(int numberOfPayments) {
            mNumberOfPayments = numberOfPayments;
            return this;
        }

        public Builder setIsRecurring(boolean isRecurring) {
            mIsRecurring = isRecurring;
            return this;
        }

        public Builder setDeleted(boolean isDeleted) {
            mDeleted = isDeleted;
            return this;
        }

        public Builder setDateRequested(Date dateRequested) {
            mWhenRequested = dateRequested;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            mInitialDate = initialDate;
            return this;
        }

        public Builder setArriveByDate(Date dateArriveBy) {
            mArriveByDate = dateArriveBy;
            return this;
        }

        /**
         * Maps the schedule's send date to the initial date and its arrival date to the arrive-by
         * date; the withdrawal date is not kept. Any dates set earlier are overwritten.
         */
        public Builder setDatesFromSchedule(SFPaymentSchedule schedule) {
            mInitialDate = schedule.getSend();
            mArriveByDate = schedule.getArrival();
            return this;
        }

        public Builder setDateCreated(Date dateCreated) {
            mDateCreated = dateCreated;
            return this;
        }

        public Builder setPeriodicity(Period periodicity) {
            mPeriodicity = periodicity;
            return this;
        }

        public Builder setAmount(SFAmount amount) {
            mAmount = amount;
            return this;
        }

        public Builder setRequestGoal(SFPaymentRequestGoal requestGoal) {
            mRequestGoal = requestGoal;
            return this;
        }
    }

    /**
     * Mutable copy of only the editable fields of a request. Its constructor is private, so it
     * comes only from SFPaymentRequest.edit or from CREATOR. Changing it never affects the request
     * it came from; its values reach a new request only through Builder(request, editor).
     */
    public static class Editor implements Parcelable {
        /**
         * Reads in the order this Editor's writeToParcel writes. That layout has no uuids and no
         * goal, so it differs from the request's parcel layout and the two cannot be read as each
         * other. Here a boolean is true only when the int is exactly 1.
         */
        public static final Creator<Editor> CREATOR = new Creator<Editor>() {
            @Override
            public Editor createFromParcel(Parcel source) {
                Editor editor = new Editor();
                editor.setContactUuid(source.readString());
                editor.setMemo(source.readString());
                editor.setNumberOfPayments(source.readInt());
                editor.setIsRecurring((source.readInt() == 1) ? true : false);
                editor.setDeleted((source.readInt() == 1) ? true : false);
                editor.setDateRequested((Date) source.readSerializable());
                editor.setInitialDate((Date) source.readSerializable());
                editor.setArriveByDate((Date) source.readSerializable());
                editor.setDateCreated((Date) source.readSerializable());
                editor.setPeriodicity(Period.values()[source.readInt()]);
                editor.setAmount((SFAmount) source
                        .readParcelable(SFAmount.class.getClassLoader()));
                return editor;
            }

            @Override
            public Editor[] newArray(int size) {
                return new Editor[size];
            }
        };
        private String mContactUuid;
        private String mMemo;
        private int mNumberOfPayments;
        private boolean mIsRecurring;
        private boolean mDeleted;
        private Date mWhenRequested;
        private Date mInitialDate;
        private Date mArriveByDate;
        private Date mDateCreated;
        private Period mPeriodicity;
        private SFAmount mAmount;

        private Editor() {
        }

        public String getContactUuid() {
            return mContactUuid;
        }

        public String getMemo() {
            return mMemo;
        }

        public int getNumberOfPayments() {
            return mNumberOfPayments;
        }

        public boolean isRecurring() {
            return mIsRecurring;
        }

        public boolean isDeleted() {
            return mDeleted;
        }

        public Date getWhenRequested() {
            return mWhenRequested;
        }

        public Date getInitialDate() {
            return mInitialDate;
        }

        public Date getArriveByDate() {
            return mArriveByDate;
        }

        public Date getDateCreated() {
            return mDateCreated;
        }

        public Period getPeriodicity() {
            return mPeriodicity;
        }

        public SFAmount getAmount() {
            return mAmount;
        }

        public Editor setContactUuid(String contactUuid) {
            mContactUuid = contactUuid;
            return this;
        }

        public Editor setMemo(String memo) {
            mMemo = memo;
            return this;
        }

        public Editor setNumberOfPayments(int numberOfPayments) {
            mNumberOfPayments = numberOfPayments;
            return this;
        }

        public Editor setIsRecurring(boolean isRecurring) {
            mIsRecurring = isRecurring;
            return this;
        }

        public Editor setDeleted(boolean deleted) {
            mDeleted = deleted;
            return this;
        }

        public Editor setDateRequested(Date dateRequested) {
            mWhenRequested = dateRequested;
            return this;
        }

        public Editor setInitialDate(Date initialDate) {
            mInitialDate = initialDate;
            return this;
        }

        public Editor setArriveByDate(Date arriveByDate) {
            mArriveByDate = arriveByDate;
            return this;
        }

        /**
         * Uses the same mapping as Builder.setDatesFromSchedule: send becomes the initial date,
         * arrival becomes the arrive-by date, and withdrawal is dropped.
         */
        public Editor setDatesFromSchedule(SFPaymentSchedule schedule) {
            mInitialDate = schedule.getSend();
            mArriveByDate = schedule.getArrival();
            return this;
        }

        public Editor setDateCreated(Date dateCreated) {
            mDateCreated = dateCreated;
            return this;
        }

        public Editor setPeriodicity(Period periodicity) {
            mPeriodicity = periodicity;
            return this;
        }

        public Editor setAmount(SFAmount amount) {
            mAmount = amount;
            return this;
        }

        /**
         * Returns true when any editable field differs from the given request. Objects are
         * compared with equals and primitives with ==, and null on both sides counts as equal. For
         * example, changing only the memo makes this true, and setting the memo back to its old
         * value makes it false again.
         */
        public boolean isDirty(SFPaymentRequest request) {
            return !new EqualsBuilder()
                    .append(mContactUuid, request.getContactUuid())
                    .append(mMemo, request.getMemo())
                    .append(mNumberOfPayments, request.getNumberOfPayments())
                    .append(mIsRecurring, request.isRecurring())
                    .append(mDeleted, request.isDeleted())
                    .append(mWhenRequested, request.getDateRequested())
                    .append(mInitialDate, request.getInitialDate())
                    .append(mArriveByDate, request.getArriveByDate())
                    .append(mDateCreated, request.getDateCreated())
                    .append(mPeriodicity, request.getPeriodicity())
                    .append(mAmount, request.getAmount())
                    .isEquals();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Must match the read order in Editor.CREATOR. mPeriodicity must be non-null, because its
         * ordinal is written.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mContactUuid);
            dest.writeString(mMemo);
            dest.writeInt(mNumberOfPayments);
            dest.writeInt((mIsRecurring) ? 1 : 0);
            dest.writeInt((mDeleted) ? 1 : 0);
            dest.writeSerializable(mWhenRequested);
            dest.writeSerializable(mInitialDate);
            dest.writeSerializable(mArriveByDate);
            dest.writeSerializable(mDateCreated);
            dest.writeInt(mPeriodicity.ordinal());
            dest.writeParcelable(mAmount, 0);
        }
    }
}
