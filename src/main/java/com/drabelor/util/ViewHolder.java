/*
 * Keeps views keyed by integer id in a SparseArray, so later lookups by id return the stored view.
 */
package com.drabelor.util;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {
    private SparseArray<View> mViewHolder = new SparseArray<View>();

    public void setView(int id, View v){
        mViewHolder.put(id, v);
    }

    /**
     * Returns null for an id that was never stored.
     */
    public View getView(int id){
        return mViewHolder.get(id);
    }
}
