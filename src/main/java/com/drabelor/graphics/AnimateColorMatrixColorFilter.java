package com.drabelor.graphics;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * A color matrix that an ObjectAnimator can animate through its "colorMatrix" property. A
 * ColorMatrixColorFilter copies the matrix when made, so getColorFilter() makes a new one from the
 * current values each time.
 */
public class AnimateColorMatrixColorFilter {
    private final ColorMatrix mColorMatrix;

    public AnimateColorMatrixColorFilter(ColorMatrix colorMatrix) {
        mColorMatrix = new ColorMatrix(colorMatrix);
    }

    public ColorMatrix getColorMatrix() {
        return mColorMatrix;
    }

    public void setColorMatrix(ColorMatrix colorMatrix) {
        mColorMatrix.set(colorMatrix);
    }

    public ColorFilter getColorFilter() {
        return new ColorMatrixColorFilter(mColorMatrix);
    }
}
