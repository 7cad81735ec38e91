/*
 * Moves money into goal g-1 and between goals, reading amounts from the bank's objects before and
 * after, since the bank updates them in place. openGoal is shared with GoalEditTest. Amounts are
 * typed in cents and kept at the bank in hundredths of a cent, so "2500" is $25.00 and 250000.
 */
package com.drabelor.ui.goals;

import android.app.Activity;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.PasscodeJobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoalTransferTest {

    /**
     * Opens the goal's deep link and lets two seconds pass for the detail to load.
     */
    static Activity openGoal(AppHost host, String id) {
        host.open(Uri.parse("simple://bank.example/goals/" + id));
        return host.pass(Duration.ofSeconds(2));
    }

    @Test
    public void moneyMovesFromSafeToSpendIntoTheGoal() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity detail = openGoal(host, "g-1");
        JSONObject goal = host.getBankApi().bank().goal("g-1");
        long contributed = goal.getLong("contributed_amount");
        long safeToSpend = host.getBankApi().bank().balances().getLong("safe_to_spend");

        host.click(R.id.transfer_button);
        host.pass(Duration.ofSeconds(1));
        // $25.00 leaves safe-to-spend and is added to the goal.
        PasscodeJobTest.enter(host, "2500");
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(1));

        assertEquals(contributed + 250000, goal.getLong("contributed_amount"));
        assertEquals(safeToSpend - 250000, host.getBankApi().bank().balances().getLong("safe_to_spend"));
        assertTrue(AppHost.describe(detail).contains(detail.getString(R.string.goals_transfer_completed)));
    }

    @Test
    public void moneyMovesToAnotherGoalAndARefusedTransferLeavesItWithItsMessage() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity detail = openGoal(host, "g-1");
        JSONObject from = host.getBankApi().bank().goal("g-1");
        JSONObject to = host.getBankApi().bank().goal("g-2");
        long fromContributed = from.getLong("contributed_amount");
        long toContributed = to.getLong("contributed_amount");

        host.click(R.id.transfer_button);
        // The selection button lets another goal be picked; direction_to with g-2's name makes g-2
        // the receiver.
        host.click(R.id.transfer_selection_button);
        host.pass(Duration.ofSeconds(1));
        host.click(R.id.transfer_direction_to);
        AppHost.clickText(detail.findViewById(android.R.id.list), to.getString("name"));
        host.pass(Duration.ofSeconds(1));
        // "200" is $2.00, 20000 at the bank, taken from g-1 and added to g-2.
        PasscodeJobTest.enter(host, "200");
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(1));
        assertEquals(fromContributed - 20000, from.getLong("contributed_amount"));
        assertEquals(toContributed + 20000, to.getLong("contributed_amount"));

        // Stopping the server makes the second transfer fail; the port is kept so the finally
        // restarts it where the app points.
        int port = URI.create(host.getBankApi().getBaseUri()).getPort();
        host.getBankApi().stop();
        try {
            host.click(R.id.transfer_button);
            PasscodeJobTest.enter(host, "100");
            host.click(R.id.submit_button);
            host.pass(Duration.ofSeconds(1));
        } finally {
            host.getBankApi().start(port);
        }
        // Only the first transfer counts against g-1; the refused one leaves it unchanged.
        assertEquals(fromContributed - 20000, from.getLong("contributed_amount"));
        assertTrue(AppHost.describe(detail).contains(detail.getString(R.string.error_goal_transfer_failed)));
    }
}
