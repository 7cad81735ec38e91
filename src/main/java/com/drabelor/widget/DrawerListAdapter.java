/*
 * Builds a navigation drawer list by appending item views, dividers and spaces to a merge adapter
 * in call order, where only items are enabled. Items get a fixed row height and are indexed by
 * view id for lookup.
 */
package com.drabelor.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.drabelor.R;
import com.commonsware.cwac.merge.MergeAdapter;

public class DrawerListAdapter extends MergeAdapter 
{
    private final int mDrawerItemSize;
    private final LayoutInflater mInflater;
    private final SparseArray<DrawerListItem> mDrawerListItems = 
        new SparseArray<DrawerListItem>();

    public DrawerListAdapter(Context context) 
    {
        mInflater = LayoutInflater.from(context);
        mDrawerItemSize = context.getResources().getDimensionPixelSize(R.dimen.drawer_item_size);
    }

    @Override
    public boolean areAllItemsEnabled() 
    {
        // Dividers and spaces are added disabled, so not every row is selectable.
        return false;
    }

    public void addItem(DrawerListItem item) 
    {
        // Initialize the item's layout parameters
        item.setLayoutParams(new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, mDrawerItemSize));

        addView(item, true);

        // Keep track of the item by its id
        mDrawerListItems.put(item.getId(), item);
    }

    public void addDivider(AbsListView parent) 
    {
        addView(mInflater.inflate(R.layout.drawer_list_divider, parent, false), false);
    }

    public void addSpace(AbsListView parent) 
    {
        addView(mInflater.inflate(R.layout.drawer_list_space, parent, false), false);
    }

    public DrawerListItem getItemById(int id) 
    {
        return mDrawerListItems.get(id);
    }

    public int getItemPosition(int id) 
    {
        // Stays -1 when no row carries the id; the scan returns the first match in list order.
        int position = -1;
        int count = getCount();
        for (int i = 0; i < count; i++) 
        {
            View view = (View) getItem(i);
            if (id == view.getId()) 
            {
                position = i;
                break;
            }
        }
        return position;
    }
}
