/*
 * Generated ButterKnife binder that looks up six required views of PickLinkedAccountStepFragment
 * by id, assigns them to its fields, and nulls them again on unbind.
 */
package com.drabelor.ui.external_accounts;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.widget.ContentSwapLayout;
import com.drabelor.widget.RecyclerListView;

public class PickLinkedAccountStepFragment$$ViewBinder<T extends com.drabelor.ui.external_accounts.PickLinkedAccountStepFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call throws if its id is missing from the inflated view, and the quoted
   * field name is used in that error. mContentLayout and mEmptyView stay plain Views, so they are
   * assigned without a cast.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'mSwapLayout'");
    target.mSwapLayout = (ContentSwapLayout) finder.castView(view, R.id.container, "field 'mSwapLayout'");
    view = finder.findRequiredView(source, R.id.content_layout, "field 'mContentLayout'");
    target.mContentLayout = view;
    view = finder.findRequiredView(source, R.id.swipe_to_refresh, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.swipe_to_refresh, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (RecyclerListView) finder.castView(view, R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.empty_layout, "field 'mEmptyView'");
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.fab, "field 'mFab'");
    target.mFab = (FloatingActionButton) finder.castView(view, R.id.fab, "field 'mFab'");
  }

  /**
   * Called through ButterKnife.unbind in the fragment's onDestroyView, so the fragment keeps no
   * references to a destroyed view hierarchy.
   */
  @Override public void unbind(T target) {
    target.mSwapLayout = null;
    target.mContentLayout = null;
    target.mSwipeRefreshLayout = null;
    target.mListView = null;
    target.mEmptyView = null;
    target.mFab = null;
  }
}
