package com.drabelor.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.goals.GoalCreateActivity;
import com.drabelor.ui.goals.GoalDetailActivity;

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

    static ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void recentGoalsShowSafeToSpendAndTheGoalsAndATapOpensOne() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // One goal only, so the second slot offers a new one.
        host.getBankApi().bank().goal("g-2").put("archived", true);
        int id = launcher().createWidget(RecentGoalsAppWidget.class, R.layout.widget_recent_goals_active);
        host.pass(Duration.ofSeconds(2));

        View widget = launcher().getViewFor(id);
        assertEquals("Vacation", text(widget, R.id.first_goal_label));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.second_goal_gone_label).getVisibility());
        String safeToSpend = text(widget, R.id.balance_safe_to_spend);
        long units = host.getBankApi().bank().balances().getLong("safe_to_spend");
        assertEquals(String.format("%,d", units / 10000), safeToSpend.replaceAll("[^0-9,.]", "").replaceAll("\\..*", ""));

        widget.findViewById(R.id.first_goal_group).performClick();
        Activity goal = host.pass(Duration.ofSeconds(2));
        assertEquals(GoalDetailActivity.class, goal.getClass());
        widget.findViewById(R.id.second_goal_group).performClick();
        assertEquals(GoalCreateActivity.class, host.pass(Duration.ofSeconds(2)).getClass());
    }
}
