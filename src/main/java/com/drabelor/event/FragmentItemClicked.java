package com.drabelor.event;

/**
 * Event fired when a list item has been clicked on.
 *
 * Carries the string resource identifier of the clicked item, so that the receiver can act on
 * that identifier rather than on a list position.
 */
public class FragmentItemClicked {

    private final int mResId;

    public FragmentItemClicked(int resId) {
        mResId = resId;
    }

    /**
     * Returns the string resource id that was passed in, not a list position or a view id.
     */
    public int getItemId() {
        return mResId;
    }
}
