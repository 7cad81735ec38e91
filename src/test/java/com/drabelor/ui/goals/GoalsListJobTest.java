/*
 * Opens the goals list for the bank's starting goals, checks the header's count and that a goal
 * row opens GoalDetailActivity.
 */
package com.drabelor.ui.goals;

import android.app.Activity;
import android.widget.ListView;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GoalsListJobTest {

    @Test
    public void theStandInsGoalsAreListedAndOneOpensItsDetail() {
        AppHost host = new AppHost();
        host.signIn("1357");
        ListView list = GoalsListRulesTest.openList(host).getListView();
        // The header counts the two goals the bank holds; their rows follow it.
        assertEquals("2", ((android.widget.TextView) list.findViewById(R.id.goals_count)).getText().toString());

        // Position 0 is the count header, so 1 is the first goal row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        Activity detail = host.pass(Duration.ofSeconds(1));
        assertEquals(GoalDetailActivity.class, detail.getClass());
    }
}
