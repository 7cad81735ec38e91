/*
 * Passes each scroll of the ScrollView to every registered listener as a change in position rather
 * than as the position itself. Listeners are called in the order they were added, once for each
 * onScrollChanged that the framework delivers.
 */
package com.drabelor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollView that tells its callbacks each time it scrolls.
 */
public class ObservableScrollView extends ScrollView {

    public interface Callbacks {
        void onScrollChanged(int dx, int dy);
    }

    private final List<Callbacks> mCallbacks = new ArrayList<Callbacks>();

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adding the same listener twice is ignored, so no listener is called twice for one scroll.
     */
    public void addCallbacks(Callbacks callbacks) {
        if (!mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (Callbacks callbacks : mCallbacks) {
            // Each delta is new minus old: scrolling down from 100 to 130 reports dy = 30, and
            // scrolling back up reports a negative value.
            callbacks.onScrollChanged(l - oldl, t - oldt);
        }
    }
}
