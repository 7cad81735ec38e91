/*
 * Drives both edges of the inherited bar with two endlessly repeating animators, so a foreground
 * segment sweeps across the view and wraps around. Each animator runs from 0 to twice the width,
 * and its update listener takes that value modulo the width before passing it to setLeftPosition
 * or setRightPosition, so each edge crosses the view twice per two-second cycle. The animation
 * restarts from zero on every layout pass and whenever the view becomes visible again. It is
 * cancelled on detach or when the view is hidden, and startAnimation does nothing unless the view
 * itself is VISIBLE.
 */
package com.drabelor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Indeterminate variant of ThinProgressBar. Both edges of the bar animate from 0 to twice the
 * view's width over 2 seconds, repeating forever, and their positions wrap around the width.
 * The left edge starts 400 ms after the right edge.
 */
public class ThinIndeterminateProgressBar extends ThinProgressBar {

  private static final int DURATION = 2000;
  /**
   * The left edge starts this many milliseconds after the right one, so the right edge leads and
   * the segment between them has a nonzero length.
   */
  private static final int LEFT_POSITION_START_DELAY = 400;

  private ValueAnimator mLeftPositionAnimator;
  private ValueAnimator mRightPositionAnimator;
  private ValueAnimator.AnimatorUpdateListener mLeftPositionAnimatorUpdateListener
      = new ValueAnimator.AnimatorUpdateListener() {

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
      // Wraps the edge back into the view, e.g. width 300 and animated value 450 give 450 % 300 =
      // 150; once the right edge has wrapped below the left edge, the base onDraw paints the
      // segment as two pieces.
      setLeftPosition(((Float)animation.getAnimatedValue()) % getWidth());
    }
  };
  private ValueAnimator.AnimatorUpdateListener mRightPositionAnimatorUpdateListener
      = new ValueAnimator.AnimatorUpdateListener() {

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
      setRightPosition(((Float)animation.getAnimatedValue()) % getWidth());
    }
  };

  public ThinIndeterminateProgressBar(Context context) {
    super(context);
    init();
  }

  public ThinIndeterminateProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ThinIndeterminateProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    mLeftPositionAnimator = new ValueAnimator();
    mLeftPositionAnimator.setDuration(DURATION);
    mLeftPositionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    mLeftPositionAnimator.addUpdateListener(mLeftPositionAnimatorUpdateListener);
    mLeftPositionAnimator.setRepeatCount(ValueAnimator.INFINITE);

    mRightPositionAnimator = new ValueAnimator();
    mRightPositionAnimator.setDuration(DURATION);
    mRightPositionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    mRightPositionAnimator.addUpdateListener(mRightPositionAnimatorUpdateListener);
    mRightPositionAnimator.setRepeatCount(ValueAnimator.INFINITE);

  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // onLayout runs on every layout pass, so both edges are reset to 0 and restarted with the
    // width known at that moment.
    startAnimation();
  }

  @Override
  protected void onDetachedFromWindow() {
    stopAnimation();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // GONE and INVISIBLE stop the animators so they do not keep invalidating a hidden view; any
    // other value restarts them.
    if (visibility == GONE || visibility == INVISIBLE) {
      stopAnimation();
    } else {
      startAnimation();
    }
  }

  private void startAnimation() {

    // Only the view's own visibility is checked here, not that of its parents.
    if (VISIBLE != getVisibility()) {
      return;
    }

    setLeftPosition(0);
    setRightPosition(0);

    // The end value is fixed from the current width, so after a size change the range only follows
    // the new width at the next layout pass.
    mLeftPositionAnimator.setFloatValues(0, getWidth() * 2);
    mLeftPositionAnimator.setStartDelay(LEFT_POSITION_START_DELAY);

    mRightPositionAnimator.setFloatValues(0, getWidth() * 2);

    mLeftPositionAnimator.start();
    mRightPositionAnimator.start();
  }

  private void stopAnimation() {
    // The null checks let this run even if init() has not yet created the animators.
    if (mLeftPositionAnimator != null) {
      mLeftPositionAnimator.cancel();
    }
    if (mRightPositionAnimator != null) {
      mRightPositionAnimator.cancel();
    }
  }
}
