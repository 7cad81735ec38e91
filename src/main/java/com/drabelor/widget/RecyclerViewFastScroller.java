/*
 * Overlays a draggable fast-scroll handle on a RecyclerView that is attached through
 * setRecyclerView. Touches near the right edge are turned into a target adapter position and
 * passed to scrollToPosition, while the attached scroll listener moves the handle to match the
 * list's scroll offset. showScroller slides the handle container in and out and tracks mIsShowing,
 * so repeated show or hide calls do nothing. mCachedHeight, set in onSizeChanged, is the track
 * length used by every handle and position calculation.
 */
package com.drabelor.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.drabelor.R;
import com.tonicartos.superslim.LayoutManager;

public class RecyclerViewFastScroller extends FrameLayout {

    /**
     * The handle's travel range is this height minus the handle height.
     */
    private int mCachedHeight;
    private RecyclerView mRecyclerView;
    private View mFastScrollerLayout;
    private View mHandle;
    private int mFastScrollerMargin;
    private float mTouchSlop;
    private boolean mIsShowing;

    public RecyclerViewFastScroller(Context context) {
        super(context);
        initialize(context);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        setClipChildren(false);
        LayoutInflater.from(context).inflate(R.layout.fast_scroller, this, true);

        mHandle = findViewById(R.id.fastscroller_handle);
        mFastScrollerLayout = findViewById(R.id.fastscroller_container);
        mTouchSlop = getResources().getDimensionPixelSize(R.dimen.fast_scroller_touch_slop);
        mFastScrollerMargin = getResources().getDimensionPixelSize(R.dimen.fast_scroller_margin);

        // Marked as showing first so that the following call passes its state check and hides the
        // container immediately, without animation.
        mIsShowing = true;
        showScroller(false, false);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (mRecyclerView != null) {
            float y;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The touchable strip is measured from the right edge. With a 400px-wide view,
                    // an 8px margin, a 24px handle and a 16px slop, only touches at x >= 352 are
                    // taken; others return false and are not consumed.
                    float touchRegionWidth = mFastScrollerMargin + mHandle.getWidth() + mTouchSlop;
                    if (event.getX() < getWidth() - touchRegionWidth) {
                        return false;
                    }

                    mHandle.setSelected(true);
                    y = event.getY();
                    setRecyclerViewScrollPosition(y);
                    showScroller(true, false);
                    // Returning true for the down event makes this view receive the rest of the
                    // gesture's move and up events.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    y = event.getY();
                    setRecyclerViewScrollPosition(y);
                    showScroller(true, false);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting or cancelling starts the delayed slide-out and clears the handle's
                    // selected state.
                    showScroller(false, true);
                    mHandle.setSelected(false);
                    return true;
            }
        }

