/*
 * Collects crop options through chained setters and writes them all as extras in build(). The
 * defaults are a rectangular indicator, edge resizing and an output size of zero. Setting both
 * output sizes also sets the aspect ratio that CropFragment uses for the initial box.
 */
package com.simple.android.cutter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.simple.android.cutter.crop.CropSettings;

/**
 * Builds the Intent that starts CropActivity, with the extras CropSettings reads back. With no
 * source set, CropActivity asks the user to pick an image.
 */
public class CropIntentBuilder {
    private int mCropIndicator = CropSettings.INDICATOR_RECT;
    private int mResizeMode = CropSettings.RESIZE_EDGE;
    /**
     * An output size of zero leaves the saved crop unscaled; CropFragment scales only when both
     * sizes are positive.
     */
    private int mOutputX;
    private int mOutputY;
    private Uri mOutputUri;

    public CropIntentBuilder circleIndicator() {
        mCropIndicator = CropSettings.INDICATOR_CIRCLE;
        return this;
    }

    public CropIntentBuilder pinchResize() {
        mResizeMode = CropSettings.RESIZE_PINCH;
        return this;
    }

    public CropIntentBuilder setOutputX(int outputX) {
        mOutputX = outputX;
        return this;
    }

    public CropIntentBuilder setOutputY(int outputY) {
        mOutputY = outputY;
        return this;
    }

    public CropIntentBuilder setOutputUri(Uri outputUri) {
        mOutputUri = outputUri;
        return this;
    }

    public Intent build(Context context) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra(CropSettings.KEY_CROP_INDICATOR, mCropIndicator);
        intent.putExtra(CropSettings.KEY_RESIZE_MODE, mResizeMode);
        intent.putExtra(CropSettings.KEY_OUTPUT_X, mOutputX);
        intent.putExtra(CropSettings.KEY_OUTPUT_Y, mOutputY);
        // A square output keeps a square crop box.
        if (mOutputX > 0 && mOutputY > 0) {
            intent.putExtra(CropSettings.KEY_ASPECT_X, mOutputX);
            intent.putExtra(CropSettings.KEY_ASPECT_Y, mOutputY);
        }
        // This goes under the platform's standard output extra and is null when setOutputUri was
        // never called.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri);
        return intent;
    }
}
