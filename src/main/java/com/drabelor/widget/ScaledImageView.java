/*
 * Displays its drawable through an image matrix. The matrix first scales the image to cover the
 * whole view, like a centre crop anchored at the top-left corner, then multiplies by a
 * configurable imageScale factor. Each way of setting an image records the drawable's intrinsic
 * size, setFrame records the view size, and both then call rescale to rebuild the matrix.
 */
package com.drabelor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drabelor.R;

/**
 * An ImageView that scales the underlying image drawn using a relative scale
 */

public class ScaledImageView extends ImageView {
    private int mDrawableWidth;
    private int mDrawableHeight;
    private int mWidth;
    private int mHeight;
    private Matrix mScaleMatrix;
    /**
     * Until setFrame has run, rescale does nothing, so sizes recorded before the first layout take
     * effect when the frame arrives.
     */
    private boolean mHaveFrame = false;
    private float mImageScale;

    public ScaledImageView(Context context) {
        super(context);
        initScaledImageView(context, null);
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaledImageView(context, attrs);
    }

    public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaledImageView(context, attrs);
    }

    private void initScaledImageView(Context context, AttributeSet attrs) {
        mScaleMatrix = new Matrix();
        // The MATRIX scale type makes ImageView draw with the matrix that rescale builds.
        setScaleType(ScaleType.MATRIX);
        if (attrs != null) {
            // Load attributes
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ScaledImageView, 0, 0);
            try {
                setImageScale(a.getFloat(R.styleable.ScaledImageView_imageScale, 1.0f));
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Only stores the factor and invalidates; the matrix picks it up at the next rescale, from
     * setFrame or an image change.
     */
    public void setImageScale(float scale) {
        mImageScale = scale;
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        updateDrawableSize(drawable);
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // The resource and URI variants read the drawable back after the superclass has loaded it.
        super.setImageResource(resId);
        updateDrawableSize(getDrawable());
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateDrawableSize(getDrawable());
    }

    private void updateDrawableSize(Drawable drawable) {
        if (drawable != null) {
            mDrawableHeight = drawable.getIntrinsicHeight();
            mDrawableWidth = drawable.getIntrinsicWidth();
            rescale();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean ret = super.setFrame(l, t, r, b);
        mWidth = r - l;
        mHeight = b - t;
        mHaveFrame = true;
        rescale();
        return ret;
    }

    private void rescale() {
        Drawable drawable = getDrawable();

        if ((drawable != null) && mHaveFrame) {
            float cropScale = computeDrawableCropScale();
            float finalScale = cropScale * mImageScale;

            mScaleMatrix.reset();
            mScaleMatrix.postScale(finalScale, finalScale);
            setImageMatrix(mScaleMatrix);
        }
    }

    private float computeDrawableCropScale() {
        final int dwidth = mDrawableWidth;
        final int dheight = mDrawableHeight;
        final int vwidth = mWidth;
        final int vheight = mHeight;
        float scale = 1.0f;

        // If any dimension is zero, the scale stays 1.
        if (dwidth != 0 && dheight != 0 && vwidth != 0 && vheight != 0) {
            // Comparing cross products compares aspect ratios without dividing, and the larger
            // scale is chosen so the image covers the view. A 200x100 drawable in a 300x300 view
            // gives 60000 > 30000, so the scale is 300 / 100 = 3 and the image becomes 600x300.
            if (dwidth * vheight > vwidth * dheight) {
                scale = (float) vheight / (float) dheight;
            } else {
                scale = (float) vwidth / (float) dwidth;
            }
        }
        return scale;
    }
}
