/*
 * Draws a row of circular PIN indicators and animates each one as digits are entered or removed. A
 * single position counter records how many indicators are filled; next, prev and reset move it and
 * start or cancel per-indicator grow and shrink animators. Each animator's update listener
 * invalidates the view, and onDraw reads the running animators to size the filled circles.
 * Indicator centres are computed in onSizeChanged, so the view must be laid out before it is
 * drawn.
 */
package com.drabelor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.drabelor.R;
import com.drabelor.util.ThemeUtils;

/**
 * View that displays PIN indicators in various states (i.e. unchecked, checked (showing entry), shown)
 */

public class PinIndicatorView extends View {
    /**
     * Used when the indicatorCount attribute is absent; the animator and location arrays are sized
     * from the resolved count once, in the constructor.
     */
    private static final int DEFAULT_INDICATOR_COUNT = 4;
    /**
     * This is a diameter that is halved into mIndicatorRadius, so the 12dp default gives a 6dp
     * radius.
     */
    private static final int DEFAULT_INDICATOR_SIZE = 12; // in DP
    private static final int DEFAULT_INDICATOR_STROKE_SIZE = 1; // in DP
    /**
     * Milliseconds, shared by the grow and the shrink animation.
     */
    private static final int DEFAULT_ANIM_DURATION = 150;

    private int mIndicatorCount;
    private float mIndicatorRadius;
    private float mIndicatorStrokeWidth;
    private Paint mBorderPaint;
    private Paint mFilledPaint;

    /**
     * Index of the last filled indicator, ranging from -1 (none filled) to mIndicatorCount - 1
     * (all filled).
     */
    private int mCurrentPosition = -1;

    private PointF mIndicatorLocations[];

    private ValueAnimator mOutAnimators[];
    private ValueAnimator mInAnimators[];

    public PinIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PinIndicatorView, 0, 0);

        // The try-finally recycles the TypedArray even if reading an attribute throws.
        try {
            mIndicatorCount = a.getInt(R.styleable.PinIndicatorView_indicatorCount, DEFAULT_INDICATOR_COUNT);
            mIndicatorRadius = a.getDimension(R.styleable.PinIndicatorView_indicatorSize, TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, DEFAULT_INDICATOR_SIZE, dm)) / 2.0f;
            mIndicatorStrokeWidth = a.getDimension(R.styleable.PinIndicatorView_indicatorStrokeSize,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_INDICATOR_STROKE_SIZE, dm));
        } finally {
            a.recycle();
        }

        // Here we use a rich theme attributes so extra handling is needed for edit mode
        final int dotBorderColor, dotFillColor;
        // Fixed preview colours for layout editors, where the theme attributes read through
        // ThemeUtils may not resolve.
        if (isInEditMode()) {
            dotBorderColor = Color.parseColor("#B0BABF");
            dotFillColor = Color.parseColor("#54BFB5");
        } else {
            dotBorderColor = ThemeUtils.getColor(context, R.attr.borderColorProminent);
            dotFillColor = ThemeUtils.getColor(context, R.attr.textColorSelected);
        }

        // Initialize indicator properties
        mInAnimators = new ValueAnimator[mIndicatorCount];
        mOutAnimators = new ValueAnimator[mIndicatorCount];
        mIndicatorLocations = new PointF[mIndicatorCount];

        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mIndicatorStrokeWidth);
        mBorderPaint.setColor(dotBorderColor);

        mFilledPaint = new Paint();
        mFilledPaint.setAntiAlias(true);
        // FILL_AND_STROKE with the same stroke width as the ring makes a full-size filled dot
        // reach exactly the outer edge of an empty ring of the same radius.
        mFilledPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mFilledPaint.setStrokeWidth(mIndicatorStrokeWidth);
        mFilledPaint.setColor(dotFillColor);

        // Initialize animators
        int duration = DEFAULT_ANIM_DURATION;
        for (int i = 0; i < mIndicatorCount; i++) {
            // OvershootInterpolator lets the grow factor pass 1 briefly, so a newly filled dot
            // swells slightly beyond its ring before settling.
            mInAnimators[i] = ValueAnimator.ofFloat(0.0f, 1.0f);
            mInAnimators[i].setInterpolator(new OvershootInterpolator());
            mInAnimators[i].setDuration(duration);
            mInAnimators[i].addUpdateListener(mUpdateListener);

            // The shrink factor runs linearly from 1 down to 0 and is read by onDraw for the slot
            // being cleared.
            mOutAnimators[i] = ValueAnimator.ofFloat(1.0f, 0.0f);
            mOutAnimators[i].setInterpolator(new LinearInterpolator());
            mOutAnimators[i].setDuration(duration);
            mOutAnimators[i].addUpdateListener(mUpdateListener);
        }
    }

    public PinIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * Does nothing once all indicators are filled. The slot's shrink animator is cancelled first
     * so a clear still in progress does not keep drawing over the new fill.
     */
    public synchronized void next() {
        if (mCurrentPosition < mIndicatorCount - 1) {
            mCurrentPosition++;
            mOutAnimators[mCurrentPosition].cancel();
            mInAnimators[mCurrentPosition].start();
        }
    }

    /**
     * The position is decremented after the shrink starts, so onDraw treats that slot as empty and
     * draws the shrinking dot over its ring.
     */
    public synchronized void prev() {
        if (mCurrentPosition > -1) {
            mInAnimators[mCurrentPosition].cancel();
            mOutAnimators[mCurrentPosition].start();
            mCurrentPosition--;
        }
    }

    /**
     * Cancelled animators send no further updates, so invalidate is needed to redraw every
     * indicator as an empty ring at once.
     */
    public synchronized void reset() {
        mCurrentPosition = -1;
        for (int i = 0; i < mIndicatorCount; i++) {
            mInAnimators[i].cancel();
            mOutAnimators[i].cancel();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Calculate the phantom line where dots will be positioned
        float y = h / 2;

        // Calculate locations of the indicators
        for (int i = 0; i < mIndicatorCount; i++) {
            // Integer division splits the width into count + 1 equal gaps; for w = 500 and four
            // indicators, 500 / 5 = 100, giving centres at x = 100, 200, 300 and 400.
            mIndicatorLocations[i] = new PointF(w / (mIndicatorCount + 1) * (i + 1), y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mIndicatorCount; i++) {
            // Filled slots draw at full radius unless their grow animation is running; at an
            // animated value of 0.5 a 6dp radius is drawn as 3dp.
            if (i <= mCurrentPosition) {
                float factor = 1.0f;
                if (mInAnimators[i].isRunning()) {
                    factor = (Float) mInAnimators[i].getAnimatedValue();
                }
                canvas.drawCircle(mIndicatorLocations[i].x, mIndicatorLocations[i].y, mIndicatorRadius * factor, mFilledPaint);
            } else {
                // Empty slots always show the ring, and a shrinking fill is drawn on top only
                // while the out animator runs with a factor above zero.
                canvas.drawCircle(mIndicatorLocations[i].x, mIndicatorLocations[i].y, mIndicatorRadius, mBorderPaint);
                float factor = 0.0f;
                if (mOutAnimators[i].isRunning()) {
                    factor = (Float) mOutAnimators[i].getAnimatedValue();
                }
                if (factor > 0) {
                    canvas.drawCircle(mIndicatorLocations[i].x, mIndicatorLocations[i].y, mIndicatorRadius * factor, mFilledPaint);
                }
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it to every animator; each animation frame triggers a redraw.
     */
    private ValueAnimator.AnimatorUpdateListener mUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidate();
        }
    };
}