        // Without an attached RecyclerView, or for other actions, the event falls back to
        // FrameLayout's default handling.
        return super.onTouchEvent(event);
    }

    private void showScroller(boolean show, boolean animate) {
        // The distance that moves the container fully past the right edge is its own width plus
        // the margin.
        int xTranslation = mFastScrollerLayout.getWidth() + mFastScrollerMargin;
        if (show && !mIsShowing) {
            mIsShowing = true;
            // Cancelling any running slide stops a pending hide from finishing later.
            mFastScrollerLayout.animate().cancel();
            // This runs after the cancel, so it overrides the INVISIBLE set by the hide
            // animation's cancel callback.
            mFastScrollerLayout.setVisibility(View.VISIBLE);

            if (animate) {
                mFastScrollerLayout.setTranslationX(xTranslation);
                mFastScrollerLayout.animate()
                        .setStartDelay(0)
                        .setDuration(250)
                        .translationX(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(null);
            } else {
                mFastScrollerLayout.setTranslationX(0);
            }
        } else if (!show && mIsShowing) {
            mIsShowing = false;
            mFastScrollerLayout.animate().cancel();

            if (animate) {
                mFastScrollerLayout.setTranslationX(0);
                // Hiding waits 500ms before a 250ms slide, which gives a show during that wait
                // time to cancel it; both the end and cancel callbacks make the container
                // invisible.
                mFastScrollerLayout.animate()
                        .setStartDelay(500)
                        .setDuration(250)
                        .translationX(xTranslation)
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mFastScrollerLayout.setVisibility(INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                mFastScrollerLayout.setVisibility(INVISIBLE);
                            }
                        });
            } else {
                mFastScrollerLayout.setVisibility(INVISIBLE);
                mFastScrollerLayout.setTranslationX(xTranslation);
            }
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // From here on, the list's own scrolling drives handle placement and show or hide.
        recyclerView.addOnScrollListener(mScrollListener);
    }

    /**
     * Places the handle from the first visible adapter position rather than from pixel offsets,
     * and needs the list's layout manager to be the SuperSLiM LayoutManager for the cast. Position
     * 25 of 100 items, with a 1000px height and a 100px handle, gives y = 900 * 0.25 = 225.
     */
    public void refreshScrollbarPosition() {
        if (mRecyclerView != null) {
            int itemCount = mRecyclerView.getAdapter().getItemCount();
            LayoutManager layoutManager = (LayoutManager) mRecyclerView.getLayoutManager();
            if (itemCount > 0 && layoutManager.getChildCount() > 0) {
                int targetPos = layoutManager.findFirstVisibleItemPosition();
                float scrollPercentage = ((float) targetPos) / ((float) itemCount);
                int handleHeight = mHandle.getHeight();
                // Skipped until onSizeChanged has supplied a height.
                if (mCachedHeight > 0) {
                    int yPosition = (int) ((mCachedHeight - handleHeight) * scrollPercentage);
                    mHandle.setY(yPosition);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCachedHeight = h;
    }

    private void setRecyclerViewScrollPosition(float y) {
        if (mRecyclerView != null) {
            int itemCount = mRecyclerView.getAdapter().getItemCount();
            int handleHeight = mHandle.getHeight();
            int handleHalfHeight = (int) (mHandle.getHeight() / 2f);

            float proportion;
            // Touches within half a handle of either end map to the first or last item, and
            // positions between them map linearly onto the travel range. With height 1000, handle
            // 100 and 90 items, y = 550 gives (550 - 50) / 900 ≈ 0.556, which is position 50.
            if (y <= handleHalfHeight) {
                proportion = 0f;
            } else if (y >= (mCachedHeight - handleHalfHeight)) {
                proportion = 1f;
            } else {
                proportion = ((y - handleHalfHeight) / (float) (mCachedHeight - handleHeight));
            }

            // At proportion 1 the product equals itemCount, so the min keeps the target at the
            // last valid index, which is 89 for 90 items.
            int targetPos = Math.min(itemCount - 1, (int) (itemCount * proportion));
            mRecyclerView.getLayoutManager().scrollToPosition(targetPos);
        }
    }

    private void setHandlePosition(int verticalOffset, int verticalExtent, int verticalRange) {
        if (mRecyclerView != null) {
            int handleHeight = mHandle.getHeight();
            // Offset is divided by the scrollable distance (range minus extent) and capped at 1.
            // Offset 300, range 2000 and extent 800 give 0.25, which on a 1000px track with a
            // 100px handle is y = 225.
            int yPosition = (int) ((mCachedHeight - handleHeight) * Math.min((float) verticalOffset / (float) (verticalRange - verticalExtent), 1f));

            // Keeps the handle's top no lower than the bottom of its travel range.
            mHandle.setY(Math.min(yPosition, mCachedHeight - handleHeight));
        }
    }

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Dragging the list shows the handle at once. Settling leaves it as it is, and idle
            // starts the delayed animated hide.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                showScroller(true, false);
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                showScroller(false, true);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Each scroll step repositions the handle from the list's pixel scroll metrics.
            setHandlePosition(recyclerView.computeVerticalScrollOffset(), recyclerView
                    .computeVerticalScrollExtent(), recyclerView.computeVerticalScrollRange());
        }
    };
}
