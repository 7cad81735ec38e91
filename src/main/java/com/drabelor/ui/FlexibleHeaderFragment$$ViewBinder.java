/*
 * Wires the views of a FlexibleHeaderFragment's inflated layout into its fields and sends click
 * and long-click events on the header and title containers to the fragment's handler methods. bind
 * looks up each view by id and fails if a view is missing or has the wrong type. unbind clears
 * every field again once the fragment's view is torn down, so the fragment no longer holds those
 * views.
 */
package com.drabelor.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.drabelor.R;
import com.drabelor.widget.ObservableScrollView;

/**
 * ButterKnife pairs this class with its target by the target's class name plus the $$ViewBinder
 * suffix. It runs bind from ButterKnife.bind in onCreateView and unbind from ButterKnife.unbind in
 * onDestroyView.
 */
public class FlexibleHeaderFragment$$ViewBinder<T extends FlexibleHeaderFragment> implements ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, final Object source)
    {
        View view;
        // The description string only names the binding in the error raised when the id is absent
        // or castView finds the wrong type.
        view = (View) finder.findRequiredView(source, R.id.scroll_view, "field 'mScrollView'");
        target.mScrollView = (ObservableScrollView) finder.castView(view, R.id.scroll_view, "field 'mScrollView'");

        // One lookup serves the field and both listeners, which is why the description names all
        // three bindings.
        view = (View) finder.findRequiredView(source, R.id.header_container, "field 'mHeaderContainer', method 'onHeaderClick', and method 'onHeaderLongClick'");
        target.mHeaderContainer = (FrameLayout) finder.castView(view, R.id.header_container, "field 'mHeaderContainer'");
        // The debouncing listener filters out a rapid repeat click before it reaches
        // onHeaderClick.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(final View v)
            {
                target.onHeaderClick();
            }
        });
        // The handler's return value is passed through: true consumes the long press, and false
        // lets the press also produce a normal click on release.
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(final View v)
            {
                return target.onHeaderLongClick();
            }
        });

        view = (View) finder.findRequiredView(source, R.id.header_image, "field 'mHeaderImage'");
        target.mHeaderImage = (ImageView) finder.castView(view, R.id.header_image, "field 'mHeaderImage'");

        view = (View) finder.findRequiredView(source, R.id.header_background_protection, "field 'mHeaderBackgroundProtection'");
        // Fields typed as plain View need no castView step, so the found view is assigned
        // directly.
        target.mHeaderBackgroundProtection = view;

        view = (View) finder.findRequiredView(source, R.id.title_container, "field 'mTitleContainer', method 'onTitleBarClick', and method 'onTitleBarLongClick'");
        target.mTitleContainer = (RelativeLayout) finder.castView(view, R.id.title_container, "field 'mTitleContainer'");
        // Same click and long-click wiring as the header container, routed to the title bar
        // handlers.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(final View v)
            {
                target.onTitleBarClick();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(final View v)
            {
                return target.onTitleBarLongClick();
            }
        });

        view = (View) finder.findRequiredView(source, R.id.title_background, "field 'mTitleBackground'");
        target.mTitleBackground = view;

        view = (View) finder.findRequiredView(source, R.id.title_contents, "field 'mTitleContents'");
        target.mTitleContents = view;

        view = (View) finder.findRequiredView(source, R.id.title_divider, "field 'mTitleDivider'");
        target.mTitleDivider = view;

        view = (View) finder.findRequiredView(source, R.id.title_progress_bar, "field 'mTitleProgressBar'");
        target.mTitleProgressBar = view;

        view = (View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'mToolbar'");

        view = (View) finder.findRequiredView(source, R.id.title, "field 'mTitle'");
        target.mTitle = (TextView) finder.castView(view, R.id.title, "field 'mTitle'");

        view = (View) finder.findRequiredView(source, R.id.subtitle, "field 'mSubtitle'");
        target.mSubtitle = (TextView) finder.castView(view, R.id.subtitle, "field 'mSubtitle'");

        view = (View) finder.findRequiredView(source, R.id.contact_face, "field 'mContactFace'");
        target.mContactFace = (ImageView) finder.castView(view, R.id.contact_face, "field 'mContactFace'");

        view = (View) finder.findRequiredView(source, R.id.content_container, "field 'mContentContainer'");
        target.mContentContainer = (FrameLayout) finder.castView(view, R.id.content_container, "field 'mContentContainer'");
    }

    @Override
    public void unbind(final T target)
    {
        // Only the fields are cleared. The listeners set in bind stay attached to the views
        // themselves.
        target.mScrollView = null;
        target.mHeaderContainer = null;
        target.mHeaderImage = null;
        target.mHeaderBackgroundProtection = null;
        target.mTitleContainer = null;
        target.mTitleBackground = null;
        target.mTitleContents = null;
        target.mTitleDivider = null;
        target.mTitleProgressBar = null;
        target.mToolbar = null;
        target.mTitle = null;
        target.mSubtitle = null;
        target.mContactFace = null;
        target.mContentContainer = null;
    }
}
