/*
 * Picasso transformation, shared as one lazily created instance, that draws a circle whose
 * diameter is the source's shorter side. The circle is filled from the square at the source's
 * top-left corner, because the shader is unshifted and the circle is centered at radius, radius.
 */
package com.drabelor.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso Transformation that crops a bitmap to a circle.
 */
public class CircleCropTransformation implements Transformation {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile CircleCropTransformation sInstance;

    public static CircleCropTransformation getInstance() {
        if (sInstance == null) {
            synchronized (CircleCropTransformation.class) {
                if (sInstance == null) {
                    sInstance = new CircleCropTransformation();
                }
            }
        }
        return sInstance;
    }

    private Paint mPaint;

    private CircleCropTransformation() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    public synchronized Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        Bitmap output = Bitmap.createBitmap(size, size, source.getConfig());
        Canvas canvas = new Canvas(output);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(shader);

        float radius = size / 2.0f;
        canvas.drawCircle(radius, radius, radius, mPaint);

        // Drawing is already finished, and a new bitmap is returned, so the source can be
        // recycled.
        source.recycle();

        return output;
    }

    @Override
    public String key() {
        // The key is constant because every call crops the same way.
        return "circleCrop";
    }
}
