/*
 * A progress bar for a paged wizard. It draws a filled rectangle of fixed height whose width is
 * the share of pages reached, and animates that width when the page changes. setCurrentPage stores
 * the new page and direction and starts a 0-to-1 animator whose updates invalidate the view.
 * onDraw computes the bar width from the page, the page count and the animated fraction.
 */
package com.drabelor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.drabelor.R;

public class WizardPagerStrip extends View {

    private static final int DIRECTION_FORWARD = 0;
    private static final int DIRECTION_REVERSE = 1;

    /**
     * -1 means no page has been set, so a first setCurrentPage of 0 or more animates forward.
     */
    private int mCurrentPage = -1;
    private int mPageCount;
    private int mAnimationDirection = DIRECTION_FORWARD;

    private float mHeight;

    private Paint mPaint;
    private RectF mTempRectF = new RectF();

    private ValueAnimator mAnimator;

    public WizardPagerStrip(Context context) {
        this(context, null);
    }

    public WizardPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WizardPagerStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Bar height in pixels from a dimension resource; onMeasure also uses it for the view
        // height.
        mHeight = getResources().getDimensionPixelSize(R.dimen.wizard_pager_height);

        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.goals_teal));

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        mAnimator.addUpdateListener(mAnimatorUpdateListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no pages nothing is drawn, which also avoids dividing by zero below.
        if (mPageCount == 0)
            return;

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Width of one page's segment; for example, 300px across 3 pages gives 100px each.
        float width = availableWidth / mPageCount;

        if (mAnimator.isRunning()) {
            switch (mAnimationDirection) {
                // Forward motion grows the bar from the previous page's end. For a one-page step
                // to page 2 with 100px segments, the width runs from 200 to 300 as the fraction
                // goes from 0 to 1.
                case DIRECTION_FORWARD:
                    width = (width * (mCurrentPage))
                            + (width * ((Float) mAnimator.getAnimatedValue()));
                    break;
                // Reverse motion shrinks the bar from one page further. For a one-page step back
                // to page 1, the width runs from 300 to 200.
                case DIRECTION_REVERSE:
                    width = (width * (mCurrentPage + 2))
                            - (width * ((Float) mAnimator.getAnimatedValue()));
                    break;
            }
        } else {
            // At rest, pages up to and including the current one are filled; page 0 of 3 at 100px
            // each fills 100px.
            width = width * (mCurrentPage + 1);
        }

        mTempRectF.top = getPaddingTop();
        mTempRectF.bottom = mTempRectF.top + mHeight;
        mTempRectF.left = getPaddingLeft();
        mTempRectF.right = mTempRectF.left + width;
        canvas.drawRect(mTempRectF, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height asks for the bar height plus vertical padding, limited by the parent's spec
        // through resolveSize.
        setMeasuredDimension(widthMeasureSpec, resolveSize((int) mHeight + getPaddingTop()
                + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * An unchanged page does nothing. Otherwise the direction comes from comparing with the old
     * page, and the animator starts again from 0.
     */
    public void setCurrentPage(int currentPage) {
        if (currentPage != mCurrentPage) {
            int oldPage = mCurrentPage;
            mCurrentPage = currentPage;

            if (currentPage < oldPage) {
                mAnimationDirection = DIRECTION_REVERSE;
            } else {
                mAnimationDirection = DIRECTION_FORWARD;
            }

            mAnimator.start();
        }
    }

    /**
     * Redraws at once, without animation.
     */
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        invalidate();
    }

    private final ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidate();
        }
    };
}
