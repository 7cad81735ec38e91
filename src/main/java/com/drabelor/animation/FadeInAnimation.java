package com.drabelor.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Shows a view and fades it from transparent to fully opaque over 350 ms; the counterpart of
 * FadeOutAnimation.
 */
public class FadeInAnimation extends AlphaAnimation {

    public FadeInAnimation(View v) {
        super(0.0f, 1.0f);
        // The view must be visible for the fade to be seen; it starts at alpha 0.
        v.setVisibility(View.VISIBLE);

        setDuration(350);
    }
}
