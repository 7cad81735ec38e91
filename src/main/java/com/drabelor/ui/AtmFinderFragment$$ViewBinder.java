/*
 * Copies views from the inflated fragment layout into the fragment's annotated fields and routes
 * clicks on the nearest-ATM view to findNearestAtm; unbind clears the fields again. Each lookup
 * goes through findRequiredView, so a layout lacking one of these ids fails during bind instead of
 * leaving a null field, and castView converts each found view to its field's type.
 */
package com.drabelor.ui;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class AtmFinderFragment$$ViewBinder<T extends AtmFinderFragment>
        implements ButterKnife.ViewBinder<T> {
    /**
     * The string passed with each id only names the field (and method) in the failure message when
     * the view is missing or has the wrong type.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.error, "field 'mErrorView'");
        target.mErrorView = view;
        view = finder.findRequiredView(source, R.id.error_button, "field 'mErrorButton'");
        target.mErrorButton = finder.castView(view, R.id.error_button, "field 'mErrorButton'");
        view = finder.findRequiredView(source, R.id.error_title, "field 'mErrorTitleView'");
        target.mErrorTitleView = finder.castView(view, R.id.error_title, "field 'mErrorTitleView'");
        view = finder.findRequiredView(source, R.id.error_message, "field 'mErrorMessageView'");
        target.mErrorMessageView = finder.castView(view, R.id.error_message, "field 'mErrorMessageView'");
        view = finder.findRequiredView(source, R.id.nearest, "field 'mNearestAtmView' and method 'findNearestAtm'");
        target.mNearestAtmView = finder.castView(view, R.id.nearest, "field 'mNearestAtmView'");
        // DebouncingOnClickListener drops clicks that come right after one it has just passed on,
        // so a quick double tap starts only one nearest-ATM request.
        view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.findNearestAtm();
      }
    });
        view = finder.findRequiredView(source, R.id.map_root, "field 'mMapRoot'");
        target.mMapRoot = finder.castView(view, R.id.map_root, "field 'mMapRoot'");
    }

    /**
     * Clears every field bind set, so the fragment holds no views from a destroyed layout.
     */
    @Override public void unbind(T target) {
        target.mErrorView = null;
        target.mErrorButton = null;
        target.mErrorTitleView = null;
        target.mErrorMessageView = null;
        target.mNearestAtmView = null;
        target.mMapRoot = null;
    }
}
