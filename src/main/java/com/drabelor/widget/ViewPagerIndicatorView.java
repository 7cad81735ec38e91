/*
 * A horizontal row of dot indicators, one ImageView per page: the dot at the current position uses
 * the full color and the others a translucent copy of it. The constructor reads color, size and
 * margin from attributes and builds two shared oval drawables and one shared LayoutParams.
 * setCount rebuilds the children and setPosition swaps their drawables. The count starts at zero,
 * so no dots exist until setCount is called, except in the layout editor.
 */
package com.drabelor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drabelor.R;

public class ViewPagerIndicatorView extends LinearLayout {

    private static final int DEFAULT_INDICATOR_COUNT = 5;
    private static final int DEFAULT_INDICATOR_POSITION = 0;
    private static final int DEFAULT_SIZE_DP = 8;
    private static final int DEFAULT_MARGIN_DP = 6;
    private static final int DEFAULT_COLOR = Color.WHITE;

    /**
     * Starts at 0, so no dots exist before setCount; setCount returns early when the count is
     * unchanged.
     */
    private int mCount = 0;
    /**
     * Survives setCount, so rebuilt dots still mark the stored position.
     */
    private int mPosition = DEFAULT_INDICATOR_POSITION;

    private ShapeDrawable mIndicatorDrawable;
    private ShapeDrawable mSelectedIndicatorDrawable;
    private LinearLayout.LayoutParams mLayoutParams;

    public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicatorView(Context context) {
        this(context, null);
    }

    public ViewPagerIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ViewPagerIndicatorView, 0, 0);
        try {
            a.getInt(1, DEFAULT_INDICATOR_COUNT);
            int indicatorColorActive = a.getColor(0, DEFAULT_COLOR);
            // Size and margin default to 8dp and 6dp, converted to pixels and rounded. For
            // example, at density 2.0 each dot is 16px and each side margin is 12px.
            float indicatorSize = a.getDimensionPixelSize(3,
                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            DEFAULT_SIZE_DP, dm)));
            float indicatorMargin = a.getDimensionPixelSize(2,
                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            DEFAULT_MARGIN_DP, dm)));
            // Inactive dots reuse the active color's RGB with alpha 76 of 255, about 30% opaque.
            // Any alpha in the active color is dropped.
            int indicatorColorInactive = Color.argb(76, Color.red(indicatorColorActive),
                    Color.green(indicatorColorActive), Color.blue(indicatorColorActive));

            // Both drawables are shared by all dots, and their intrinsic size sets each
            // ImageView's wrap_content size.
            mIndicatorDrawable = new ShapeDrawable(new OvalShape());
            mIndicatorDrawable.setIntrinsicWidth(Math.round(indicatorSize));
            mIndicatorDrawable.setIntrinsicHeight(Math.round(indicatorSize));
            mIndicatorDrawable.getPaint().setColor(indicatorColorInactive);

            mSelectedIndicatorDrawable = new ShapeDrawable(new OvalShape());
            mSelectedIndicatorDrawable.setIntrinsicWidth(Math.round(indicatorSize));
            mSelectedIndicatorDrawable.setIntrinsicHeight(Math.round(indicatorSize));
            mSelectedIndicatorDrawable.getPaint().setColor(indicatorColorActive);

            // One LayoutParams instance is shared by all children. It gives each dot equal left
            // and right margins, so neighboring dots end up two margins apart.
            mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            mLayoutParams.leftMargin = Math.round(indicatorMargin);
            mLayoutParams.rightMargin = Math.round(indicatorMargin);

        } finally {
            a.recycle();
        }

        // Only the layout editor gets sample dots.
        if (isInEditMode()) {
            setCount(DEFAULT_INDICATOR_COUNT);
            setPosition(DEFAULT_INDICATOR_POSITION);
        }
    }

    /**
     * An unchanged count does nothing; otherwise all children are removed and recreated. A count
     * of zero or less leaves no dots.
     */
    public void setCount(int count) {
        if (count == mCount)
            return;

        mCount = count;
        removeAllViews();

        for (int i = 0; i < count; i++) {
            ImageView v = new ImageView(getContext());
            v.setContentDescription(null);
            v.setLayoutParams(mLayoutParams);
            setSelected(v, (i == mPosition));
            addView(v);
        }
    }

    /**
     * Only the dot at the given position gets the selected drawable. A position outside 0..count-1
     * leaves every dot unselected, and it is still stored for later setCount calls.
     */
    public void setPosition(int position) {
        if (position == mPosition)
            return;

        mPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            ImageView v = (ImageView) getChildAt(i);
            setSelected(v, (i == position));
        }
    }

    private void setSelected(ImageView v, boolean isSelected) {
        if (isSelected) {
            v.setImageDrawable(mSelectedIndicatorDrawable);
        } else {
            v.setImageDrawable(mIndicatorDrawable);
        }
    }
}
