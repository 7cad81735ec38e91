/*
 * Represents a help keyword with an id and a name, and derives from the name a case-insensitive
 * whole-word pattern for finding that keyword in text. The Builder is filled from JSON or by
 * setters, and build compiles the pattern once in the constructor. Parceling carries only the id
 * and the name, and the pattern is rebuilt on the receiving side when CREATOR calls build again.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFHelpKeyword implements Parcelable {

    private final int mId;
    private final String mName;
    private final Pattern mPattern;

    private SFHelpKeyword(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
        // The name is quoted, so characters such as '.' or '?' match literally. The word
        // boundaries mean "pin" matches "Reset PIN" but not "spinner". A null name makes
        // Pattern.quote throw, so build needs a name set first.
        mPattern = Pattern.compile("\\b" + Pattern.quote(mName) + "\\b", Pattern.CASE_INSENSITIVE);
    }

    //region Builder

    public static class Builder {
        private int mId;
        private String mName;

        public Builder() { }

        public Builder(JSONObject jsonObject)
            throws JSONException {
            // Both keys are required, and a missing one throws JSONException, which the article
            // builder catches and logs.
            mId = jsonObject.getInt("id");
            mName = jsonObject.getString("name");
        }

        public SFHelpKeyword build() {
            return new SFHelpKeyword(this);
        }

        public Builder setId(int mId) {
            this.mId = mId;
            return this;
        }

        public Builder setName(String mName) {
            this.mName = mName;
            return this;
        }
    }

    //endregion

    //region Object methods

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (!(obj instanceof SFHelpKeyword)) {
            result = false;
        } else {
            SFHelpKeyword rhs = (SFHelpKeyword) obj;
            result = new EqualsBuilder().
                append(mId, rhs.mId).
                append(mName, rhs.mName).
                append(mPattern.pattern(), rhs.mPattern.pattern()).
                isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31).
            append(mId).
            append(mName).
            append(mPattern.pattern()).
            build();
    }

    //endregion

    //region Accessors

    @SuppressWarnings("unused")
    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Pattern getPattern() {
        return mPattern;
    }

    //endregion

    //region Parcelable impl

    @SuppressWarnings({"unused", "PMD.NullAssignment"})
    public static final Creator<SFHelpKeyword> CREATOR = new Creator<SFHelpKeyword>() {
        public SFHelpKeyword createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.setId(source.readInt());
            builder.setName(source.readString());
            return builder.build();
        }
        public SFHelpKeyword[] newArray(int size) { return new SFHelpKeyword[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id and the name are written, because the pattern is derived from the name and
        // recompiled when CREATOR builds the keyword.
        dest.writeInt(mId);
        dest.writeString(mName);
    }

    //endregion
}
