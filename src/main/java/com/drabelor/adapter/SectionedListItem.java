/*
 * List item that stores the position of its section's first row.
 */
package com.drabelor.adapter;

public interface SectionedListItem extends ListItem {
    int getSectionFirstPosition();

    void setSectionFirstPosition(int position);
}
