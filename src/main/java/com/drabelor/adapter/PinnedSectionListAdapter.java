/*
 * List adapter that tells which view types stay pinned while scrolling.
 */
package com.drabelor.adapter;

import android.widget.ListAdapter;

public interface PinnedSectionListAdapter extends ListAdapter {
    boolean isItemViewTypePinned(int viewType);
}
