/*
 * Builds a reveal animator for a view: a circular reveal on Lollipop and newer, and a plain
 * fade-in otherwise.
 */
package com.drabelor.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

public class AnimationUtils {
    private AnimationUtils() {}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) // Guarded by the runtime version check below
    public static Animator createCircularReveal(View view, int cx, int cy, int startRadius,
                                                int finalRadius) {
        // Below Lollipop the centre and radii are ignored, and alpha runs from 0 to 1.
        return CompatibilityUtils.isAtLeast(Build.VERSION_CODES.LOLLIPOP) ?
                ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius, finalRadius) :
                ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
    }
}
