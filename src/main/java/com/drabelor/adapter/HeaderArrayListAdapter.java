/*
 * List adapter whose rows build their own views: each ViewProvidingListItem returns its view and
 * view type, and the adapter only copies the item's content description onto that view. Type 0
 * rows are headers and are reported as pinned.
 */
package com.drabelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.widget.AbstractListAdapter;

public class HeaderArrayListAdapter extends AbstractListAdapter<ViewProvidingListItem> implements PinnedSectionListAdapter {
    public HeaderArrayListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = getItem(position).getView(getContext(), convertView, parent);
        ViewProvidingListItem item = getItem(position);
        v.setContentDescription(item.getContentDescription());
        return v;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns; items use 0 for headers and 1 for rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemViewType();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    protected String getContentDescription(ViewProvidingListItem item) {
        return item.getContentDescription();
    }
}
