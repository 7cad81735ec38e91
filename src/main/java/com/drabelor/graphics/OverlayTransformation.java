package com.drabelor.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Transformation;

/**
 * A Picasso Transformation that draws an overlay
 */
public class OverlayTransformation implements Transformation {
    private int mResId;
    private Drawable mOverlay;

    public OverlayTransformation(@NonNull Context context, @DrawableRes int resourceId) {
        mResId = resourceId;
        mOverlay = ContextCompat.getDrawable(context, resourceId);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Draws onto the source itself when it is mutable; otherwise draws onto a mutable copy
        // and recycles the source.
        Bitmap result = source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        if (result != source) {
            source.recycle();
        }
        Canvas canvas = new Canvas(result);
        mOverlay.setBounds(0, 0, result.getWidth(), result.getHeight());
        mOverlay.draw(canvas);
        return result;
    }

    @Override
    public String key() {
        // The resource id is part of the key so each overlay is cached apart.
        return "overlay-" + mResId;
    }
}
