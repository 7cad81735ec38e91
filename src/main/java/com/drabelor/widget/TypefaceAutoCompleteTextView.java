/*
 * An autocomplete text field that reads a typeface name from its attributes or style and applies
 * that typeface with subpixel text positioning. The one-argument constructor passes null
 * attributes, so only the default style attribute can supply the name.
 */
package com.drabelor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.drabelor.R;
import com.drabelor.util.TypefaceCache;

public class TypefaceAutoCompleteTextView extends AutoCompleteTextView {

    public TypefaceAutoCompleteTextView(Context context) {
        super(context);
        init(context, null);
    }

    public TypefaceAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.typefaceAutoCompleteTextViewStyle);
        init(context, attrs);
    }

    public TypefaceAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The name is read from index 0 of the TypefaceView styleable, falling back to the
        // typefaceAutoCompleteTextViewStyle theme attribute.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefaceView,
                R.attr.typefaceAutoCompleteTextViewStyle, 0);
        try {
            String typefaceName = a.getString(0);
            // Skipped in the layout editor and when no name is given, which leaves the default
            // typeface.
            if (!isInEditMode() && !TextUtils.isEmpty(typefaceName)) {
                setTypeface(TypefaceCache.get(context, typefaceName));
                setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            }
        } finally {
            // Recycled in finally, so the TypedArray is released even if loading the typeface
            // throws.
            a.recycle();
        }
    }

}
