/*
 * Paints a layered background: a solid colour, then a repeating bitmap pattern drawn faintly over
 * it, then a vertical gradient of the same colour. The gradient is solid near the top and fades to
 * transparent at the bottom. The pattern and gradient live as shaders on two Paints. They are
 * rebuilt whenever the colour, the pattern or the view's height changes, because the gradient
 * depends on both colour and height. Colour, pattern alpha and pattern bitmap are written out and
 * read back through a nested SavedState so they survive view state restoration.
 */
package com.drabelor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.drabelor.R;

/**
 * Draws a solid colour, a tiled pattern on top of it and a gradient of the
 * colour that fades out towards the bottom.
 */
public class MarketingTourWallpaperView extends View {

    /**
     * Alpha on the 0–255 scale, so 38 draws the pattern at about 15% opacity (38 / 255 ≈ 0.149).
     */
    public static final int DEFAULT_BITMAP_ALPHA = 38;

    private int mWallpaperColor;
    private Paint mWallpaperPatternPaint;
    private Bitmap mWallpaperPattern;
    private Paint mWallpaperGradientPaint;
    /**
     * Reused by every onDraw so that drawing allocates no new Rect.
     */
    private Rect mClipBounds;

    public MarketingTourWallpaperView(Context context) {
        super(context);
        init();
    }

    public MarketingTourWallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarketingTourWallpaperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Rebuilds the gradient shader because the colour is built into its stops. No redraw is
     * requested here, so the new colour shows on the next draw.
     */
    public void setWallpaperColor(int color) {
        if (color != mWallpaperColor) {
            mWallpaperColor = color;
            invalidateWallpaperGradientShader();
        }
    }

    public int getWallpaperColor() {
        return mWallpaperColor;
    }

    public void setWallpaperPatternAlpha(int alpha) {
        if (alpha != mWallpaperPatternPaint.getAlpha()) {
            mWallpaperPatternPaint.setAlpha(alpha);
        }
    }

    public int getWallpaperPatternAlpha() {
        return mWallpaperPatternPaint.getAlpha();
    }

    /**
     * Compares by reference. Setting null leaves the old shader on the paint, but onDraw then
     * skips the pattern layer entirely.
     */
    public void setWallpaperPattern(@Nullable Bitmap bm) {
        if (bm != mWallpaperPattern) {
            mWallpaperPattern = bm;
            invalidateWallpaperBitmapShader();
        }
    }

    public Bitmap getWallpaperPattern() {
        return mWallpaperPattern;
    }

    /**
     * Loads the default colour and pattern from resources and sets up both paints without shaders.
     * The shaders are first built in onSizeChanged, once the view has a height for the gradient.
     */
    private void init() {
        mWallpaperColor = getResources().getColor(R.color.goals_blue);
        mWallpaperPattern = BitmapFactory.decodeResource(getResources(),
                R.drawable.marketing_tour_intro_pattern);

        final Paint bitmapPaint = new Paint();
        bitmapPaint.setAlpha(DEFAULT_BITMAP_ALPHA);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        mWallpaperPatternPaint = bitmapPaint;

        mWallpaperGradientPaint = new Paint();
        mWallpaperGradientPaint.setAntiAlias(true);
        mWallpaperGradientPaint.setDither(true);

        mClipBounds = new Rect();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.setWallpaperColor(mWallpaperColor);
        ss.setWallpaperPatternAlpha(mWallpaperPatternPaint.getAlpha());
        ss.setWallpaperPattern(mWallpaperPattern);
        return ss;
    }

    /**
     * Restored values go straight into the fields rather than through the setters. The shaders
     * therefore pick them up only the next time they are rebuilt, for example in onSizeChanged.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mWallpaperColor = ss.getWallpaperColor();
        mWallpaperPatternPaint.setAlpha(ss.getWallpaperPatternAlpha());
        mWallpaperPattern = ss.getWallpaperPattern();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a height change matters, because the gradient runs from y = 0 to y = height and
        // width plays no part in either shader.
        if (h != oldh) {
            invalidateWallpaperBitmapShader();
            invalidateWallpaperGradientShader();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getClipBounds returns false when the clip is empty, and then nothing is drawn.
        if (canvas.getClipBounds(mClipBounds)) {
            // The order sets the layering: colour at the bottom, pattern over it, and the fading
            // colour gradient on top.
            canvas.drawColor(mWallpaperColor);
            if (mWallpaperPattern != null) {
                canvas.drawRect(mClipBounds, mWallpaperPatternPaint);
            }
            canvas.drawRect(mClipBounds, mWallpaperGradientPaint);
        }
    }

    private void invalidateWallpaperBitmapShader() {
        if (mWallpaperPattern != null) {
            Shader shader = new BitmapShader(mWallpaperPattern, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            mWallpaperPatternPaint.setShader(shader);
        }
    }

    private void invalidateWallpaperGradientShader() {
        // Stops at 0 and 0.1 keep the top tenth in full colour, and the gradient then fades
        // linearly to transparent at the bottom. For example, at height 1000 rows 0–100 are solid
        // and row 550 is about half opacity. CLAMP keeps the end colours beyond that range.
        mWallpaperGradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                new int[] {mWallpaperColor, mWallpaperColor, 0}, new float[] {0, 0.1f, 1},
                Shader.TileMode.CLAMP));
    }

    /**
     * Holds the three restorable values alongside the superclass state. The Parcel constructor
     * must read them in the same order writeToParcel writes them: colour, alpha, then bitmap.
     */
    private static class SavedState extends BaseSavedState {

        private int mWallpaperColor;
        private int mWallpaperPatternAlpha;
        private Bitmap mWallpaperPattern;

        public SavedState(Parcel source) {
            super(source);
            mWallpaperColor = source.readInt();
            mWallpaperPatternAlpha = source.readInt();
            // The bitmap is written as a Parcelable, so it is read back with Bitmap's class
            // loader. It may be null when no pattern was set.
            mWallpaperPattern = source.readParcelable(Bitmap.class.getClassLoader());
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Each setter returns this so calls can be chained.
         */
        public SavedState setWallpaperColor(int color) {
            mWallpaperColor = color;
            return this;
        }

        public SavedState setWallpaperPatternAlpha(int alpha) {
            mWallpaperPatternAlpha = alpha;
            return this;
        }

        public SavedState setWallpaperPattern(Bitmap bitmap) {
            mWallpaperPattern = bitmap;
            return this;
        }

        public int getWallpaperColor() {
            return mWallpaperColor;
        }

        public int getWallpaperPatternAlpha() {
            return mWallpaperPatternAlpha;
        }

        public Bitmap getWallpaperPattern() {
            return mWallpaperPattern;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mWallpaperColor);
            out.writeInt(mWallpaperPatternAlpha);
            out.writeParcelable(mWallpaperPattern, 0);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
