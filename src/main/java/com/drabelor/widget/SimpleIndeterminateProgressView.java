/*
 * Draws the ImageView's own content, then erases part of it with a mask bitmap that is rotated
 * about the view's center. The mask's strength follows mMaskAlpha, so at 0 the image shows whole.
 * startAnimation runs the endless rotation, with a fade-in or at full strength. stopAnimation
 * fades the mask out and, after FADE_DURATION, posts mEndRunnable to cancel everything. The mask
 * bitmap is rebuilt from the styled drawable whenever the view gets a new non-zero size.
 */
package com.drabelor.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.drabelor.R;

/**
 * A simple indeterminate progress indicator view that applies a mask drawable to an underlying
 * texture source (e.g., an existing ImageView's drawable) with an optional rotating fade-in and
 * fade-out animations.
 */
public class SimpleIndeterminateProgressView extends ImageView {
    /**
     * Sets the length of both fades and also the delay before mEndRunnable, so the end runs just
     * as the fade-out completes.
     */
    private static final int FADE_DURATION = 300;
    public static final int ROTATE_DURATION = 1500;

    private Drawable mMaskDrawable;
    private final Paint mPaint = new Paint();
    private ObjectAnimator mFadeInAnimator;
    private ObjectAnimator mFadeOutAnimator;
    private ObjectAnimator mRotateAnimator;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AnimatorSet mStartSet;
    private Bitmap mMask;
    /**
     * mIsAnimating stays true from start until mEndRunnable or clearAnimation runs. mIsStopping is
     * true only during the fade-out window. Together they make repeated start or stop calls
     * no-ops.
     */
    private boolean mIsAnimating = false;
    private boolean mIsStopping = false;
    private int mMaskAlpha = 0;
    private float mMaskRotation = 0f;

    /**
     * Posted by stopAnimation. It ends the infinite rotation and the start set, leaving mMaskAlpha
     * where the fade-out left it.
     */
    private Runnable mEndRunnable = new Runnable() {
        @Override
        public void run() {
            mIsAnimating = false;
            mIsStopping = false;
            mStartSet.cancel();
            mRotateAnimator.cancel();
        }
    };

    public SimpleIndeterminateProgressView(Context context,
                                           AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SimpleIndeterminateProgressView);
        // Index 0 is the first attribute of the styleable. If none is given, mMaskDrawable stays
        // null and createMask returns a blank bitmap, which erases nothing.
        Drawable maskDrawable = styledAttributes.getDrawable(0);
        if(maskDrawable != null) {
            mMaskDrawable = maskDrawable;
        }
        styledAttributes.recycle();

        // Create fade in/out animations
        mFadeInAnimator = ObjectAnimator.ofInt(this, "maskAlpha", new int[] {0, 255});
        mFadeInAnimator.setDuration(FADE_DURATION);
        mFadeInAnimator.setInterpolator(new LinearInterpolator());

        mFadeOutAnimator = ObjectAnimator.ofInt(this, "maskAlpha", new int[] {255, 0});
        mFadeOutAnimator.setDuration(FADE_DURATION);
        mFadeOutAnimator.setInterpolator(new LinearInterpolator());

        mRotateAnimator = ObjectAnimator.ofFloat(this, "maskRotation", new float[] {0f, 360f});
        mRotateAnimator.setDuration(ROTATE_DURATION);
        mRotateAnimator.setInterpolator(new LinearInterpolator());
        // Repeats forever, so the rotation only ends through cancel in mEndRunnable or
        // clearAnimation.
        mRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        mStartSet = new AnimatorSet();
        // Fade-in and rotation start together, and cancelling the set cancels both.
        mStartSet.playTogether(mFadeInAnimator, mRotateAnimator);

        // Create alpha mask paint
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending end so it cannot run after detach, then resets all animation state.
        mHandler.removeCallbacks(mEndRunnable);
        clearAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero sizes are skipped because Bitmap.createBitmap rejects a zero width or height.
        if(w != 0 && h != 0) {
            // We need to regenerate the alpha mask for this new bound
            if(w != oldw || h != oldh) {
                generateAlphaMask(w, h);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The offscreen layer confines the DST_OUT erase to this view's own pixels. Without it,
        // the erase would also clear whatever was drawn behind the view.
        canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // The canvas is rotated after super.onDraw, so only the mask turns and the image stays
        // still.
        canvas.rotate(getMaskRotation(), getWidth() / 2f, getHeight() / 2f);
        // The paint alpha scales the erase. At 255 the pixels under opaque mask areas vanish, and
        // at 128 they are roughly halved.
        mPaint.setAlpha(mMaskAlpha);
        // A view never laid out at a size has no mask (see onSizeChanged), such as one inside a
        // hidden fragment that still fades out.
        if (mMask != null) {
            canvas.drawBitmap(mMask, 0f, 0f, mPaint);
        }
        canvas.restore();
    }

    @Keep
    public void setMaskAlpha(int alpha) {
        mMaskAlpha = alpha;
        invalidate();
    }

    @Keep
    public int getMaskAlpha() {
        return mMaskAlpha;
    }

    @Keep
    public void setMaskRotation(float rotation) {
        mMaskRotation = rotation;
        invalidate();
    }

    @Keep
    public float getMaskRotation() {
        return mMaskRotation;
    }

    @Override
    public void clearAnimation() {
        // Unlike stopAnimation, this resets at once with no fade: the mask is hidden (alpha 0) and
        // unrotated.
        mHandler.removeCallbacks(mEndRunnable);
        mStartSet.cancel();
        mRotateAnimator.cancel();
        mFadeOutAnimator.cancel();
        mIsAnimating = false;
        mIsStopping = false;
        mMaskAlpha = 0;
        mMaskRotation = 0f;
        invalidate();
    }

    public void startAnimation(final boolean fadeInOut) {
        if(!mIsAnimating) {
            mIsAnimating = true;
            if (fadeInOut) {
                // Start animation
                mStartSet.start();
            } else {
                // Without the fade, the mask appears at full strength at once and only the
                // rotation runs.
                setMaskAlpha(255);
                mRotateAnimator.start();
            }
        }
    }

    public void stopAnimation() {
        if(mIsAnimating && !mIsStopping) {
            // Fade out the mask, then end the animation
            mIsStopping = true;
            // Starts the fade-out from the current alpha, e.g. 128 when stopped midway through the
            // fade-in, rather than jumping to 255. The fade still lasts FADE_DURATION.
            mFadeOutAnimator.setIntValues(mMaskAlpha, 0);
            mFadeOutAnimator.start();
            mHandler.postDelayed(mEndRunnable, FADE_DURATION);
        }
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    public boolean isStopping() {
        return mIsStopping;
    }

    private void generateAlphaMask(int width, int height) {
        // Recycle the old mask
        if (mMask != null) {
            // The old bitmap's pixel memory is freed before a bitmap of the new size replaces it.
            mMask.recycle();
            mMask = null;
        }

        // Recreate the mask
        mMask = createMask(mMaskDrawable, width, height);
    }

    private static Bitmap createMask(Drawable maskDrawable, int width, int height) {
        // ALPHA_8 keeps only alpha, which is all DST_OUT reads from the source. The new bitmap
        // starts fully transparent.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        final Canvas canvas = new Canvas(bitmap);
        if (maskDrawable != null) {
            maskDrawable.setBounds(0, 0, width, height);
            maskDrawable.draw(canvas);
        }
        return bitmap;
    }
}
