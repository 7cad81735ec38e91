/*
 * Binds the edit-location screen's views to the activity's fields and wires the submit button to
 * performSave. bind looks up each view by id in the source and casts it to the field's type.
 * unbind clears the same fields afterwards.
 */
package com.drabelor.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class EditLocationActivity$$ViewBinder<T extends EditLocationActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each required lookup passes a quoted description naming the field, which is used in the error
   * raised if the layout lacks that id. The submit button's description also names performSave
   * because that view gets the click listener too.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.address_form, "field 'mAddressForm'");
    target.mAddressForm = finder.castView(view, R.id.address_form, "field 'mAddressForm'");
    view = finder.findRequiredView(source, R.id.address_street, "field 'mAddressView'");
    target.mAddressView = finder.castView(view, R.id.address_street, "field 'mAddressView'");
    view = finder.findRequiredView(source, R.id.address_city, "field 'mCityView'");
    target.mCityView = finder.castView(view, R.id.address_city, "field 'mCityView'");
    view = finder.findRequiredView(source, R.id.address_state, "field 'mStateView'");
    target.mStateView = finder.castView(view, R.id.address_state, "field 'mStateView'");
    view = finder.findRequiredView(source, R.id.address_zip, "field 'mZipView'");
    target.mZipView = finder.castView(view, R.id.address_zip, "field 'mZipView'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
    target.mLoadingView = finder.castView(view, R.id.loading, "field 'mLoadingView'");
    view = finder.findRequiredView(source, R.id.submit_button, "field 'mSubmitButton' and method 'performSave'");
    target.mSubmitButton = finder.castView(view, R.id.submit_button, "field 'mSubmitButton'");
    // ButterKnife's debouncing listener filters rapid repeat clicks, so one burst of taps calls
    // performSave once rather than finishing the activity several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.performSave();
      }
    });
    view = finder.findRequiredView(source, R.id.error_title, "field 'mErrorTitleView'");
    target.mErrorTitleView = finder.castView(view, R.id.error_title, "field 'mErrorTitleView'");
    view = finder.findRequiredView(source, R.id.error, "field 'mErrorView'");
    target.mErrorView = finder.castView(view, R.id.error, "field 'mErrorView'");
    view = finder.findRequiredView(source, R.id.error_message, "field 'mErrorMessageView'");
    target.mErrorMessageView = finder.castView(view, R.id.error_message, "field 'mErrorMessageView'");
    view = finder.findRequiredView(source, R.id.error_button, "field 'mErrorButton'");
    target.mErrorButton = finder.castView(view, R.id.error_button, "field 'mErrorButton'");
    view = finder.findRequiredView(source, R.id.map_root, "field 'mMapRoot'");
    target.mMapRoot = finder.castView(view, R.id.map_root, "field 'mMapRoot'");
  }

  /**
   * Nulls all twelve fields that bind set, so the target stops holding views. The click listener
   * stays on the submit button view itself.
   */
  @Override public void unbind(T target) {
    target.mAddressForm = null;
    target.mAddressView = null;
    target.mCityView = null;
    target.mStateView = null;
    target.mZipView = null;
    target.mLoadingView = null;
    target.mSubmitButton = null;
    target.mErrorTitleView = null;
    target.mErrorView = null;
    target.mErrorMessageView = null;
    target.mErrorButton = null;
    target.mMapRoot = null;
  }
}
