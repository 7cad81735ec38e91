/*
 * Shows a short-lived banner, inflated from a layout resource, on top of the activity's content,
 * and optionally vibrates when it appears. The Builder gathers the settings and fills in default
 * slide-and-fade and shake animators for any animation the caller did not set. The constructor
 * then sets the layout gravity and binds the animators to the views. Every zap call ends in
 * show(), which attaches the banner, or shakes its text if it is already visible, and schedules a
 * hide message on a main-looper Handler. A zap that arrives while the out animation runs is held
 * in a QueueNextZapListener and shown when that animation ends.
 */
package com.drabelor.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.CycleInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.util.ThemeUtils;

/**
 * Creates and manages ephemeral views.
 * <pre>Supports:
 *   - two directions (top and bottom, defaulting to top)
 *   - queueing up of the next, upcoming Ephemeral
 *   - taking your status bar and styling into account
 *   - animating the hides & shows
 *   - animating in-place
 */
public class Zapper {

    public static final Direction DEFAULT_DIRECTION = Direction.FROM_TOP;
    /**
     * Milliseconds, because the value is passed straight to Handler.sendMessageDelayed as the hide
     * delay.
     */
    public static final int DEFAULT_DURATION = 3000;
    /**
     * Milliseconds passed to Vibrator.vibrate; show() skips vibration for zero or negative values.
     */
    public static final int DEFAULT_VIBRATE_DURATION = 100;
    /** internal message identifiers */
    private static final int MESSAGE_HIDE = 0;

    /**
     * Used to inflate the banner, resolve string resources, add the banner to its content and look
     * up the vibrator service.
     */
    private final Activity mActivity;

    /**
     * Root of the inflated layout; show() adds it to the activity content and hide() removes it
     * again.
     */
    private final View mView;
    private final TextView mTextView;

    private final long mDuration;
    private final long mVibrateDuration;

    private final Vibrator mVibrator;

    /**
     * Any of the three animators may be null when the Builder was given null, and each null skips
     * its animation step.
     */
    private final Animator mInAnimator;
    private final Animator mOutAnimator;
    private final Animator mZapAnimator;

    /**
     * Built by setGravity from the direction and used by addContentView, because the view is
     * inflated without a parent and so carries no layout params of its own.
     */
    private ViewGroup.LayoutParams mLayoutParams;

    private final Direction mDirection;
    /** set when a queued zap is shown from the end of the out animation, so it is not queued again */
    private boolean mZapIsEnding;
    /**
     * The pending queued zap, kept so that a newer one can detach it from the out animator; it is
     * reset to null once it fires.
     */
    private QueueNextZapListener mQueueNextZapListener;

