/*
 * Renames a goal from its detail screen, opened from the goals list, and checks the name at the
 * bank and which fragment is showing. A whitespace-only name keeps the name fragment up and leaves
 * the bank's name unchanged. A real name goes to the bank and brings back the detail fragment.
 */
package com.drabelor.ui.goals;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.data.SFGoal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GoalRenameTest {

    /**
     * The done action submits the name; a second then passes for the bank's answer.
     */
    private static void typeAndFinish(AppHost host, Activity screen, String text) {
        EditText field = (EditText) screen.findViewById(R.id.edit_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.pass(Duration.ofSeconds(1));
    }

    @Test
    public void theKeyboardsDoneRenamesTheGoalAtTheBankButNotToBlank() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        ListView rows = GoalsListRulesTest.openList(host).getListView();
        // Position 0 is the list header, so 1 is the first goal row; getView builds a fresh row to
        // pass with the click.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));
        FragmentActivity detail = (FragmentActivity) host.pass(Duration.ofSeconds(1));
        // The detail screen carries the goal in its intent, and its id finds the bank's object for
        // the same goal.
        SFGoal goal = detail.getIntent().getParcelableExtra("com.drabelor.extra.GOAL");
        JSONObject atBank = host.getBankApi().bank().goal(goal.getId());
        String name = atBank.getString("name");

        host.click(R.id.name);
        typeAndFinish(host, detail, "   ");
        // A blank name is refused and the name screen stays.
        assertEquals(name, atBank.getString("name"));
        assertEquals(GoalNameFragment.class, current(detail).getClass());

        typeAndFinish(host, detail, "Beach trip");
        assertEquals("Beach trip", atBank.getString("name"));
        assertEquals(GoalDetailFragment.class, current(detail).getClass());
    }

    /**
     * Returns the last visible fragment in the manager's list, skipping null entries, or null when
     * none is visible.
     */
    private static Fragment current(FragmentActivity activity) {
        Fragment shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                shown = fragment;
            }
        }
        return shown;
    }
}
