/*
 * Holds one immutable set of crop options, built through the nested Builder. Instances come from
 * three places: a fresh Builder, a launching Intent's extras and data URI (getExtrasFromIntent),
 * or a Parcel (CREATOR). writeToParcel and CREATOR must read and write the fields in the same
 * order. Builder(CropSettings) copies an existing instance so a caller can change a few fields and
 * build a new one.
 */
package com.simple.android.cutter.crop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class CropSettings implements Parcelable {
    public static final String KEY_CROPPED_RECT = "cropped-rect";

    /**
     * getExtrasFromIntent reads this extra as an int. When it is absent the value is 0, which
     * equals INDICATOR_RECT.
     */
    public static final String KEY_CROP_INDICATOR = "crop-indicator";

    /**
     * Read as an int in getExtrasFromIntent. When it is absent the value is 0, which equals
     * RESIZE_EDGE.
     */
    public static final String KEY_RESIZE_MODE = "resize-mode";

    public static final String KEY_DATA = "data";
    public static final String KEY_ASPECT_X = "aspectX";
    public static final String KEY_ASPECT_Y = "aspectY";
    public static final String KEY_OUTPUT_X = "outputX";
    public static final String KEY_OUTPUT_Y = "outputY";
    public static final String KEY_OUTPUT_FORMAT = "outputFormat";
    public static final String KEY_SCALE = "scale";
    /**
     * Scale-up is on only when KEY_SCALE is absent or true and this key is true. For example,
     * scale=false with scaleUpIfNeeded=true gives false. Neither key present gives true && false,
     * which is false.
     */
    public static final String KEY_SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
    /**
     * Shape of the crop indicator.
     */
    public static final int INDICATOR_RECT = 0;
    public static final int INDICATOR_CIRCLE = 1;
    /**
     * How the crop area is resized.
     */
    public static final int RESIZE_EDGE = 0;
    public static final int RESIZE_PINCH = 1;
    /**
     * Reads the fields in exactly the order writeToParcel writes them, with the scale-up flag as a
     * 0/1 int. Reordering a field on one side without the other shifts every later value.
     */
    public static final Parcelable.Creator<CropSettings> CREATOR = new Parcelable.Creator<CropSettings>() {
        @Override
        public CropSettings createFromParcel(final Parcel source) {
            return new Builder()
                    .setCropIndicator(source.readInt())
                    .setResizeMode(source.readInt())
                    .setOutputX(source.readInt())
                    .setOutputY(source.readInt())

                    .setScaleUp(source.readInt() != 0)
                    .setAspectX(source.readInt())
                    .setAspectY(source.readInt())
                    .setSourceUri((Uri) source.readParcelable(Uri.class.getClassLoader()))
                    .setOutputUri((Uri) source.readParcelable(Uri.class.getClassLoader()))
                    .setOutputFormat(source.readString())
                    .build();
        }

        @Override
        public CropSettings[] newArray(final int size) {
            return new CropSettings[size];
        }
    };
    /**
     * Set once from a Builder. Getters return these values and nothing mutates them afterwards.
     */
    private final int mCropIndicator;
    private final int mResizeMode;
    private final int mOutputX;
    private final int mOutputY;
    private final int mAspectX;
    private final int mAspectY;
    private final boolean mScaleUp;
    private final Uri mSourceUri;
    private final Uri mOutputUri;
    private final String mOutputFormat;

    /**
     * Copies every builder field. Setters called on the builder after this do not change the
     * instance; the Uri references themselves are shared, not copied.
     */
    public CropSettings(final Builder builder) {
        mCropIndicator = builder.mCropIndicator;
        mResizeMode = builder.mResizeMode;
        mOutputX = builder.mOutputX;
        mOutputY = builder.mOutputY;
        mScaleUp = builder.mScaleUp;
        mAspectX = builder.mAspectX;
        mAspectY = builder.mAspectY;
        mSourceUri = builder.mSourceUri;
        mOutputUri = builder.mOutputUri;
        mOutputFormat = builder.mOutputFormat;
    }

    /**
     * Returns null whenever the intent has no extras bundle, even if it carries a data URI. The
     * source URI comes from intent.getData() and the output URI from MediaStore.EXTRA_OUTPUT.
     * Missing int extras default to 0 and a missing output format stays null. Unlike the Builder
     * default of true, scale-up here is false unless KEY_SCALE_UP_IF_NEEDED is set.
     */
    public static CropSettings getExtrasFromIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            return new Builder()
                    .setCropIndicator(extras.getInt(KEY_CROP_INDICATOR, 0))
                    .setResizeMode(extras.getInt(KEY_RESIZE_MODE, 0))
                    .setOutputX(extras.getInt(KEY_OUTPUT_X, 0))
                    .setOutputY(extras.getInt(KEY_OUTPUT_Y, 0))
                    .setScaleUp(extras.getBoolean(KEY_SCALE, true) && extras.getBoolean(KEY_SCALE_UP_IF_NEEDED, false))
                    .setAspectX(extras.getInt(KEY_ASPECT_X, 0))
                    .setAspectY(extras.getInt(KEY_ASPECT_Y, 0))
                    .setSourceUri(intent.getData())
                    .setOutputUri((Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT))
                    .setOutputFormat(extras.getString(KEY_OUTPUT_FORMAT))
                    .build();
        } else {
            // Callers must handle a null result.
            return null;
        }
    }

    public int getCropIndicator() {
        return mCropIndicator;
    }

    public int getResizeMode() {
        return mResizeMode;
    }

    public int getOutputX() {
        return mOutputX;
    }

    public int getOutputY() {
        return mOutputY;
    }

    public boolean getScaleUp() {
        return mScaleUp;
    }

    public int getAspectX() {
        return mAspectX;
    }

    public int getAspectY() {
        return mAspectY;
    }

    public Uri getSourceUri() {
        return mSourceUri;
    }

    public Uri getOutputUri() {
        return mOutputUri;
    }

    public String getOutputFormat() {
        return mOutputFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mCropIndicator);
        dest.writeInt(mResizeMode);
        dest.writeInt(mOutputX);
        dest.writeInt(mOutputY);

        // Parcel has no boolean write in this path, so the flag is stored as 1 or 0 and CREATOR
        // maps any non-zero value back to true.
        dest.writeInt(mScaleUp ? 1 : 0);
        dest.writeInt(mAspectX);
        dest.writeInt(mAspectY);
        // Null URIs are allowed here. Parcel records a null marker and readParcelable in CREATOR
        // returns null for it.
        dest.writeParcelable(mSourceUri, 0);
        dest.writeParcelable(mOutputUri, 0);
        dest.writeString(mOutputFormat);
    }

    /**
     * Defaults are a rectangle indicator, edge resizing, 0 for the output size and aspect ratio,
     * scale-up on, and null URIs and format.
     */
    public static class Builder {
        private int mCropIndicator = INDICATOR_RECT;
        private int mResizeMode = RESIZE_EDGE;
        private int mOutputX = 0;
        private int mOutputY = 0;
        private boolean mScaleUp = true;
        private int mAspectX = 0;
        private int mAspectY = 0;
        private Uri mSourceUri = null;
        private Uri mOutputUri = null;
        private String mOutputFormat = null;

        public Builder() {
        }

        /**
         * Starts from an existing instance's values, so only the fields the caller sets differ in
         * the next build().
         */
        public Builder(final CropSettings cropSettings) {
            mCropIndicator = cropSettings.mCropIndicator;
            mResizeMode = cropSettings.mResizeMode;
            mOutputX = cropSettings.mOutputX;
            mOutputY = cropSettings.mOutputY;
            mScaleUp = cropSettings.mScaleUp;
            mAspectX = cropSettings.mAspectX;
            mAspectY = cropSettings.mAspectY;
            mSourceUri = cropSettings.mSourceUri;
            mOutputUri = cropSettings.mOutputUri;
            mOutputFormat = cropSettings.mOutputFormat;
        }

        /**
         * Each call creates a new instance from the current values, so one builder can produce
         * several settings objects.
         */
        public CropSettings build() {
            return new CropSettings(this);
        }

        public Builder setCropIndicator(final int cropIndicator) {
            mCropIndicator = cropIndicator;
            return this;
        }

        public Builder setResizeMode(final int resizeMode) {
            mResizeMode = resizeMode;
            return this;
        }

        public Builder setOutputX(final int outputX) {
            mOutputX = outputX;
            return this;
        }

        public Builder setOutputY(final int outputY) {
            mOutputY = outputY;
            return this;
        }

        public Builder setScaleUp(final boolean scaleUp) {
            mScaleUp = scaleUp;
            return this;
        }

        public Builder setAspectX(final int aspectX) {
            mAspectX = aspectX;
            return this;
        }

        public Builder setAspectY(final int aspectY) {
            mAspectY = aspectY;
            return this;
        }

        public Builder setSourceUri(final Uri sourceUri) {
            mSourceUri = sourceUri;
            return this;
        }

        public Builder setOutputUri(final Uri outputUri) {
            mOutputUri = outputUri;
            return this;
        }

        public Builder setOutputFormat(final String outputFormat) {
            mOutputFormat = outputFormat;
            return this;
        }
    }
}
