/*
 * Applies the cached Typeface named by the TypefaceView styleable when the view is inflated from
 * XML, and turns on subpixel text positioning with it. The one-argument constructor skips this
 * step, so a view built in code keeps the default font.
 */
package com.drabelor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.util.TypefaceCache;

/**
 * A TextView in the font that its TypefaceView typeface attribute names.
 */
public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefaceView, defStyle, 0);
        try {
            String typefaceName = a.getString(0);
            // In the layout editor, or when the name is missing or empty, the TextView keeps its
            // own typeface.
            if (!isInEditMode() && !TextUtils.isEmpty(typefaceName)) {
                setTypeface(TypefaceCache.get(context, typefaceName));
                setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            }
        } finally {
            // The TypedArray is recycled even when TypefaceCache.get throws for a font name that
            // is not in assets.
            a.recycle();
        }
    }
}
