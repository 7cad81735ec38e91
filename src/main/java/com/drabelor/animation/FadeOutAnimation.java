package com.drabelor.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades a view from fully opaque to transparent over 350 ms, then hides it.
 */
public class FadeOutAnimation extends AlphaAnimation {
    private final View mAnimatedView;

    public FadeOutAnimation(View v) {
        super(1.0f, 0.0f);
        mAnimatedView = v;
        setAnimationListener(mAnimationListener);

        setDuration(350);
        // Without fill-after the view snaps back to full alpha when the animation ends. The end
        // listener hides it, and INVISIBLE keeps its layout space.
        setFillAfter(false);
    }

    private AnimationListener mAnimationListener = new AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Set the view to be invisible after the fade completes, since the animation
            // does not keep its end state.
            mAnimatedView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) { }
    };
}
