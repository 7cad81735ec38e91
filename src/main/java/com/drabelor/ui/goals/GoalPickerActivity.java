/*
 * Hosts a goal picker screen. onCreate reads the selected item, hidden item, Safe-To-Spend flag
 * and title resource from the launching Intent, sets the title, and hands the first three to a new
 * GoalPickerFragment placed in the fragment container. While resumed, the activity is registered
 * on the shared event bus. When a GoalSelectedEvent arrives, it returns that event's goal under
 * EXTRA_SELECTED_GOAL with RESULT_OK and finishes.
 */
package com.drabelor.ui.goals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.adapter.GoalPickerItem;
import com.drabelor.data.SFGoal;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.squareup.otto.Subscribe;

/**
 * Single-select goal picker that optionally allows selection of Safe-To-Spend.
 */
public class GoalPickerActivity extends SecureBaseFragmentActivity {

    /**
     * EXTRA_SELECTED_GOAL is the key of the result extra; the other four keys are read from the
     * launching Intent.
     */
    public static final String EXTRA_SHOW_STS = "com.drabelor.extra.SHOW_STS";
    public static final String EXTRA_SELECTED_ITEM = "com.drabelor.result.SELECTED_ITEM";
    public static final String EXTRA_SELECTED_GOAL = "com.drabelor.result.SELECTED_GOAL";
    public static final String EXTRA_HIDDEN_ITEM = "com.drabelor.extra.HIDDEN_ITEM";
    public static final String EXTRA_TITLE = "com.drabelor.extra.TITLE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.goal_picker);
        setSupportActionBar(R.id.toolbar);

        GoalPickerItem selectedItem = getIntent().getParcelableExtra(EXTRA_SELECTED_ITEM);
        GoalPickerItem hiddenItem = getIntent().getParcelableExtra(EXTRA_HIDDEN_ITEM);
        boolean showSts = getIntent().getBooleanExtra(EXTRA_SHOW_STS, false);
        // The extra holds a string resource id, not text; without it the title falls back to the
        // spend-goal picker label.
        int title = getIntent().getIntExtra(EXTRA_TITLE, R.string.label_spend_goal_picker);
        setTitle(title);

        Fragment goalPickerCsFragment = GoalPickerFragment.newInstance(selectedItem, hiddenItem,
                                                                       showSts);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace runs on every onCreate, including re-creation after a configuration change, so a
        // newly built fragment takes the container's place.
        fragmentTransaction.replace(R.id.fragment_container, goalPickerCsFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is tied to the resumed state, so selection events posted while paused do
        // not reach this activity.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onGoalSelected(GoalsEvents.GoalSelectedEvent event) {
        SFGoal selectedGoal = event.getGoal();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_GOAL, selectedGoal);
        setResult(RESULT_OK, intent);
        finish();
    }
}
