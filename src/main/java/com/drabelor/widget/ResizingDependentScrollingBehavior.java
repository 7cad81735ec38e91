package com.drabelor.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Behavior for views that depend on an {@link AppBarLayout}; keeps the view's top margin
 * aligned with the bottom of the app bar so the view resizes as the app bar moves.
 */

public class ResizingDependentScrollingBehavior extends CoordinatorLayout.Behavior<ViewGroup> {
    /**
     * CoordinatorLayout needs this (Context, AttributeSet) constructor to inflate the behavior
     * from layout XML.
     */
    public ResizingDependentScrollingBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
        boolean returnValue = super.onDependentViewChanged(parent, child, dependency);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        int topMargin = dependency.getBottom();
        layoutParams.setMargins(layoutParams.leftMargin, topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        // Reassigning the params requests a new layout, so the child is re-measured below the app
        // bar.
        child.setLayoutParams(layoutParams);
        // The child is moved through its layout params, not an offset, so the result of super is
        // passed through unchanged.
        return returnValue;
    }
}
