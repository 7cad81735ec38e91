/*
 * A drawer row built in code from a view id, icon and title resource, with an optional count
 * badge. Checking it switches the title from the theme's book typeface to its medium one, and
 * implementing Checkable lets a list in choice mode drive that state.
 */
package com.drabelor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.util.ThemeUtils;

/**
 * There is no (Context, AttributeSet) constructor, so this row can only be created in code, not
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class DrawerListItem extends RelativeLayout implements Checkable {
    private final Typeface mTypefaceNormal;
    private final Typeface mTypefaceChecked;
    private boolean mIsChecked;
    private TextView mCountView;
    private TextView mTitleView;

    public DrawerListItem(Context context, int id, int icon, int title) {
        super(context);
        setId(id);

        mTypefaceNormal = ThemeUtils.getTypeface(context, R.attr.typefaceBook);
        mTypefaceChecked = ThemeUtils.getTypeface(context, R.attr.typefaceMedium);

        LayoutInflater.from(context).inflate(R.layout.drawer_list_item, this, true);

        setBackgroundResource(ThemeUtils.getResId(context, R.attr.bkgColorContent));

        ImageView iconView = (ImageView) findViewById(R.id.icon);
        mTitleView = (TextView) findViewById(R.id.title);
        mCountView = (TextView) findViewById(R.id.count);

        iconView.setImageResource(icon);
        mTitleView.setText(title);
    }

    @Override
    public String toString() {
        return mTitleView.getText().toString();
    }

    /**
     * Zero or less hides the badge; 1 to 9 draws it on a circle, 10 and up on a pill so more
     * digits fit, e.g. 12 shows "12" on the pill.
     */
    public void setCount(int count) {
        if (count > 0) {
            if (count > 9) {
                mCountView.setBackgroundResource(R.drawable.drawer_item_count_bg_pill_drawable);
            } else {
                mCountView.setBackgroundResource(R.drawable.drawer_item_count_bg_circle_drawable);
            }
            mCountView.setText(String.valueOf(count));
            mCountView.setVisibility(VISIBLE);
        } else {
            mCountView.setVisibility(GONE);
        }
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    @Override
    public void setChecked(boolean checked) {
        // Unchanged state skips the typeface reset, so repeated calls with the same value do
        // nothing.
        if (mIsChecked != checked) {
            mIsChecked = checked;
            if (mIsChecked) {
                mTitleView.setTypeface(mTypefaceChecked);
            } else {
                mTitleView.setTypeface(mTypefaceNormal);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the typeface follows the new state.
        setChecked(!mIsChecked);
    }
}
