/*
 * Wires MarketingTourActivity to its inflated layout. bind looks up eight views by id in the
 * source, casts each to its field's type and stores it on the target, then gives three buttons
 * click listeners that call the target's handler methods. unbind clears the same eight fields.
 * bind must run after the layout is set and before any bound field is read.
 */
package com.drabelor.ui.tour;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;

public class MarketingTourActivity$$ViewBinder<T extends MarketingTourActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error containing the quoted description when the id is
    // absent, so every view listed here must exist in the source. castView then converts the view
    // to the declared type of the field it fills.
    view = finder.findRequiredView(source, R.id.wallpaper, "field 'mWallpaperView'");
    target.mWallpaperView = finder.castView(view, R.id.wallpaper, "field 'mWallpaperView'");
    view = finder.findRequiredView(source, R.id.masthead_group, "field 'mMastheadViewGroup'");
    target.mMastheadViewGroup = finder.castView(view, R.id.masthead_group, "field 'mMastheadViewGroup'");
    view = finder.findRequiredView(source, R.id.primary_header, "field 'mPrimaryHeaderView'");
    target.mPrimaryHeaderView = finder.castView(view, R.id.primary_header, "field 'mPrimaryHeaderView'");
    view = finder.findRequiredView(source, R.id.view_pager_indicator, "field 'mViewPagerIndicatorView'");
    target.mViewPagerIndicatorView = finder.castView(view, R.id.view_pager_indicator, "field 'mViewPagerIndicatorView'");
    view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.footer_group, "field 'mFooterViewGroup'");
    target.mFooterViewGroup = finder.castView(view, R.id.footer_group, "field 'mFooterViewGroup'");
    view = finder.findRequiredView(source, R.id.footer_group_start, "field 'mFooterViewGroupStart'");
    target.mFooterViewGroupStart = finder.castView(view, R.id.footer_group_start, "field 'mFooterViewGroupStart'");
    view = finder.findRequiredView(source, R.id.footer_group_end, "field 'mFooterViewGroupEnd'");
    target.mFooterViewGroupEnd = finder.castView(view, R.id.footer_group_end, "field 'mFooterViewGroupEnd'");
    view = finder.findRequiredView(source, R.id.sign_in_button, "method 'onSignInButtonClick'");
    // DebouncingOnClickListener ignores a click that arrives while an earlier debounced click is
    // still being handled, so a fast double tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onSignInButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.get_started_button, "method 'onGetStartedButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onGetStartedButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.get_simple_button, "method 'onGetSimpleButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onGetSimpleButtonClick();
      }
    });
  }

  /**
   * Only the eight view fields are nulled here. The click listeners attached in bind stay on their
   * views.
   */
  @Override public void unbind(T target) {
    target.mWallpaperView = null;
    target.mMastheadViewGroup = null;
    target.mPrimaryHeaderView = null;
    target.mViewPagerIndicatorView = null;
    target.mViewPager = null;
    target.mFooterViewGroup = null;
    target.mFooterViewGroupStart = null;
    target.mFooterViewGroupEnd = null;
  }
}
