package com.drabelor.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provides the ability to scroll a bottom-sheet view with the AppBarLayout.
 */
public class BottomSheetDependentScrollingBehavior extends CoordinatorLayout.Behavior<ViewGroup> 
{
    /**
     * Behaviors named in XML are created through this (Context, AttributeSet) constructor.
     */
    public BottomSheetDependentScrollingBehavior(Context context, AttributeSet attrs)
    {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) 
    {
        // Listen to the AppBarLayout.
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) 
    {
        boolean returnValue = super.onDependentViewChanged(parent, child, dependency);
        
        // Determine how much of the toolbar is showing and use that to scroll the list.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        int bottomMargin = lp.bottomMargin;
        // The sheet moves by its full height plus bottom margin when the app bar is fully off
        // screen.
        int distanceToScroll = child.getHeight() + bottomMargin;
        
        // Only update the position if height > 0 to prevent divide by zero error.
        if (dependency.getHeight() > 0) 
        {
            // Worked example: app bar height 200 at Y -100 gives ratio -0.5; child height 300 plus
            // margin 20 gives a translation of 160.
            float ratio = dependency.getY() / dependency.getHeight();
            child.setTranslationY(-1 * distanceToScroll * ratio);
        }
        
        return returnValue;
    }
}
