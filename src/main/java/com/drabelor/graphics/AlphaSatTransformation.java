/*
 * Picasso transformation that redraws a bitmap through a color matrix from
 * AlphaSatColorMatrixEvaluator, computed for one fixed fraction. The result is a faded,
 * desaturated copy. The fraction defaults to 0.5 and also forms the cache key.
 */
package com.drabelor.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.squareup.picasso.Transformation;

/**
 * Transformation to apply an alpha and desaturate to an image
 */
public class AlphaSatTransformation implements Transformation {
    private final Context mContext;
    private float mFraction;

    public AlphaSatTransformation(Context context) {
        this(context, 0.5f);
    }

    public AlphaSatTransformation(Context context, float fraction) {
        mContext = context;
        mFraction = fraction;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // Drawing into a new transparent ARGB_8888 bitmap keeps the alpha the filter produces. The
        // input is recycled afterwards because a different bitmap is returned.
        final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(0x00000000);
        BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
        AlphaSatColorMatrixEvaluator evaluator = new AlphaSatColorMatrixEvaluator();
        // The evaluator ignores its start and end arguments, so only mFraction shapes the matrix.
        ColorMatrix colorMatrix = (ColorMatrix) evaluator.evaluate(mFraction, 0.0f, 1.0f);
        drawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        bitmap.recycle();

        return result;
    }

    @Override
    public String key() {
        // Equal fractions give equal keys, which lets Picasso reuse cached results across
        // instances.
        return "alphasat" + String.valueOf(mFraction);
    }
}
