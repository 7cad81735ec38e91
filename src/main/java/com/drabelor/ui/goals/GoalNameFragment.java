package com.drabelor.ui.goals;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.ui.pickers.PickTextFragment;
import com.squareup.otto.Subscribe;

/**
 * Renames a goal in the goal detail screen, which reads the name back with getGoalName().
 */
public class GoalNameFragment extends PickTextFragment {
    private static final String ARG_HIDE_SUBMIT_BUTTON = "hide-submit-button";

    /**
     * @param hideSubmitButton true when the host saves through a button of its own.
     */
    public static GoalNameFragment newInstance(boolean hideSubmitButton) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_HIDE_SUBMIT_BUTTON, hideSubmitButton);

        GoalNameFragment fragment = new GoalNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.goals_name_header);
        setHint(R.string.goal_name_hint);
        if (getArguments().getBoolean(ARG_HIDE_SUBMIT_BUTTON)) {
            hideSubmitButton();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * The keyboard's done action hands the name to the detail screen.
     */
    @Override
    protected void onSave() {
        BusProvider.getInstance().post(new GoalsEvents.GoalNameSelectedEvent(getText()));
    }

    @Override
    protected void configureEditText(@NonNull EditText view) {
        view.setSingleLine(true);
        view.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * The goal, with any unsaved edits, arrives from the host's producer when this registers.
     * Only an empty field is filled, so typing survives a later event.
     */
    @Subscribe
    public void onModifiedGoalAvailable(GoalsEvents.ModifiedGoalAvailableEvent event) {
        if (getText().length() == 0) {
            setText(event.getGoal().getName());
        }
    }

    public CharSequence getGoalName() {
        return getText();
    }
}
