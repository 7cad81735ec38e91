/*
 * Draws a thin horizontal bar: a full-width background rectangle, plus a foreground span between a
 * left and a right edge given in pixels. setProgress turns a percentage into a pixel position with
 * integer arithmetic. Raising the progress animates the right edge through the single shared
 * animator, whose listener moves that edge and redraws, while lowering it jumps at once. A size
 * change reruns the animation so the edge follows the new width. Subclasses move both edges
 * through the protected setters, and onDraw handles a left edge past the right one by drawing the
 * span wrapped around the view.
 */
package com.drabelor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.drabelor.R;

/**
 * A simple progress bar. It starts off empty and animates towards the set progress.
 *
 * This class is NOT thread-safe.
 */
public class ThinProgressBar extends View {

  private final static int DEFAULT_COLOR_FOREGROUND = 0xff3b8cf2;
  private final static int DEFAULT_COLOR_BACKGROUND = 0xffb0d0ef;

  private final Paint mBackgroundPaint = new Paint();
  private final Paint mForegroundPaint = new Paint();
  /**
   * One animator is reused for every progress change; animateToPosition cancels it before giving
   * it new start and end values.
   */
  private final ValueAnimator mAnimator = new ValueAnimator();

  private int mProgress = 0;
  private float mLeftPosition = 0;
  private float mRightPosition = 0;

  private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener
      = new ValueAnimator.AnimatorUpdateListener() {

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
      // Only the right edge is animated here; the left edge stays wherever setLeftPosition last
      // put it (0 by default).
      mRightPosition = ((Float) animation.getAnimatedValue());
      invalidate();
    }
  };

  public ThinProgressBar(Context context) {
    super(context);
    init(context, null);
  }

  public ThinProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ThinProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    int colorForeground = DEFAULT_COLOR_FOREGROUND;
    int colorBackground = DEFAULT_COLOR_BACKGROUND;
    // attrs is null when the view is built from code, and then the default colors are used.
    if (attrs != null) {
      TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                                                               R.styleable.ThinProgressBar,
                                                               0,
                                                               0);
      try {
        // index 0: foreground color, index 1: background color
        colorForeground = a.getColor(0,
                                     DEFAULT_COLOR_FOREGROUND);
        colorBackground = a.getColor(1,
                                     DEFAULT_COLOR_BACKGROUND);
      } finally {
        a.recycle();
      }
    }

    mForegroundPaint.setColor(colorForeground);
    mBackgroundPaint.setColor(colorBackground);
    // The listener is attached once here because the same animator is restarted for every progress
    // change.
    mAnimator.addUpdateListener(mAnimatorUpdateListener);
    if (isInEditMode()) {
      mRightPosition = getWidth() / 2;
    }
  }

  /**
   * Sets the progress.
   * <p/>
   * A higher value animates from the current position to the new progressPercent; a lower value
   * is applied immediately.
   *
   * @param progressPercent A percentage (between 0 and 100) to set the progress bar to.
   */
  public void setProgress(int progressPercent) {
    // An equal value takes the else branch and still restarts the animator, from the current edge
    // to the same target.
    if (progressPercent < mProgress) {
      mProgress = progressPercent;
      // Integer arithmetic truncates, e.g. 33 percent of a 250 px width gives 8250 / 100 = 82.
      mRightPosition = mProgress * getWidth() / 100;
      invalidate();
    } else {
      mProgress = progressPercent;
      animateToPosition();
    }
  }

  protected void setLeftPosition(float leftPosition) {
    mLeftPosition = leftPosition;
    invalidate();
  }

  protected void setRightPosition(float rightPosition) {
    mRightPosition = rightPosition;
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    animateToPosition();
  }

  private void animateToPosition() {
    // The animation starts from the current right edge, which may be mid-animation, so the bar
    // never jumps back; e.g. edge 60, progress 50, width 300 animate 60 to 150.
    float newPosition = mProgress * getWidth() / 100;
    mAnimator.cancel();
    mAnimator.setFloatValues(mRightPosition, newPosition);
    mAnimator.start();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawRect(0, 0, getWidth(), getHeight(), mBackgroundPaint);
    // For a wrapped span, e.g. left 250, right 50, width 300, two rectangles are drawn: 0 to 50
    // and 250 to 300.
    if (mLeftPosition <= mRightPosition) {
      canvas.drawRect(mLeftPosition, 0, mRightPosition, getHeight(), mForegroundPaint);
    } else {
      canvas.drawRect(0, 0, mRightPosition, getHeight(), mForegroundPaint);
      canvas.drawRect(mLeftPosition, 0, getWidth(), getHeight(), mForegroundPaint);
    }
  }
}
