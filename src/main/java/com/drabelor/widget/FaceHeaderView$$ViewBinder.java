/*
 * Assigns FaceHeaderView's three annotated view fields by id when ButterKnife.bind runs;
 * findRequiredView fails if a view is absent, and the field name string labels that error. unbind
 * sets the same fields back to null.
 */
package com.drabelor.widget;

import android.view.View;

import butterknife.ButterKnife;

import com.drabelor.R;

public class FaceHeaderView$$ViewBinder<T extends com.drabelor.widget.FaceHeaderView> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.contact_face, "field 'mFace'");
        target.mFace = finder.castView(view, R.id.contact_face, "field 'mFace'");
        view = finder.findRequiredView(source, R.id.contact_name, "field 'mName'");
        target.mName = finder.castView(view, R.id.contact_name, "field 'mName'");
        view = finder.findRequiredView(source, R.id.contact_status, "field 'mStatus'");
        target.mStatus = finder.castView(view, R.id.contact_status, "field 'mStatus'");
    }

    @Override
    public void unbind(T target) {
        // Clearing the fields drops the target's references to the inflated views.
        target.mFace = null;
        target.mName = null;
        target.mStatus = null;
    }
}
