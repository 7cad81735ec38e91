package com.drabelor.graphics;

import android.animation.TypeEvaluator;
import android.graphics.ColorMatrix;

/**
 * Evaluates the color matrix for use with {@link AlphaSatTransformation}.
 * Alpha rises to fully opaque at two thirds of the fraction.
 * The color offset rises from -100 to 0, reaching 0 at around 83%.
 * Saturation increases with the fraction.
 */
public class AlphaSatColorMatrixEvaluator implements TypeEvaluator {
    /**
     * Row-major 4x5 matrix. Indices 4, 9 and 14 are the RGB offsets and 19 is the alpha offset.
     * Indices 15 to 18 stay 0, so output alpha comes from the offset alone.
     */
    private final float[] mElements = new float[20];
    private final ColorMatrix mColorMatrix = new ColorMatrix();

    public ColorMatrix getColorMatrix() {
        return mColorMatrix;
    }

    public ColorMatrix evaluateInitialState() {
        // Start and end values are ignored by evaluate.
        return (ColorMatrix) evaluate(0f, 0f, 1f);
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Constants
        final float alphaImageScale = 2;
        final float contrastScale = 2.5f;

        // Alpha reaches 255 at phase 2 (fraction 2/3), and the offset reaches 0 at phase 2.5
        // (fraction about 0.83). At fraction 0.5: phase 1.5, alpha 191, offset -40.
        float phase = fraction * 3;

        // Configure alpha
        float scaledAlphaFraction = Math.min(phase, alphaImageScale) / alphaImageScale;
        mElements[19] = Math.round(0xFF * scaledAlphaFraction);

        // Configure contrast offset
        float contrastBase = Math.round((1 - Math.min(phase, contrastScale) / contrastScale) * 100);
        mElements[4] = mElements[9] = mElements[14] = -contrastBase;

        // Configure saturation
        float maxSat = 0.8f;
        // sat stays at 0.8 up to fraction 0.2, then falls to 0 at fraction 1. At that point the
        // color rows become the identity.
        float sat = 1.0f - Math.max(1.0f - maxSat, fraction);
        float rwgt = 0.213f * sat;
        float gwgt = 0.715f * sat;
        float bwgt = 0.072f * sat;

        mElements[0] = rwgt + fraction;
        mElements[1] = gwgt;
        mElements[2] = bwgt;

        mElements[5] = rwgt;
        mElements[6] = gwgt + fraction;
        mElements[7] = bwgt;

        mElements[10] = rwgt;
        mElements[11] = gwgt;
        mElements[12] = bwgt + fraction;

        mColorMatrix.set(mElements);

        return mColorMatrix;
    }
}
