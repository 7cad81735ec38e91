package com.drabelor.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import hugo.weaving.DebugLog;

/**
 * Utility class for resolving various theme attributes
 */
public class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Get a resource ID associated with the current theme.
     *
     * @param context
     *            the context in which to resolve the attribute
     * @param attr
     *            the formal name of the attribute to look up
     * @param def
     *            the default resource ID
     * @return the theme's value of attr iff attr resolves to a resource ID,
     *         otherwise def
     */
    @DebugLog
    public static int getResId(Context context, int attr, int def) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, a resourceId of 0 means the attribute held an inline value rather
        // than a resource, so def is returned.
        if (context.getTheme().resolveAttribute(attr, tv, true)
                && tv.resourceId != 0) {
            return tv.resourceId;
        }
        return def;
    }

    /**
     * Get a resource ID associated with the current theme.
     * <p/>
     * {@code ThemeUtils.getResId(context, attr)} is equivalent to
     * {@code ThemeUtils.getResId(context, attr, 0)}
     *
     * @param context
     *            the context in which to resolve the attribute
     * @param attr
     *            the formal name of the attribute to look up
     * @return the theme's value of attr iff attr resolves to a resource ID,
     *         otherwise 0
     */
    @DebugLog
    public static int getResId(Context context, int attr) {
        return getResId(context, attr, 0);
    }

    /**
     * Get a color associated with the current theme.
     *
     * @param context
     *            the context in which to resolve the attribute
     * @param attr
     *            the formal name of the attribute to look up
     * @return the theme's value of attr iff attr resolves to a color. Otherwise
     *         {@link android.R.color#black}
     */
    @DebugLog
    public static int getColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, tv, true)
                && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        // If the attribute does not resolve to a color value or a resource, the color of
        // android.R.color.black is returned.
        return context.getResources().getColor(
                getResId(context, attr, android.R.color.black));
    }

    /**
     * Get the dimension integer value associated with the current theme.
     *
     * @param context the context in which to resolve the attribute
     * @param attr the formal name of the attribute to look up
     * @return the theme's value of attr, in pixels, iff attr resolves to a
     * dimension, otherwise 0.
     */
    @DebugLog
    public static int getDimensionPixelSize(Context context, int attr) {
        final TypedValue typedValue = new TypedValue();
        // Only values of dimension type count. Any other type, or an unresolved attribute, yields
        // 0.
        if (context.getTheme().resolveAttribute(attr, typedValue, true) &&
                typedValue.type == TypedValue.TYPE_DIMENSION) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data,
                    context.getResources().getDisplayMetrics());
        }

        return 0;
    }

    /**
     * Retrieve the drawable associated with the given attribute.
     *
     * @param context
     *            the context in which to resolve the attribute
     * @param attr
     *            the formal name of the attribute to look up
     * @return the theme's drawable associated with the given attribute
     */
    @DebugLog
    public static Drawable getDrawable(Context context, int attr) {
        return context.getResources().getDrawable(getResId(context, attr));
    }

    /**
     * Resolve a String value from the current theme.
     *
     * @param context
     *            the context in which to resolve the attribute
     * @param attr
     *            the formal name of the attribute to look up
     * @return the theme's value of attr iff attr resolves to a String value,
     *         otherwise null
     */
    @DebugLog
    public static String getString(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // References are followed, so an attribute that points to a string resource also resolves
        // here. Other value types return null.
        if (context.getTheme().resolveAttribute(attr, tv, true)
                && tv.type == TypedValue.TYPE_STRING && tv.string != null) {
            return tv.string.toString();
        }
        return null;
    }

    /**
     * Get a integer value associated with the current theme.
     *
     * @param context
     *            the context in which to resolve the attribute
     * @param attr
     *            the formal name of the attribute to look up
     * @param def
     *            the default value
     * @return the theme's value of attr iff attr resolves to a int, otherwise
     *         def
     */
    public static int getInt(Context context, int attr, int def) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, tv, true)
                && (tv.resourceId != 0 || (tv.type >= TypedValue.TYPE_FIRST_INT
                && tv.type <= TypedValue.TYPE_LAST_INT))) {
            return tv.data;
        }
        return def;
    }

    /**
     * Get a integer value associated with the current theme.
     * <p/>
     * {@code ThemeUtils.getInt(context, attr)} is equivalent to
     * {@code ThemeUtils.getInt(context, attr, 0)}
     *
     * @param context
     *            the context in which to resolve the attribute
     * @param attr
     *            the formal name of the attribute to look up
     * @return the theme's value of attr iff attr resolves to a resource ID,
     *         otherwise 0
     */
    public static int getInt(Context context, int attr) {
        return getInt(context, attr, 0);
    }

    /**
     * Retrieve a {@link Typeface} associated with the given attribute.
     *
     * @param context The context in which to resolve the attribute.
     * @param attr The formal name of the attribute to look up.
     *
     * @return The named {@link Typeface} or default {@link Typeface} if the attribute not found.
     */
    @NonNull
    @DebugLog
    public static Typeface getTypeface(Context context, int attr) {
        String typefaceName = getString(context, attr);
        // A null or empty name falls back to the normal default typeface, so the result is never
        // null.
        if (!TextUtils.isEmpty(typefaceName)) {
            return TypefaceCache.get(context, typefaceName);
        }

        return Typeface.defaultFromStyle(Typeface.NORMAL);
    }

    /**
     * Get the height of the status bar.
     *
     * @param context The application context.
     * @return The height of the status bar.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight;
        try {
            // getIdentifier returns 0 when the name is unknown. getDimensionPixelSize(0) then
            // throws NotFoundException, which the catch below handles.
            int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Resources.NotFoundException e) {
            SFLog.e("Failed to get the status bar height!", e);
            // The fallback is 25dp rounded up to whole pixels. For example, density 2.0 gives 50
            // px and density 1.5 gives ceil(37.5) = 38 px.
            statusBarHeight = (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
        }

        return statusBarHeight;
    }

    /**
     * Determines if the supplied activity has a translucent status bar.
     *
     * @param act The activity to check.
     * @return True if the activity should have a translucent status bar; false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isStatusBarTranslucent(Activity act) {
        // windowTranslucentStatus exists only from KitKat on, so older versions always report
        // false.
        if (CompatibilityUtils.isLessThan(Build.VERSION_CODES.KITKAT)) {
            return false;
        }
        // Layout-fullscreen content is drawn under the status bar, which counts as translucent
        // here whatever the theme says.
        if ((act.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) > 0) {
            return true;
        }
        try {
            TypedArray a = act.obtainStyledAttributes(new int[] {android.R.attr.windowTranslucentStatus});
            boolean value = a.getBoolean(0, false);
            // The TypedArray must be recycled after reading and before returning.
            a.recycle();
            return value;
        } catch (Resources.NotFoundException e) {
            SFLog.e("Failed to determine if status bar is translucent!", e);
            return false;
        }
    }
}