    /** An animator listener that hides the view when the out animation finishes. */
    private Animator.AnimatorListener mOutAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);

            // Detaching the view makes isShowing() false, so the next show() re-adds it and plays
            // the in animation.
            mView.setVisibility(View.GONE);
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    };

    /** Code for handling the hiding of the {@link #mView} */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_HIDE:
                    // show() clears any pending hide message before posting a new one, so only the
                    // latest timer reaches this point.
                    hide();
                    break;
            }
        }
    };

    private Zapper(Builder builder) {
        mActivity = builder.mActivity;
        // Inflated with a null parent, so attributes of the layout root that depend on a parent
        // are not applied here.
        mView = LayoutInflater.from(mActivity).inflate(builder.mLayoutResId, null);
        mTextView = (TextView) mView.findViewById(builder.mTextViewResId);

        mDuration = builder.mDuration;
        mVibrateDuration = builder.mVibrateDuration;

        mDirection = builder.mDirection;

        mInAnimator = builder.mInAnimator;
        mOutAnimator = builder.mOutAnimator;
        mZapAnimator = builder.mZapAnimator;

        // Must run before the banner is first added, because it creates the layout params that
        // addContentView needs.
        setDirectionSettings();
        setAnimationTargets();

        mVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Uses the duration and vibration time configured on the Builder.
     */
    public void zap(@StringRes int resId) {
        zap(resId, mDuration, mVibrateDuration);
    }

    public void zap(CharSequence text) {
        zap(text, mDuration, mVibrateDuration);
    }

    /**
     * The string is resolved here, so every text path continues as a CharSequence.
     */
    public void zap(@StringRes int resId, long duration, long vibrateDuration) {
        zap(mActivity.getString(resId), duration, vibrateDuration);
    }

    public void zap(CharSequence text, long duration, long vibrateDuration) {
        show(text, duration, vibrateDuration);
    }

    /**
     * Stays true while the out animation plays, because the view is detached only when that
     * animation ends.
     */
    public boolean isShowing() {
        return mView.getParent() != null && mView.getVisibility() == View.VISIBLE;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getVibrateDuration() {
        return mVibrateDuration;
    }

    /**
     * With a translucent status bar and the top direction, the top padding grows by the status bar
     * height, for example 16 plus 24 gives 40 pixels, so the text sits below the bar.
     */
    private void setDirectionSettings() {
        // make sure the status bar doesn't hide the zapper
        if (ThemeUtils.isStatusBarTranslucent(mActivity) && mDirection == Direction.FROM_TOP) {
            mView.setPadding(mView.getPaddingLeft(),
                    mView.getPaddingTop() + ThemeUtils.getStatusBarHeight(mActivity),
                    mView.getPaddingRight(),
                    mView.getPaddingBottom());
        }

        // Every direction other than FROM_BOTTOM, null included, gets top gravity.
        if (mDirection == Direction.FROM_BOTTOM) {
            setGravity(Gravity.BOTTOM);
        } else {
            setGravity(Gravity.TOP);
        }
    }

    /**
     * The Builder creates its default animators with a null target, so they only act on a view
     * once they are bound here.
     */
    private void setAnimationTargets() {
        if (mInAnimator != null) {
            mInAnimator.setTarget(mView);
        }

        if (mOutAnimator != null) {
            // The hide listener is added before any queue listener, so when the out animation ends
            // it detaches the view before a queued zap runs show().
            mOutAnimator.addListener(mOutAnimatorListener);
            mOutAnimator.setTarget(mView);
        }

        if (mZapAnimator != null) {
            // The shake moves only the text view, not the whole banner.
            mZapAnimator.setTarget(mTextView);
        }
    }

    private void setGravity(int gravity) {
        // Full width and content height, pinned to the top or bottom of the content frame.
        mLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
    }

    private void show(CharSequence text, long duration, long vibrateDuration) {

        /*
        if the out animation is already running, queue yourself up (replacing any queued zap);
        otherwise, attach immediately
         */
        if (mOutAnimator != null && mOutAnimator.isRunning() && !mZapIsEnding) {
            // Creating the listener detaches any earlier queued one, so only the most recent text
            // waits for the out animation.
            mOutAnimator.addListener(new QueueNextZapListener(text, duration, vibrateDuration));
        } else {
            // Clears the flag set by a queued zap, so later calls made during a new out animation
            // are queued again.
            mZapIsEnding = false;

            mTextView.setText(text);

            // A banner that is already visible keeps its place and only swaps its text, with the
            // shake as feedback.
            if (!isShowing()) {
                mActivity.addContentView(mView, mLayoutParams);
                mView.setVisibility(View.VISIBLE);

                if (mInAnimator != null) {
                    mInAnimator.start();
                } else {
                    // With no in animation, undo what the out animation left on the view.
                    mView.setAlpha(1f);
                    mView.setTranslationY(0f);
                }
            } else if (mZapAnimator != null) {
                mZapAnimator.start();
            }

            vibrate(vibrateDuration);

            // let accessibility services announce the new text
            mTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

            // Restarts the hide timer, so a zap at 0 ms with 3000 ms followed by one at 2000 ms
            // hides the banner at 5000 ms rather than 3000 ms.
            mHandler.removeMessages(MESSAGE_HIDE);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_HIDE), duration);
        }
    }

    private void hide() {
        // With an out animator, detaching happens in mOutAnimatorListener when the animation ends;
        // without one it happens at once.
        if (mOutAnimator != null) {
            mOutAnimator.start();
        } else {
            mView.setVisibility(View.GONE);
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }

    private void vibrate(long vibrateDuration) {
        // A value of zero or less turns vibration off for this zap.
        if (vibrateDuration > 0) {
            mVibrator.vibrate(vibrateDuration);
        }
    }

    public static class Builder {

        private Activity mActivity;

        /**
         * Inflated once per built Zapper, and must contain a TextView with mTextViewResId.
         */
        private int mLayoutResId;
        private int mTextViewResId;

        private long mDuration = DEFAULT_DURATION;
        private long mVibrateDuration = DEFAULT_VIBRATE_DURATION;

        private Animator mInAnimator;
        private Animator mOutAnimator;
        private Animator mZapAnimator;

        /** keeps track of whether we should use the defaults or the set animations */
        private boolean mInAnimatorChanged;
        private boolean mOutAnimatorChanged;
        private boolean mZapAnimatorChanged;

        private Direction mDirection = DEFAULT_DIRECTION;

        public Builder(Activity activity, @LayoutRes int layoutResId, @IdRes int textViewResId) {
            mActivity = activity;

            mLayoutResId = layoutResId;
            mTextViewResId = textViewResId;
        }

        /**
         * Expects the layout to contain a TextView with the id R.id.zap_text.
         */
        public Builder(Activity activity, @LayoutRes int layoutResId) {
            this(activity, layoutResId, R.id.zap_text);
        }

        public Builder setDuration(long duration) {
            mDuration = duration;
            return this;
        }

        public Builder setVibrateDuration(long vibrateDuration) {
            mVibrateDuration = vibrateDuration;
            return this;
        }

        /**
         * Direction sets both the layout gravity and the sign of the default slide offset.
         */
        public Builder setDirection(Direction direction) {
            mDirection = direction;
            return this;
        }

        /**
         * All three animations count as explicitly set, so passing null disables an animation
         * instead of restoring its default.
         */
        public Builder setAnimations(Animator inAnimator, Animator outAnimator, Animator zapAnimator) {
            setInAnimation(inAnimator);
            setOutAnimation(outAnimator);
            setZapAnimation(zapAnimator);

            return this;
        }

        /**
         * Passing null means no in animation; show() then resets alpha and translation itself.
         */
        public Builder setInAnimation(Animator inAnimator) {
            mInAnimator = inAnimator;
            mInAnimatorChanged = true;

            return this;
        }

        public Builder setOutAnimation(Animator outAnimator) {
            mOutAnimator = outAnimator;
            mOutAnimatorChanged = true;

            return this;
        }

        public Builder setZapAnimation(Animator zapAnimator) {
            mZapAnimator = zapAnimator;
            mZapAnimatorChanged = true;

            return this;
        }

        /**
         * Defaults are filled in at build time so they can use the final direction.
         */
        public Zapper build() {
            setDefaultAnimators();
            return new Zapper(this);
        }

        private void setDefaultAnimators() {
            // A slide distance in pixels, made negative for FROM_TOP; the banner then enters from
            // -100 to 0 (from above) and leaves from 0 to -100, while for FROM_BOTTOM it uses
            // +100.
            float hideOffscreenOffset = 100f;
            if (mDirection == Direction.FROM_TOP) {
                hideOffscreenOffset *= -1;
            }

            if (!mInAnimatorChanged) {
                AnimatorSet inAnimator = new AnimatorSet();
                // The slide and the fade run together for 300 ms.
                inAnimator
                        .setDuration(300L)
                        .playTogether(
                                ObjectAnimator.ofFloat(null, "translationY", hideOffscreenOffset, 0f),
                                ObjectAnimator.ofFloat(null, "alpha", 0f, 1f));
                mInAnimator = inAnimator;
            }

            if (!mOutAnimatorChanged) {
                AnimatorSet outAnimator = new AnimatorSet();
                outAnimator.setDuration(300L)
                        .playTogether(
                                ObjectAnimator.ofFloat(null, "translationY", 0f, hideOffscreenOffset),
                                ObjectAnimator.ofFloat(null, "alpha", 1f, 0f));
                mOutAnimator = outAnimator;
            }

            if (!mZapAnimatorChanged) {
                // CycleInterpolator(4) makes the fraction swing between -1 and 1 four times, so
                // over 400 ms the text shakes between -15 and +15 pixels and ends at 0.
                ObjectAnimator zapAnimator = ObjectAnimator.ofFloat(null, "translationX", 0, 15);
                zapAnimator.setDuration(400).setInterpolator(new CycleInterpolator(4));
                mZapAnimator = zapAnimator;
            }
        }
    }

    /**
     * Holds one pending zap and shows it when the out animation ends.
     */
    private class QueueNextZapListener implements Animator.AnimatorListener {
        private CharSequence mNextZapText;
        private long mNextZapDuration;
        private long mNextZapVibrateDuration;

        /**
         * The constructor also registers this listener as mQueueNextZapListener and detaches the
         * one it replaces.
         */
        private QueueNextZapListener(CharSequence text, long duration, long vibrateDuration) {
            mNextZapText = text;
            mNextZapDuration = duration;
            mNextZapVibrateDuration = vibrateDuration;

            // if there was a previously queued QueueNextZapListener; remove it
            if (mQueueNextZapListener != null) {
                mOutAnimator.removeListener(mQueueNextZapListener);
            }

            // reference this, the newly created QueueNextZapListener; so it can be cleaned up later
            mQueueNextZapListener = this;
        }

        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
            // Set first so that show() displays the zap instead of queueing it again on the out
            // animator.
            mZapIsEnding = true;
            show(mNextZapText, mNextZapDuration, mNextZapVibrateDuration);
            // Removing itself makes the queued zap fire only once.
            mOutAnimator.removeListener(this);
            mQueueNextZapListener = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    }

    public enum Direction {
        FROM_TOP,
        FROM_BOTTOM;
    }
}
