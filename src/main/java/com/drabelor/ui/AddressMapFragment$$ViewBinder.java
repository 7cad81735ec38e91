/*
 * Fills AddressMapFragment's view fields from a source view by resource id, casting each view to
 * the field's type, and attaches a debounced click listener on the address view that calls
 * onAddressClick. findRequiredView takes a text that names the field or method, for use in its
 * error when an id is missing. unbind sets the same nine fields back to null and does not remove
 * the click listener.
 */
package com.drabelor.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class AddressMapFragment$$ViewBinder<T extends com.drabelor.ui.AddressMapFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.map, "field 'mMapView'");
    target.mMapView = finder.castView(view, R.id.map, "field 'mMapView'");
    view = finder.findRequiredView(source, R.id.map_group, "field 'mMapViewGroup'");
    target.mMapViewGroup = finder.castView(view, R.id.map_group, "field 'mMapViewGroup'");
    view = finder.findRequiredView(source, R.id.error, "field 'mErrorView'");
    // No cast here because the error field is declared as a plain View.
    target.mErrorView = view;
    view = finder.findRequiredView(source, R.id.error_title, "field 'mErrorTitleView'");
    target.mErrorTitleView = finder.castView(view, R.id.error_title, "field 'mErrorTitleView'");
    view = finder.findRequiredView(source, R.id.error_message, "field 'mErrorMessageView'");
    target.mErrorMessageView = finder.castView(view, R.id.error_message, "field 'mErrorMessageView'");
    view = finder.findRequiredView(source, R.id.error_button, "field 'mErrorButton'");
    target.mErrorButton = finder.castView(view, R.id.error_button, "field 'mErrorButton'");
    view = finder.findRequiredView(source, R.id.map_loading, "field 'mLoadingView'");
    target.mLoadingView = finder.castView(view, R.id.map_loading, "field 'mLoadingView'");
    view = finder.findRequiredView(source, R.id.map_address_group, "field 'mAddressViewGroup'");
    target.mAddressViewGroup = finder.castView(view, R.id.map_address_group, "field 'mAddressViewGroup'");
    view = finder.findRequiredView(source, R.id.map_address, "field 'mAddressView' and method 'onAddressClick'");
    target.mAddressView = finder.castView(view, R.id.map_address, "field 'mAddressView'");
    // The listener goes on the same view that was just stored in mAddressView; the debouncing
    // wrapper passes the click on to doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onAddressClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mMapView = null;
    target.mMapViewGroup = null;
    target.mErrorView = null;
    target.mErrorTitleView = null;
    target.mErrorMessageView = null;
    target.mErrorButton = null;
    target.mLoadingView = null;
    target.mAddressViewGroup = null;
    target.mAddressView = null;
  }
}
