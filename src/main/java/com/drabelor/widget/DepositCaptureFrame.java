/*
 * Dims everything outside a rectangular capture frame, outlines the frame in white, and can play a
 * short white fill that closes from the top and bottom edges toward the middle and opens back out.
 * init sets frame size, stroke and paints from resources and builds the animator; onSizeChanged
 * records the view size; setBoundsFromView moves the frame onto another view's window position;
 * each animator tick invalidates so onDraw repaints.
 */
package com.drabelor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.drabelor.R;

/**
 * Displays a partially transparent view with a specific rectangle that the user must fill up with a check.
 */
public class DepositCaptureFrame extends View 
{
    /**
     * 250 ms per pass; with one reversed repeat the close-and-open runs about 500 ms.
     */
    private static final int ANIM_DURATION = 250;
    private int mWidth;
    private int mHeight;
    private int mFrameLeft;
    /**
     * Not set in init, so it stays 0 until setBoundsFromView places the frame.
     */
    private int mFrameTop;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mStrokeSize;
    private Paint mScrimPaint;
    private Paint mAnimatorPaint;
    private Paint mStrokePaint;
    private ValueAnimator mAnimator;
    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = 
        new ValueAnimator.AnimatorUpdateListener() 
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) 
            {
                invalidate();
            }
        };

    public DepositCaptureFrame(Context context) 
    {
        super(context);
        init(context);
    }

    public DepositCaptureFrame(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init(context);
    }

    public DepositCaptureFrame(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /** {@inheritDoc} */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        // Kept for onDraw, whose scrim rectangles reach the full view size.
        mHeight = h;
    }

    /** {@inheritDoc} */
    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        float offsetTop = mFrameTop;
        float offsetLeft = mFrameLeft;
        float offsetBottom = mFrameTop + mFrameHeight;
        float offsetRight = mFrameLeft + mFrameWidth;

        // Draw scrim around the capture frame.
        canvas.drawRect(0f, 0f, offsetLeft, mHeight, mScrimPaint);
        // Left and right strips span the full height and the top and bottom strips only the
        // frame's width, so the four pieces tile the area around the frame without overlap.
        canvas.drawRect(offsetLeft, 0f, offsetRight, offsetTop, mScrimPaint);
        canvas.drawRect(offsetRight, 0f, mWidth, mHeight, mScrimPaint);
        canvas.drawRect(offsetLeft, offsetBottom, offsetRight, mHeight, mScrimPaint);

        // Draw the stroke using 4 rectangles.
        canvas.drawRect(offsetLeft, offsetTop, offsetLeft + mStrokeSize, offsetBottom, mStrokePaint);
        canvas.drawRect(offsetLeft, offsetTop, offsetRight, offsetTop + mStrokeSize, mStrokePaint);
        // The stroke lies inside the frame bounds, each bar mStrokeSize thick along one edge.
        canvas.drawRect(offsetRight - mStrokeSize, offsetTop, offsetRight, offsetBottom, mStrokePaint);
        canvas.drawRect(offsetLeft, offsetBottom - mStrokeSize, offsetRight, offsetBottom, mStrokePaint);

        // Draw animator, if it's running.
        if (mAnimator.isRunning()) 
        {
            float factor = mAnimator.getAnimatedFraction();

            // Top rectangle.
            float centerY = (offsetBottom - offsetTop) / 2f;
            // centerY is half the frame height, not a coordinate: with top 100 and height 200,
            // centerY is 100, so at fraction 0.5 the top bar reaches 150 and the bottom bar starts
            // at 250, and at 1 they meet at 200.
            float newOffsetBottom = offsetTop + (centerY * factor);
            canvas.drawRect(offsetLeft, offsetTop, offsetRight, newOffsetBottom,
                mAnimatorPaint);

            // Bottom rectangle.
            float newOffsetTop = offsetBottom - (centerY * factor);
            canvas.drawRect(offsetLeft, newOffsetTop, offsetRight, offsetBottom,
                mAnimatorPaint);
        }
    }

    public void setBoundsFromView(View view) 
    {
        int[] coordinates = new int[2];
        // Window coordinates line up with this view's drawing only when this view's origin sits at
        // the window origin.
        view.getLocationInWindow(coordinates);
        mFrameLeft = coordinates[0];
        mFrameTop = coordinates[1];
        mFrameWidth = view.getWidth();
        mFrameHeight = view.getHeight();
        invalidate();
    }

    private void init(Context c) 
    {
        setLayerType(LAYER_TYPE_HARDWARE, null);

        mFrameWidth = c.getResources().getDimensionPixelSize(R.dimen.rdc_capture_frame_width);
        mFrameHeight = c.getResources().getDimensionPixelSize(R.dimen.rdc_capture_frame_height);
        mFrameLeft = c.getResources().getDimensionPixelSize(R.dimen.rdc_capture_frame_offset);
        mStrokeSize = c.getResources().getDimensionPixelSize(R.dimen.rdc_capture_frame_stroke_size);

        mScrimPaint = new Paint();
        mScrimPaint.setAntiAlias(true);
        mScrimPaint.setColor(c.getResources().getColor(R.color.dark_overlay));

        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setColor(Color.WHITE);

        mAnimatorPaint = new Paint();
        mAnimatorPaint.setAntiAlias(true);
        mAnimatorPaint.setColor(Color.WHITE);

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.setInterpolator(new AccelerateInterpolator());
        // One repeat in REVERSE mode plays the fraction 0 to 1 then 1 to 0, so the bars close and
        // then reopen.
        mAnimator.setRepeatCount(1);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.addUpdateListener(mAnimatorUpdateListener);
    }

    public void startAnimation() 
    {
        // Calls while a run is active are ignored instead of restarting the animation.
        if (!mAnimator.isStarted()) 
        {
            mAnimator.start();
        }
    }
}
