package com.drabelor.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import com.drabelor.R;

/**
 * Shows one child at a time. When we call {@link #show(int)} with a view ID, the view that is
 * currently displayed (if a visible view exists) will be hidden and the requested view will be
 * shown in its place. The child's own in/out animators, or the default ones, are applied to the
 * transition.
 * <p/>
 * Example usage:
 *
 * <com.drabelor.widget.SwapLayout
 * android:id="@+id/swapLayout"
 * android:layout_width="wrap_content"
 * android:layout_height="wrap_content"
 * app:inAnimator="@animator/..."
 * app:outAnimator="@animator/...">
 *
 * <...R.id.child1 .../>
 *
 * <...R.id.child2 .../>
 *
 * </com.drabelor.widget.SwapLayout>
 */
public class SwapLayout extends FrameLayout {

  /**
   * Per-child params keyed by child ID. Only children added with SwapLayout.LayoutParams get an
   * entry, so lookups for other children return null.
   */
  private SparseArray<LayoutParams> mChildLayoutParams;
  private Animator mInAnimator;
  private Animator mOutAnimator;

  /**
   * Time the displayed child became visible, or the attach time. Its minShowTime is measured from
   * here.
   */
  private long mLastTransitionTime; // for minShowTime
  private int mDisplayedChildId = -1;
  private Runnable mNextTransition;
  /**
   * The first transition skips all animators, so the first swap is instant.
   */
  private boolean mFirstTime = true;

  public SwapLayout(Context context) {
    super(context);
    mChildLayoutParams = new SparseArray<>();
    init(context, null);
  }

