/*
 * Answers platform and screen questions: SDK version comparisons, screen sizes in dp from the
 * current configuration, action bar height, a bitmap size cap, and dp-to-pixel conversion. All
 * methods are static and hold no state, and each size check reads the configuration again on every
 * call.
 */
package com.drabelor.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;

public class CompatibilityUtils {
    /** 2048 pixels **/
    public static final int MAXIMUM_BITMAP_SIZE_SMALL = 2048;

    /** 4096 pixels **/
    public static final int MAXIMUM_BITMAP_SIZE_LARGE = 4096;

    /** Smallest screen width largely displayed in portrait mode. */
    public static final int SMALLEST_WIDTH_PORTRAIT_CUTOFF = 540;

    private CompatibilityUtils() {
        // Not implemented
    }

    /**
     * Each version check compares against the running device's SDK_INT; for example, isAtLeast(21)
     * is true on API 21 and above.
     */
    public static boolean isAtLeast(int versionCode) {
        return Build.VERSION.SDK_INT >= versionCode;
    }

    public static boolean isLessThan(int versionCode) {
        return Build.VERSION.SDK_INT < versionCode;
    }

    public static boolean isEqualTo(int versionCode) {
        return Build.VERSION.SDK_INT == versionCode;
    }

    /**
     * True when the smallest width is under 540 dp: a 360 dp phone is pinned, and a 600 dp tablet
     * is not.
     */
    public static boolean isPinnedToPortrait(Context context) {
        return !isSmallestScreenWidthAtLeast(context, SMALLEST_WIDTH_PORTRAIT_CUTOFF);
    }

    public static boolean isSmallestScreenWidthAtLeast(Context context, int widthInDp) {
        Configuration config = context.getResources().getConfiguration();

        return config.smallestScreenWidthDp >= widthInDp;
    }

    public static boolean isScreenWidthAtLeast(Context context, int widthInDp) {
        return getScreenWidth(context) >= widthInDp;
    }

    public static boolean isScreenHeightAtLeast(Context context, int heightInDp) {
        return getScreenHeight(context) >= heightInDp;
    }

    public static int getScreenWidth(Context context) {
        Configuration config = context.getResources().getConfiguration();

        return config.screenWidthDp;
    }

    public static int getScreenHeight(Context context) {
        Configuration config = context.getResources().getConfiguration();

        return config.screenHeightDp;
    }

    public static float getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();

        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);

        // actionBarSize is a dimension, so it must be converted rather than read as a float
        return TypedValue.complexToDimension(tv.data, context.getResources().getDisplayMetrics());
    }

    /**
     * Compares the screen width in dp against 2048: a width of 2048 or less gives 2048, and 2049
     * or more gives 4096.
     */
    public static int getMaximumBitmapSize(Context context) {
        return (getScreenWidth(context) > MAXIMUM_BITMAP_SIZE_SMALL) ?
                MAXIMUM_BITMAP_SIZE_LARGE : MAXIMUM_BITMAP_SIZE_SMALL;
    }

    public static float dpToPx(float dp) {
        // Uses the system resources' density rather than a context's, so 16 dp at density 2.0
        // gives 32 px.
        return  dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
