/*
 * Immutable row model for a money-movement option: an id, an icon resource, and a title and
 * description resolved from string resources when it is built.
 */
package com.drabelor.widget;

import android.content.Context;
import android.content.res.Resources;

public class MoveMoneyListItem {
    private final int mResId;
    private final int mIconResId;
    private final String mTitle;
    private final String mDescription;
    private final Resources mResources;

    /**
     * The title and description strings are looked up once here, so the item keeps the text of the
     * resources current at that moment. resId is only an identifier matched by the adapter's
     * lookup and is never loaded as a resource.
     */
    public MoveMoneyListItem(Context context, int resId, int iconResId, int titleResId,
                             int descriptionResId) {
        mResources = context.getResources();
        mResId = resId;
        mIconResId = iconResId;
        mTitle = mResources.getString(titleResId);
        mDescription = mResources.getString(descriptionResId);
    }

    @Override
    public String toString() {
        // Returns the title, so converting the item to a string shows the title.
        return mTitle;
    }

    public int getResId() {
        return mResId;
    }

    public int getIcon() {
        return mIconResId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
