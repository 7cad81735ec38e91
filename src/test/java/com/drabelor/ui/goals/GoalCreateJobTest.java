/*
 * Creates a goal from the goals list and checks it at the bank and in the list header. Its
 * typeName and typeAmount helpers step through the same flow for GoalCreateRulesTest.
 */
package com.drabelor.ui.goals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.PasscodeJobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GoalCreateJobTest {

    /**
     * The done action on the field is what submits the name step; the second that passes lets the
     * next step appear.
     */
    static void typeName(AppHost host, Activity screen, String name) {
        EditText field = (EditText) screen.findViewById(R.id.edit_text);
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.pass(Duration.ofSeconds(1));
    }

    /**
     * The digits are cents, so "50000" is $500.00; the amount step is submitted and a second
     * passes.
     */
    static void typeAmount(AppHost host, String digits) {
        PasscodeJobTest.enter(host, digits);
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(1));
    }

    @Test
    public void aGoalSavedNowReachesTheBankAndTheList() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        GoalsListRulesTest.openList(host);
        host.click(R.id.fab);
        Activity create = host.pass(Duration.ofSeconds(2));
        assertEquals(GoalCreateActivity.class, create.getClass());
        long safeToSpend = host.getBankApi().bank().balances().getLong("safe_to_spend");

        typeName(host, create, "Laptop");
        typeAmount(host, "50000");
        // Saving now puts the whole target in the goal at once and takes it from safe-to-spend.
        host.click(R.id.save_it_now_button);
        host.pass(Duration.ofSeconds(1));
        host.click(R.id.submit_button);
        Activity back = host.pass(Duration.ofSeconds(2));

        // The bank starts with two goals, so index 2 is the new one.
        JSONObject goal = host.getBankApi().bank().goals().get(2);
        assertEquals("Laptop", goal.getString("name"));
        assertEquals(goal.getLong("target_amount"), goal.getLong("contributed_amount"));
        assertEquals(safeToSpend - goal.getLong("target_amount"), host.getBankApi().bank().balances().getLong("safe_to_spend"));
        assertEquals(GoalsListActivity.class, back.getClass());
        // The list header counts the goals, now three.
        assertEquals("3", ((android.widget.TextView) back.findViewById(R.id.goals_count)).getText().toString());
    }
}
