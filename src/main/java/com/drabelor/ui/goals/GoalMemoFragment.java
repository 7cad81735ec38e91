package com.drabelor.ui.goals;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.widget.EditText;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.ui.pickers.PickTextFragment;
import com.squareup.otto.Subscribe;

/**
 * Edits a goal's memo in the goal detail screen, which saves it through its own button and reads
 * it back with getGoalMemo().
 */
public class GoalMemoFragment extends PickTextFragment {

    public static GoalMemoFragment newInstance() {
        return new GoalMemoFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.goals_add_memo);
        hideSubmitButton();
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
     * The keyboard's done action hands the memo to the detail screen.
     */
    @Override
    protected void onSave() {
        BusProvider.getInstance().post(new GoalsEvents.GoalMemoSelectedEvent(getText()));
    }

    @Override
    protected void configureEditText(@NonNull EditText view) {
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    /**
     * Only an empty field is filled, so typing survives a later event.
     */
    @Subscribe
    public void onModifiedGoalAvailable(GoalsEvents.ModifiedGoalAvailableEvent event) {
        if (getText().length() == 0) {
            setText(event.getGoal().getMemo());
        }
    }

    public CharSequence getGoalMemo() {
        return getText();
    }
}
