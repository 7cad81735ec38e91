/*
 * Shows a DayPickerView for a DatePickerSession. The session may be set before or after the view
 * is created, and whichever happens second passes it to the view. jumpToSelected and
 * scrollToSelected both need the view created and a session set.
 */
package com.simple.android.lunatic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.jetbrains.annotations.NotNull;

public class DayPickerFragment extends Fragment {
    private DatePickerSession mSession;
    private DayPickerView mDayPickerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.day_picker_fragment, container, false);
        // The inflated view is not attached, so getRootView returns it unchanged. The layout's
        // root element must therefore be a DayPickerView.
        mDayPickerView = (DayPickerView) root.getRootView();
        if(mSession != null) mDayPickerView.setSession(mSession);
        return root;
    }

    public void jumpToSelected(){
        mDayPickerView.goTo(mSession.getSelectedDate(), false, false, false);
    }

    public void scrollToSelected(){
        // Differs from jumpToSelected only in passing true as the second argument to goTo.
        mDayPickerView.goTo(mSession.getSelectedDate(), true, false, false);
    }

    public void setSession(@NotNull DatePickerSession session) {
        mSession = session;
        if(mDayPickerView != null) mDayPickerView.setSession(session);
    }
}
