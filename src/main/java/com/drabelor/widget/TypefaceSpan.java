/*
 * A text span that sets a typeface, turns on subpixel positioning and can override the text color,
 * both when text is measured and when it is drawn. The typeface comes either from a resource id
 * through ThemeUtils or from a name through TypefaceCache. The color comes from a color resource
 * or a parsed color string, and only the constructors that take a color set the flag that enables
 * the override.
 */
package com.drabelor.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.drabelor.util.ThemeUtils;
import com.drabelor.util.TypefaceCache;

public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface mTypeface;
    /**
     * Used only when mHasTextColor is set. The constructors that take no color leave it unset.
     */
    private int mTextColor = -1;
    /**
     * True only when a constructor took a color; it guards both setColor calls.
     */
    private boolean mHasTextColor;

    /**
     * ThemeUtils resolves resId to a typeface; WizardButton in this package passes a theme
     * attribute here.
     */
    public TypefaceSpan(Context context, int resId) {
        mTypeface = ThemeUtils.getTypeface(context, resId);
    }

    public TypefaceSpan(Context context, int resId, int resColor) {
        mTypeface = ThemeUtils.getTypeface(context, resId);
        mTextColor = context.getResources().getColor(resColor);
        mHasTextColor = true;
    }

    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = TypefaceCache.get(context, typefaceName);
    }

    public TypefaceSpan(Context context, String typefaceName, int resColor) {
        mTypeface = TypefaceCache.get(context, typefaceName);
        mTextColor = context.getResources().getColor(resColor);
        mHasTextColor = true;
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unrecognized string, so a bad
     * hexColor makes construction fail.
     */
    public TypefaceSpan(Context context, String typefaceName, String hexColor) {
        mTypeface = TypefaceCache.get(context, typefaceName);
        mTextColor = Color.parseColor(hexColor);
        mHasTextColor = true;
    }

    /**
     * Making the same changes here as in updateDrawState keeps measured text widths consistent
     * with the drawn text.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);

        // Enable subpixel text positioning
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        if (mHasTextColor) {
            paint.setColor(mTextColor);
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);

        // Enable subpixel text positioning
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        if (mHasTextColor) {
            tp.setColor(mTextColor);
        }
    }
}
