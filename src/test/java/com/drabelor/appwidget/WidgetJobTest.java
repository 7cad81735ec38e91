package com.drabelor.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.goals.GoalCreateActivity;
import com.drabelor.ui.goals.GoalDetailActivity;
import com.drabelor.ui.goals.GoalPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

    /**
     * Shadows the current application's AppWidgetManager, so the widgets created here are the ones
     * the app's providers update.
     */
    static ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /**
     * Throws ClassCastException if the id names something other than a TextView, and
     * NullPointerException if the widget lacks it.
     */
    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void recentGoalsShowSafeToSpendAndTheGoalsAndATapOpensOne() throws Exception {
        // The other test may have fetched the goals within the app's 5 s (wall clock) limit.
        Thread.sleep(5100);
        AppHost host = new AppHost();
        host.signIn("1357");
        // One goal only, so the second slot offers a new one.
        host.getBankApi().bank().goal("g-2").put("archived", true);
        int id = launcher().createWidget(RecentGoalsAppWidget.class, R.layout.widget_recent_goals_active);
        // Two seconds of host time let the widget fetch and update before its views are read.
        host.pass(Duration.ofSeconds(2));

        View widget = launcher().getViewFor(id);
        assertEquals("Vacation", text(widget, R.id.first_goal_label));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.second_goal_gone_label).getVisibility());
        String safeToSpend = text(widget, R.id.balance_safe_to_spend);
        long units = host.getBankApi().bank().balances().getLong("safe_to_spend");
        // The test takes whole units as units / 10000, so 12340000 units give "1,234". The shown
        // text keeps only digits, commas and dots, then drops the first dot and everything after
        // it, so "$1,234.00" also becomes "1,234".
        assertEquals(String.format("%,d", units / 10000), safeToSpend.replaceAll("[^0-9,.]", "").replaceAll("\\..*", ""));

        widget.findViewById(R.id.first_goal_group).performClick();
        // pass returns the activity in front once the time has passed; here that is the goal the
        // first slot opened.
        Activity goal = host.pass(Duration.ofSeconds(2));
        assertEquals(GoalDetailActivity.class, goal.getClass());
        // The second slot shows its gone label, so a tap there starts goal creation instead.
        widget.findViewById(R.id.second_goal_group).performClick();
        assertEquals(GoalCreateActivity.class, host.pass(Duration.ofSeconds(2)).getClass());
    }

    @Test
    public void aGoalBadgeShowsTheGoalPickedWhenItIsPlacedAndLeavingThePickerCancelsIt() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        int id = launcher().createWidget(GoalBadgeAppWidget.class, R.layout.widget_badge_active);
        // Placing a badge starts its configuration activity, which hands over to the goal picker.
        Activity picker = configure(host, id);
        assertEquals(GoalPickerActivity.class, picker.getClass());
        AppHost.clickText(picker.findViewById(android.R.id.list), "Vacation");
        host.pass(Duration.ofSeconds(1));

        // OK with the widget's id is the result the launcher reads as a completed configuration.
        assertEquals(Activity.RESULT_OK, host.getOutsideResult().getResultCode());
        assertEquals(id, host.getOutsideResult().getResultData().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("Vacation", text(launcher().getViewFor(id), R.id.label_goal));

        // A second badge with its own id, so its cancelled result can't be mistaken for the first
        // badge's.
        int other = launcher().createWidget(GoalBadgeAppWidget.class, R.layout.widget_badge_active);
        configure(host, other).onBackPressed();
        host.pass(Duration.ofSeconds(1));
        // Backing out of the picker reports CANCELED and still carries the second widget's id.
        assertEquals(Activity.RESULT_CANCELED, host.getOutsideResult().getResultCode());
        assertEquals(other, host.getOutsideResult().getResultData().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Starts the badge's configuration as the launcher does when the widget is placed; it opens the picker. */
    private static Activity configure(AppHost host, int id) {
        // The id extra is what the result sent back to the launcher must echo, as the callers
        // check through getOutsideResult.
        host.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), GoalBadgeAppWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Two seconds let the configuration activity pass on to the picker, which pass then
        // returns.
        return host.pass(Duration.ofSeconds(2));
    }
}
