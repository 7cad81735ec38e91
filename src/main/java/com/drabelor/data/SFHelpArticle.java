/*
 * Holds one help article (id, name, subtitle, URL and keyword list) in final fields set once from
 * the nested Builder. The Builder is filled either field by field or from a JSON object, whose
 * keywords array is turned into SFHelpKeyword instances through that class's own Builder.
 * Instances travel as Parcelables, with the keyword list carried through SFHelpKeyword.CREATOR.
 * They compare and hash by value over all five fields.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.util.SFLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFHelpArticle implements Parcelable {

    private final int mId;
    private final String mName;
    private final String mSubtitle;
    private final String mUrl;
    private final List<SFHelpKeyword> mKeywords;

    /**
     * Takes the builder's references as they stand, so the article keeps the very list that was
     * given to setKeywords or built from JSON.
     */
    private SFHelpArticle(Builder builder) {
        this.mId = builder.mId;
        this.mName = builder.mName;
        this.mSubtitle = builder.mSubtitle;
        this.mUrl = builder.mUrl;
        this.mKeywords = builder.mKeywords;
    }

    public int getId() {
        return mId;
    }

    @SuppressWarnings("unused")
    public String getName() {
        return mName;
    }

    @SuppressWarnings("unused")
    public String getSubtitle() {
        return mSubtitle;
    }

    public String getUrl() {
        return mUrl;
    }

    @SuppressWarnings("unused")
    public List<SFHelpKeyword> getKeywords() {
        return mKeywords;
    }

    //region Builder

    public static class Builder {
        private int mId;
        private String mName;
        private String mSubtitle;
        private String mUrl;
        private List<SFHelpKeyword> mKeywords;

        public Builder() { }

        /**
         * Requires id, name, url and a keywords array; a missing or mistyped one throws
         * JSONException. A subtitle that is absent or JSON null becomes an empty string.
         */
        public Builder(JSONObject jsonObject)
            throws JSONException
        {
            this.mId = jsonObject.getInt("id");
            this.mName = jsonObject.getString("name");
            if (jsonObject.isNull("subtitle")) {
                this.mSubtitle = "";
            } else {
                this.mSubtitle = jsonObject.getString("subtitle");
            }
            this.mUrl = jsonObject.getString("url");

            JSONArray jsonKeywords = jsonObject.getJSONArray("keywords");
            List<SFHelpKeyword> keywords = new ArrayList<>();
            // A keyword entry that fails to parse is logged and skipped instead of failing the
            // whole article, so an array of three entries with one bad entry yields a two-element
            // list.
            for (int i = 0; i < jsonKeywords.length(); i += 1) {
                try {
                    keywords.add(new SFHelpKeyword.Builder(jsonKeywords.getJSONObject(i)).build());
                } catch (JSONException e) {
                    SFLog.w("Failed to deserialize keyword!", e);
                }
            }
            this.mKeywords = keywords;
        }

        public SFHelpArticle build() {
            return new SFHelpArticle(this);
        }

        public Builder setId(int mId) {
            this.mId = mId;
            return this;
        }

        public Builder setName(String mName) {
            this.mName = mName;
            return this;
        }

        public Builder setSubtitle(String mSubtitle) {
            this.mSubtitle = mSubtitle;
            return this;
        }

        public Builder setUrl(String mUrl) {
            this.mUrl = mUrl;
            return this;
        }

        public Builder setKeywords(List<SFHelpKeyword> mKeywords) {
            this.mKeywords = mKeywords;
            return this;
        }
    }

    //endregion

    //region Object methods

    @Override
    public String toString() {
        // For id 7, name Login and url u this gives "7: Login: u".
        return String.format(Locale.US, "%s: %s: %s", mId, mName, mUrl);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SFHelpArticle)) return false;
        SFHelpArticle rhs = (SFHelpArticle) obj;
        // Keyword lists compare through List.equals, so the same keywords in another order make
        // two articles unequal.
        return new EqualsBuilder()
                .append(mId, rhs.mId)
                .append(mName, rhs.mName)
                .append(mSubtitle, rhs.mSubtitle)
                .append(mUrl, rhs.mUrl)
                .append(mKeywords, rhs.mKeywords)
                .build();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder starts at 13 and multiplies by 31 before adding each field, so an id of
        // 5 alone gives 13 * 31 + 5 = 408. It covers the same fields as equals, which keeps the
        // two consistent.
        return new HashCodeBuilder(13, 31).
            append(mId).
            append(mName).
            append(mSubtitle).
            append(mUrl).
            append(mKeywords).
            build();
    }

    //endregion

    //region Parcelable impl

    @SuppressWarnings({"unused", "PMD.NullAssignment"})
    public static final Creator<SFHelpArticle> CREATOR = new Creator<SFHelpArticle>() {
        // Reads in exactly the order writeToParcel writes: id, name, subtitle, url, keywords.
        // Changing one side without the other misaligns every later field.
        public SFHelpArticle createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.setId(source.readInt());
            builder.setName(source.readString());
            builder.setSubtitle(source.readString());
            builder.setUrl(source.readString());
            builder.setKeywords(source.createTypedArrayList(SFHelpKeyword.CREATOR));
            return builder.build();
        }
        public SFHelpArticle[] newArray(int size) { return new SFHelpArticle[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mSubtitle);
        dest.writeString(mUrl);
        // Each keyword is flattened by its own writeToParcel, which matches createTypedArrayList
        // on the read side.
        dest.writeTypedList(mKeywords);
    }

    //endregion
}
