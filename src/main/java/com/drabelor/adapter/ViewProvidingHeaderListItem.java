/*
 * A deprecated header item that supplies its own row view. It reports view type 0 and uses its
 * text as both its data and its content description. getView reuses the given convertView or else
 * inflates list_header, assumes either one is a TextView, and sets the header text on it.
 */
package com.drabelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;

/**
 * List item for a row header.
 */
@Deprecated
public class ViewProvidingHeaderListItem implements ViewProvidingListItem {

    private String mHeader;

    public ViewProvidingHeaderListItem(String header) {
        mHeader = header;
    }

    @Override
    public String getData() {
        return mHeader;
    }

    @Override
    public int getItemViewType() {
        return 0;
    }

    @Override
    public String getContentDescription() {
        return mHeader;
    }

    @Override
    public View getView(Context context, View convertView, ViewGroup parent) {
        TextView header = (TextView) (convertView != null ? convertView :
                LayoutInflater.from(context).inflate(R.layout.list_header, parent, false));
        header.setText(mHeader);

        return header;
    }
}
