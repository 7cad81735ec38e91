package com.drabelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * An item whose view can only be provided by itself.
 */
@Deprecated
public interface ViewProvidingListItem extends ListItem {
    /**
     * The item inflates its own view, or reuses convertView when it is not null.
     */
    @Deprecated
    View getView(Context context, View convertView, ViewGroup parent);
}
