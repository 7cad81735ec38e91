/*
 * Shows one marketing tour page. newInstance stores the page as a Parcelable argument, onCreate
 * reads it back into mTourPage, and onCreateView inflates the layout resource the page names.
 */
package com.drabelor.ui.tour;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Control for each page in the Marketing Tour View
 */
public class MarketingTourPageFragment extends Fragment {
    private static final String EXTRA_TOUR_PAGE = "com.drabelor.extra.TOUR_PAGE";
    private MarketingTourPage mTourPage;

    /**
     * Passing the page through the arguments bundle, not a constructor, lets the framework restore
     * it when it recreates the fragment.
     */
    public static MarketingTourPageFragment newInstance(MarketingTourPage tourPage) {
        MarketingTourPageFragment fragment = new MarketingTourPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TOUR_PAGE, tourPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments mTourPage stays null, so pages are expected to be built through
        // newInstance.
        if (args != null) {
            mTourPage = args.getParcelable(EXTRA_TOUR_PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutResId = mTourPage.getLayoutResId();
        // Only a positive resource id is inflated; zero or a negative id raises
        // IllegalStateException. attachToRoot is false because the fragment manager attaches the
        // returned view itself.
        if (layoutResId > 0) {
            return inflater.inflate(layoutResId, container, false);
        }
        throw new IllegalStateException("MarketingTourPage requires a valid layout resource!");
    }

    /**
     * Null until onCreate has read the arguments.
     */
    public MarketingTourPage getPage() {
        return mTourPage;
    }
}
