/*
 * Describes one tour page as an immutable set of four resource ids plus an analytics tag.
 * Instances are created only through the nested Builder, whose build copies the Builder's current
 * values. Pages can be sent through Parcels: writeToParcel writes the four ids and then the tag,
 * and CREATOR reads them back in that same order through a Builder. Equality and hashing cover all
 * five fields.
 */
package com.drabelor.ui.tour;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MarketingTourPage implements Parcelable {
    private final int mColorResId;
    private final int mTitleResId;
    private final int mPatternResId;
    private final int mLayoutResId;
    private final String mAnalyticsTag;

    /**
     * Reads must follow the exact order used by writeToParcel. A different order would put ids
     * into the wrong fields without any error.
     */
    public static final Creator<MarketingTourPage> CREATOR = new Creator<MarketingTourPage>() {
        @Override
        public MarketingTourPage createFromParcel(Parcel source) {
            final MarketingTourPage.Builder builder = new MarketingTourPage.Builder();
            builder.setColorResId(source.readInt());
            builder.setTitleResId(source.readInt());
            builder.setPatternResId(source.readInt());
            builder.setLayoutResId(source.readInt());
            builder.setAnalyticsTag(source.readString());
            return builder.build();
        }

        @Override
        public MarketingTourPage[] newArray(int size) {
            return new MarketingTourPage[size];
        }
    };

    private MarketingTourPage(MarketingTourPage.Builder builder) {
        mColorResId = builder.mColorResId;
        mTitleResId = builder.mTitleResId;
        mPatternResId = builder.mPatternResId;
        mLayoutResId = builder.mLayoutResId;
        mAnalyticsTag = builder.mAnalyticsTag;
    }

    public int getColorResId() {
        return mColorResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getPatternResId() {
        return mPatternResId;
    }

    public int getLayoutResId() {
        return mLayoutResId;
    }

    public String getAnalyticsTag() {
        return mAnalyticsTag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MarketingTourPage)) return false;

        MarketingTourPage rhs = (MarketingTourPage) o;
        // EqualsBuilder compares the ints by value and the tag with equals, treating two null tags
        // as equal.
        return new EqualsBuilder()
                .append(mColorResId, rhs.mColorResId)
                .append(mTitleResId, rhs.mTitleResId)
                .append(mPatternResId, rhs.mPatternResId)
                .append(mLayoutResId, rhs.mLayoutResId)
                .append(mAnalyticsTag, rhs.mAnalyticsTag)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires an odd seed and multiplier. It uses the same five fields as
        // equals, so equal pages produce equal hashes.
        return new HashCodeBuilder(13, 31)
                .append(mColorResId)
                .append(mTitleResId)
                .append(mPatternResId)
                .append(mLayoutResId)
                .append(mAnalyticsTag)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in CREATOR, and a null tag survives the round
        // trip as null.
        dest.writeInt(mColorResId);
        dest.writeInt(mTitleResId);
        dest.writeInt(mPatternResId);
        dest.writeInt(mLayoutResId);
        dest.writeString(mAnalyticsTag);
    }

    /**
     * Fields left unset stay 0, or null for the tag, and the activity treats a pattern id of 0 as
     * no pattern. Each setter returns this for chaining, and build can be called again to make
     * more pages from the same values.
     */
    public static class Builder {
        private int mColorResId;
        private int mTitleResId;
        private int mPatternResId;
        private int mLayoutResId;
        private String mAnalyticsTag;

        public MarketingTourPage build() {
            return new MarketingTourPage(this);
        }

        public MarketingTourPage.Builder setColorResId(int colorResId) {
            mColorResId = colorResId;
            return this;
        }

        public MarketingTourPage.Builder setTitleResId(int titleResId) {
            mTitleResId = titleResId;
            return this;
        }

        public MarketingTourPage.Builder setPatternResId(int patternResId) {
            mPatternResId = patternResId;
            return this;
        }

        public MarketingTourPage.Builder setLayoutResId(int layoutResId) {
            mLayoutResId = layoutResId;
            return this;
        }

        public MarketingTourPage.Builder setAnalyticsTag(String tag) {
            mAnalyticsTag = tag;
            return this;
        }
    }
}
