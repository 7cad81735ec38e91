/*
 * Cross-fades the toolbar's navigation icon and menu icons between the first two layers of each
 * icon that is a LayerDrawable; icons of any other type are skipped. The constructor and
 * invalidateOptionsMenu collect these icons into fields, and setPhase writes complementary alpha
 * values to each one. After the menu or navigation icon changes, call invalidateOptionsMenu and
 * then setPhase again, because the collected list is not refreshed otherwise.
 */
package com.drabelor.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public class FadingToolbarHelper {

    private final Toolbar mToolbar;
    private LayerDrawable mNavIcon;
    private final ArrayList<LayerDrawable> mIcons;

    public FadingToolbarHelper(Toolbar toolbar) {
        mToolbar = toolbar;

        Drawable navIcon = toolbar.getNavigationIcon();
        if (navIcon instanceof LayerDrawable) {
            mNavIcon = ((LayerDrawable) navIcon);
        } else {
            mNavIcon = null;
        }

        mIcons = new ArrayList<>();

        // Icons are collected before the first setPhase, so the helper starts with layer 0 fully
        // transparent and layer 1 fully opaque.
        invalidateOptionsMenu();
        setPhase(0);
    }

    public void invalidateOptionsMenu() {
        mIcons.clear();

        Drawable navIcon = mToolbar.getNavigationIcon();
        if (navIcon instanceof LayerDrawable) {
            mNavIcon = ((LayerDrawable) navIcon);
        } else {
            mNavIcon = null;
        }

        Menu menu = mToolbar.getMenu();
        for (int i=0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon instanceof LayerDrawable) {
                mIcons.add(((LayerDrawable) icon));
            }
        }
    }

    /**
     * @param phase  Between 0 and 255
     */
    public void setPhase(int phase) {
        phase = phase % 256;
        if (mNavIcon != null) {
            setLayerDrawablePhase(mNavIcon, phase);
        }
        for (LayerDrawable d : mIcons) {
            setLayerDrawablePhase(d, phase);
        }
    }

    /**
     * Phase 0 hides layer 0 and shows layer 1, and phase 255 does the reverse; phase 100 gives
     * alphas 100 and 155. mutate stops the alpha change from reaching other drawables that share
     * the same state. d must hold at least two layers.
     */
    public static void setLayerDrawablePhase(LayerDrawable d, int phase) {
        d.getDrawable(0).mutate().setAlpha(phase);
        d.getDrawable(1).mutate().setAlpha(255 - phase);
        d.invalidateSelf();
    }
}
