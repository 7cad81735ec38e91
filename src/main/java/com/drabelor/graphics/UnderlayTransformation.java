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
 * A Picasso {@link Transformation} which renders the specified {@link Drawable} behind the image. This may be
 * used to add a shadow or border to the result image.
 */
public class UnderlayTransformation implements Transformation {

    /**
     * Loaded once in the constructor and reused by every transform call; its bounds are reset on
     * each call.
     */
    private Drawable mUnderlay;
    /**
     * Picasso caches results under key(), so any two instances built from the same resource id
     * share cached output.
     */
    private int mResId;

    /**
     * Constructs a Picasso {@code Transformation} which draws a drawable resource beneath the
     * source image.
     * @param context Context that the target image will be rendered within
     * @param underlayRes Resource to use as the underlay
     */
    public UnderlayTransformation(@NonNull Context context, @DrawableRes int underlayRes) {
        mResId = underlayRes;
        mUnderlay = ContextCompat.getDrawable(context, underlayRes);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The result takes the larger size in each dimension. For example, a 100x80 source over a
        // 120x120 underlay gives 120x120. A drawable with no intrinsic size reports -1, so the
        // source size wins.
        int targetWidth = Math.max(source.getWidth(), mUnderlay.getIntrinsicWidth());
        int targetHeight = Math.max(source.getHeight(), mUnderlay.getIntrinsicHeight());

        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        // Integer division happens before the float conversion, so an odd gap rounds down. For
        // example, (121 - 100) / 2 = 10.
        float xPos = Math.max(0, (targetWidth - source.getWidth()) / 2);
        float yPos = Math.max(0, (targetHeight - source.getHeight()) / 2);

        Canvas canvas = new Canvas(result);
        // The underlay is stretched to the whole result so it shows around any source that is
        // smaller.
        mUnderlay.setBounds(0, 0, targetWidth, targetHeight);
        mUnderlay.draw(canvas);
        // The source is drawn after the underlay so it sits on top.
        canvas.drawBitmap(source, xPos, yPos, null);

        // Picasso expects the input to be recycled when a different bitmap is returned, so the
        // source must not be used after this.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "underlay-" + mResId;
    }
}
