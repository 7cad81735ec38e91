/*
 * Callback that receives the item the user clicked in a list.
 */
package com.drabelor.adapter;

public interface OnItemClickListener<T> {
    void onItemClick(T item);
}
