/*
 * Shows the year list by inflating a YearPickerView and passing it the shared date picker session.
 * The session may arrive before or after the view is created, so each path hands it over once both
 * the session and the view exist.
 */
package com.simple.android.lunatic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.jetbrains.annotations.NotNull;

/**
 * This displays a list of the years.
 */
public class YearPickerFragment extends Fragment {
    private YearPickerView mYearPickerView;
    private DatePickerSession mSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.year_picker_fragment, container, false);
        // The cast requires the inflated layout's root to be a YearPickerView.
        mYearPickerView = (YearPickerView) v.getRootView();

        if (mSession != null) {
            mYearPickerView.setSession(mSession);
        }
        return v;
    }

    /**
     * Called before onCreateView, the session is only stored here and handed to the view when it
     * is created.
     */
    public void setSession(@NotNull DatePickerSession session) {
        mSession = session;
        if (mYearPickerView != null) {
            mYearPickerView.setSession(session);
        }
    }
}
