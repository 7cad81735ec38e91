/*
 * Drawable that paints a bitmap as a filled circle surrounded by a ring, both using the same
 * bitmap-shaded paint, so the ring shows bitmap pixels rather than a solid color. onBoundsChange
 * computes the center, radii and shader scaling, so setBounds must run before draw. Until then the
 * center and radii are zero. Alpha and color filter apply to both the circle and the ring.
 */
package com.drabelor.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws a bitmap cropped to a circle with an outlined stroke
 */
public class FaceDrawable extends Drawable {

    private final BitmapShader mBitmapShader;
    private final Matrix mLocalMatrix;
    private final Paint mPaint;
    private final RectF mRect;
    private final int mBitmapHeight;
    private final int mBitmapWidth;
    private final float mInnerStroke;
    private final float mOuterStroke;
    private float mCenterX;
    private float mCenterY;
    private float mInnerRadius;
    private float mOuterRadius;

    public FaceDrawable(Bitmap bitmap, float innerStroke, float outerStroke) {
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mLocalMatrix = new Matrix();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(mBitmapShader);
        mRect = new RectF();

        mBitmapHeight = bitmap.getHeight();
        mBitmapWidth = bitmap.getWidth();

        mInnerStroke = innerStroke;
        mOuterStroke = outerStroke;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(0, 0, bounds.width(), bounds.height());

        mCenterX = bounds.exactCenterX();
        mCenterY = bounds.exactCenterY();

        // The outer stroke is centered on mOuterRadius, so subtracting half its width keeps the
        // ring inside the bounds. For example, with bounds 100x80, outerStroke 4 and innerStroke
        // 2, the outer radius is 38 and the ring spans 36 to 40. The inner radius is 34, which
        // leaves a transparent gap innerStroke wide.
        mOuterRadius = Math.min(bounds.width(), bounds.height()) / 2f - mOuterStroke / 2;
        mInnerRadius = mOuterRadius - mInnerStroke - mOuterStroke / 2;

        // Shift the offset of the shader
        mLocalMatrix.setTranslate(bounds.left, bounds.top);

        // Resize the shader to fit these bounds
        mLocalMatrix.preScale((float) bounds.width() / (float) mBitmapWidth,
                (float) bounds.height() / (float) mBitmapHeight);

        // The bitmap is scaled separately in each axis to fill the bounds, so a bitmap with
        // another aspect ratio is stretched. It is then shifted to the bounds' top-left corner.
        mBitmapShader.setLocalMatrix(mLocalMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(mCenterX, mCenterY, mInnerRadius, mPaint);

        // Draw stroke
        mPaint.setStyle(Paint.Style.STROKE);
        // Style and width are set on every draw because one paint serves both the fill and the
        // stroke.
        mPaint.setStrokeWidth(mOuterStroke);
        canvas.drawCircle(mCenterX, mCenterY, mOuterRadius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the ring stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
