/*
 * Sets up a newly placed goal badge widget by launching GoalPickerActivity, with Safe-to-Spend
 * offered and a custom title, then storing the chosen goal id against the widget id. The widget
 * result is set to canceled first and raised to OK only after a pick is stored and the views
 * refreshed. In both cases the activity finishes once the picker returns.
 */
package com.drabelor.appwidget;

import android.content.Intent;
import android.os.Bundle;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.ui.goals.GoalPickerActivity;

/**
 * Lets the user pick the goal, or Safe-to-Spend, that a new goal badge shows. Leaving the picker
 * without a pick cancels the widget.
 */
public class GoalBadgeAppWidgetConfigurationActivity extends BaseAppWidgetConfigurationActivity {

    private static final String TAG = GoalBadgeAppWidget.ANALYTICS_TAG;

    private static final int PICK_GOAL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports canceled up front, so backing out of the picker, or leaving before any pick
        // arrives, leaves that result unless a later pick replaces it.
        setResultForWidget(RESULT_CANCELED);
        // On recreation the picker is already running and its result still returns here, so
        // launching it again would stack a second picker.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, GoalPickerActivity.class);
            intent.putExtra(GoalPickerActivity.EXTRA_SHOW_STS, true);
            intent.putExtra(GoalPickerActivity.EXTRA_TITLE, R.string.label_goal_badge_picker);
            startActivityForResult(intent, PICK_GOAL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_GOAL) {
            if (resultCode == RESULT_OK) {
                // A null goal is Safe-to-Spend.
                SFGoal goal = data.getParcelableExtra(GoalPickerActivity.EXTRA_SELECTED_GOAL);
                // The store maps the widget id to the goal id, or to null for Safe-to-Spend; the
                // view update that follows makes the new badge show that choice.
                GoalBadgeAppWidgetGoalStore.getInstance(this)
                        .addWidget(getAppWidgetId(), goal == null ? null : goal.getId());
                AppWidgetUtils.updateAppWidgetView(this, GoalBadgeAppWidget.class);
                setResultForWidget(RESULT_OK);
            }
            finish();
        }
    }

    @Override
    protected String getAnalyticsTag() {
        return TAG;
    }

}
