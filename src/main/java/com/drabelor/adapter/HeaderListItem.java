/*
 * Section header row with view type 0; its header text serves as both data and content
 * description, and it keeps the position of its section's first row as set by the caller.
 */
package com.drabelor.adapter;

import android.widget.TextView;

public class HeaderListItem implements SectionedListItem {
    private String mHeader;
    private int mSectionFirstPosition;

    @Override
    public int getItemViewType() {
        return 0;
    }

    @Override
    public String getContentDescription() {
        return this.mHeader;
    }

    public HeaderListItem(String header) {
        this.mHeader = header;
    }

    @Override
    public String getData() {
        return this.mHeader;
    }

    @Override
    public void setSectionFirstPosition(int position) {
        this.mSectionFirstPosition = position;
    }

    @Override
    public int getSectionFirstPosition() {
        return this.mSectionFirstPosition;
    }

    /**
     * Fills a header TextView with the text and the matching description.
     */
    public void bind(TextView headerView) {
        headerView.setText(getData());
        headerView.setContentDescription(getContentDescription());
    }
}
