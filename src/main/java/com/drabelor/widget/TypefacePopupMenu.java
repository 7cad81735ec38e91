/*
 * A popup menu that, after inflating its items, wraps each item title in a TypefaceSpan using the
 * theme's typefaceBook typeface.
 */
package com.drabelor.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.drabelor.R;
import com.drabelor.util.ThemeUtils;

public class TypefacePopupMenu extends PopupMenu {

    /**
     * Kept because inflate needs it to resolve the theme attribute and to build the span.
     */
    private Context mContext;

    public TypefacePopupMenu(Context context, View anchor) {
        super(context, anchor);
        mContext = context;
    }

    /**
     * The gravity constructor of PopupMenu exists only from KitKat on, so older versions must use
     * the two-argument constructor.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public TypefacePopupMenu(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
        mContext = context;
    }

    @Override
    public void inflate(int menuRes) {
        super.inflate(menuRes);

        String typefaceName = ThemeUtils.getString(mContext, R.attr.typefaceBook);
        // When the theme sets no typeface, titles stay plain.
        if (!TextUtils.isEmpty(typefaceName)) {
            Menu menu = getMenu();
            // A single span object is shared by every title and covers each whole title, inclusive
            // at both ends.
            TypefaceSpan span = new TypefaceSpan(mContext, typefaceName);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Spannable title = new SpannableString(item.getTitle());
                title.setSpan(span, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                item.setTitle(title);
            }
        }
    }
}
