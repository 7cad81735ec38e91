/*
 * BitmapDrawable that always reports an intrinsic size of 1x1, whatever its bitmap's size. Layout
 * that measures around intrinsic dimensions therefore leaves almost no room for it, while the
 * bitmap still draws scaled to whatever bounds it is given. Every constructor only forwards its
 * arguments to the matching BitmapDrawable constructor.
 */
package com.drabelor.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

/**
 * {@link BitmapDrawable} whose intrinsic size is always 1x1.
 * Intended for use shrinking the content of, say, a TextView around its drawable.
 */
public class ShrinkingBitmapDrawable extends BitmapDrawable {
    @SuppressWarnings("deprecation")
    public ShrinkingBitmapDrawable(Resources res, int resId) {
        super(res, BitmapFactory.decodeResource(res, resId));
    }

    public ShrinkingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public ShrinkingBitmapDrawable(Resources res, InputStream is) {
        super(res, is);
    }

    public ShrinkingBitmapDrawable(Resources res, String filepath) {
        super(res, filepath);
    }

    @SuppressWarnings("deprecation")
    public ShrinkingBitmapDrawable(Resources res) {
        super(res);
    }

    /**
     * Returns a fixed 1 instead of the bitmap height, so callers sizing from intrinsic dimensions
     * must set bounds themselves.
     */
    @Override
    public int getIntrinsicHeight() {
        return 1;
    }

    /**
     * Returns a fixed 1 to match the height, keeping the reported intrinsic size square.
     */
    @Override
    public int getIntrinsicWidth() {
        return 1;
    }

}