  public SwapLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    mChildLayoutParams = new SparseArray<>();
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwapLayout);

    // index 0: in animator
    if (typedArray.hasValue(0)) {
      mInAnimator = AnimatorInflater.loadAnimator(context,
        typedArray.getResourceId(0, 0));
    }

    // index 1: out animator
    if (typedArray.hasValue(1)) {
      mOutAnimator = AnimatorInflater.loadAnimator(context,
        typedArray.getResourceId(1, 0));
    }

    typedArray.recycle();
  }

  /**
   * Swap in the view identified by id
   * <p/>
   * When calling show(int) with a view ID, the view that is currently displayed (if a visible
   * view exists) will be hidden and the requested view will be shown in its place. If the current
   * child has a minimum show time that has not yet elapsed, the transition is deferred.
   *
   * @param viewId the ID of the view to be swapped in
   */
  public void show(@IdRes int viewId) {

    View nextChild = getChildForId(viewId);

    if (nextChild == null) {
      String resourceName;
      try {
        resourceName = getResources().getResourceEntryName(viewId);
      } catch (Resources.NotFoundException e) {
        resourceName = String.valueOf(viewId);
      }
      throw new IllegalArgumentException("No child found for ID " +  resourceName);
    }

    boolean deferrerTransition = false; // used for minShowTime

    // With mDisplayedChildId still -1, nothing is displayed; get() returns null and no deferral
    // applies.
    LayoutParams prevChildParams = mChildLayoutParams.get(mDisplayedChildId);
    if (prevChildParams != null && prevChildParams.minShowTime > 0) {
      long now = System.currentTimeMillis();
      long minEndTime = mLastTransitionTime + prevChildParams.minShowTime;
      if (now < minEndTime) {
        deferrerTransition = true;
        // Example: minShowTime 500 and shown at t=1000; show() at t=1200 defers the swap by 300
        // ms. A later show() replaces the pending swap, so only the latest request runs.
        deferTransition(nextChild, minEndTime);
      }
    }

    if (!deferrerTransition) {
      // Drop any pending deferred swap so it cannot override this immediate one later.
      removeCallbacks(mNextTransition);
      transition(getCurrentView(), nextChild);
    }
  }

  /**
   * Get the displayed child's id.
   *
   * @return current's child's id or -1 if no child is displayed
   */
  public int getDisplayedChildId() {
    return mDisplayedChildId;
  }

  /**
   * Get a child for the specified ID
   *
   * @param viewId child view id
   * @return the child view matching the id, {@code null} if no child matches
   */
  public View getChildForId(int viewId) {
    // The first child with a matching ID wins. A later child with a duplicate ID can never be
    // shown.
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i).getId() == viewId)
        return getChildAt(i);
    }
    return null;
  }

  /**
   * Get the current view
   *
   * @return the current view
   */
  public View getCurrentView() {
    return getChildForId(mDisplayedChildId);
  }

  /**
   * Set the default animation to be used when a child transitions in
   *
   * @param in the in animation
   */
  public void setInAnimator(Animator in) {
    mInAnimator = in;
  }

  /**
   * Set the default animation to be used when a child transitions out
   *
   * @param out the out animation
   */
  public void setOutAnimator(Animator out) {
    mOutAnimator = out;
  }

  /**
   * Set the animation to be used when a child is transitions in
   *
   * @param childId child view id
   * @param in      the in animation
   */
  public void setChildInAnimator(@IdRes int childId, Animator in) {
    LayoutParams params = mChildLayoutParams.get(childId);
    if (params != null) {
      params.inAnimator = in;
    }
  }

  /**
   * Set the animation to be used when a child is transitions out
   *
   * @param childId child view id
   * @param out     the out animation
   */
  public void setChildOutAnimator(@IdRes int childId, Animator out) {
    LayoutParams params = mChildLayoutParams.get(childId);
    if (params != null) {
      params.outAnimator = out;
    }
  }

  /**
   * minShowTime is in milliseconds, since it is compared with System.currentTimeMillis(). Zero
   * means no minimum. Children without SwapLayout.LayoutParams ignore the call.
   */
  public void setChildMinShowTime(@IdRes int childId, int minShowTime) {
    if (minShowTime < 0) {
      throw new IllegalArgumentException("minShowTime must be positive");
    }
    LayoutParams params = mChildLayoutParams.get(childId);
    if (params != null) {
      params.minShowTime = minShowTime;
    }
  }

  private void deferTransition(final View next, long minEndTime) {
    removeCallbacks(mNextTransition);
    mNextTransition = new Runnable() {

      @Override
      public void run() {
        // The current view is read when the swap runs, not when it was deferred.
        transition(getCurrentView(), next);
      }
    };
    // Waits only for the remaining time, on the next animation frame after the delay.
    postOnAnimationDelayed(mNextTransition, minEndTime - System.currentTimeMillis());
  }

  private void transition(@Nullable View current, @NonNull View next) {

    // Showing the displayed child again does nothing and does not restart its minShowTime clock.
    if (next.equals(current)) {
      return;
    }

    if (current != null) {
      if (!mFirstTime) {
        // Each displayed child must have a params entry, because outLp and inLp are dereferenced
        // without a null check.
        LayoutParams outLp = mChildLayoutParams.get(current.getId());
        Animator out = outLp.outAnimator != null ? outLp.outAnimator : mOutAnimator;
        if (out != null) {
          if (out.isStarted()) {
            out.end();
          }
          out.setTarget(current);
          // Default animators are shared across transitions. Clearing the listeners stops an
          // earlier child's listener from hiding a view when this animation ends.
          out.removeAllListeners();
          out.addListener(new OutAnimatorListener(current));
          out.start();
        } else {
          current.setVisibility(GONE);
        }
      } else {
        current.setVisibility(GONE);
      }
    }

    // The next view is made visible before its in-animator starts, so the animation can be seen.
    next.setVisibility(VISIBLE);

    if (!mFirstTime) {
      LayoutParams inLp = mChildLayoutParams.get(next.getId());
      Animator in = inLp.inAnimator != null ? inLp.inAnimator : mInAnimator;
      if (in != null) {
        in.setTarget(next);
        in.start();
      }
    }

    mFirstTime = false;

    // Restarts the minShowTime clock for the newly displayed child.
    mLastTransitionTime = System.currentTimeMillis();
    mDisplayedChildId = next.getId();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The first child's minShowTime counts from attach, not from construction.
    mLastTransitionTime = System.currentTimeMillis();  // for minshow time
  }

  @Override
  public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
    // Params are stored under the child's ID at add time. Changing the ID afterwards breaks the
    // lookups.
    super.addView(child, index, params);
    if (checkLayoutParams(child.getLayoutParams())) {
      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      mChildLayoutParams.put(child.getId(), lp);
    }
    // The first child added is displayed and every later child starts GONE.
    if (getChildCount() == 1) {
      mDisplayedChildId = child.getId();
      child.setVisibility(View.VISIBLE);
    } else {
      child.setVisibility(View.GONE);
    }
  }

  @Override
  public void removeAllViews() {
    // Removal is rejected, so the params map and displayed ID never refer to a removed child.
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeView(@NonNull View view) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeViewAt(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeViewInLayout(@NonNull View view) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeViews(int start, int count) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeViewsInLayout(int start, int count) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getBaseline() {
    // Baseline alignment follows the displayed child.
    return (getCurrentView() != null) ? getCurrentView().getBaseline() : super.getBaseline();
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof LayoutParams;
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    return new LayoutParams(p);
  }

  @Override
  public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent event) {
    super.onInitializeAccessibilityEvent(event);
    event.setClassName(SwapLayout.class.getName());
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(
      @NonNull AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setClassName(SwapLayout.class.getName());
  }

  private static class OutAnimatorListener extends AnimatorListenerAdapter {

    private View mView;

    public OutAnimatorListener(View view) {
      mView = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      mView.setVisibility(GONE);
    }
  }

  public static class LayoutParams extends FrameLayout.LayoutParams {

    public android.animation.Animator inAnimator;
    public android.animation.Animator outAnimator;
    public int minShowTime;

    public LayoutParams(Context c, AttributeSet attrs) {
      super(c, attrs);
      TypedArray a =
          c.obtainStyledAttributes(attrs, R.styleable.SwapLayout_Layout);

      // index 0: in animator
      if (a.hasValue(0)) {
        inAnimator = AnimatorInflater.loadAnimator(c,
          a.getResourceId(0, 0));
      }

      // index 1: out animator
      if (a.hasValue(1)) {
        outAnimator = AnimatorInflater.loadAnimator(c,
          a.getResourceId(1, 0));
      }

      // index 2: minimum show time
      minShowTime = a.getInteger(2, 0);

      a.recycle();
    }

    public LayoutParams(int width, int height) {
      super(width, height);
    }

    public LayoutParams(int width, int height, int gravity) {
      super(width, height, gravity);
    }

    public LayoutParams(ViewGroup.LayoutParams source) {
      super(source);
    }

    public LayoutParams(ViewGroup.MarginLayoutParams source) {
      super(source);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public LayoutParams(FrameLayout.LayoutParams source) {
      super(source);
    }
  }
}
