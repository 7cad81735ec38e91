/*
 * Contract for list rows; the constants are the view types adapters return.
 */
package com.drabelor.adapter;

public interface ListItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    String getContentDescription();

    Object getData();

    int getItemViewType();
}
