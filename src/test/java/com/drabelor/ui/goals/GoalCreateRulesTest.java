/*
 * Checks the goal creation flow's refusals and how it keeps its state across rotation, opening it
 * from the goals/create deep link. A blank name and an amount under $1.00 are refused in place. An
 * amount one cent over safe-to-spend goes on to an end date and a goal saved with nothing
 * contributed.
 */
package com.drabelor.ui.goals;

import android.app.Activity;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.widget.Keypad;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoalCreateRulesTest {

    @Test
    public void aBlankNameAndAnAmountUnderOneDollarAreRefusedAndMoreThanSafeToSpendAsksForAnEndDate() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/goals/create"));
        Activity create = host.pass(Duration.ofSeconds(1));

        // An empty name shows the name error and the flow stays on the name step, so "Car" can be
        // typed next.
        GoalCreateJobTest.typeName(host, create, "");
        assertTrue(AppHost.describe(create).contains(create.getString(R.string.goals_error_name)));
        GoalCreateJobTest.typeName(host, create, "Car");

        // 99 cents is one cent under the $1.00 minimum.
        GoalCreateJobTest.typeAmount(host, "99");
        assertTrue(AppHost.describe(create).contains(create.getString(R.string.pick_amount_error_min, "$1.00")));
        // One cent more than safe-to-spend skips "save it now?" for the end date.
        long safeToSpend = host.getBankApi().bank().balances().getLong("safe_to_spend");
        // Two deletes clear the two digits of "99" before the new amount.
        host.click(R.id.keypad_button_delete);
        host.click(R.id.keypad_button_delete);
        // For example, a safe_to_spend of 5000000 hundredths of a cent is 50000 cents, so "50001"
        // is typed.
        GoalCreateJobTest.typeAmount(host, String.valueOf(safeToSpend / 100 + 1));
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(1));
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(2));

        // No money moves when this goal is created, and the chosen end lies after its start.
        JSONObject goal = host.getBankApi().bank().goals().get(2);
        assertEquals("Car", goal.getString("name"));
        assertEquals(0, goal.getLong("contributed_amount"));
        assertTrue(goal.getLong("finish") > goal.getLong("start"));
    }

    @Test
    public void turningThePhoneKeepsTheAmountStepsKeypadAndTheNameTyped() throws Exception {
        // The flow shows once balances come; the app refetches them no sooner than 5 s (wall
        // clock) after another test's fetch.
        Thread.sleep(5100);
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/goals/create"));
        GoalCreateJobTest.typeName(host, host.pass(Duration.ofSeconds(1)), "Car");
        // Turned on the amount step, the screen keeps one keypad and its minimum.
        Activity turned = host.rotate();
        // Exactly one Keypad under the rotated window means the amount step was rebuilt without a
        // second copy.
        assertEquals(1, AppHost.find(turned.getWindow().getDecorView(), Keypad.class).size());
        GoalCreateJobTest.typeAmount(host, "99");
        assertTrue(AppHost.describe(turned).contains(turned.getString(R.string.pick_amount_error_min, "$1.00")));

        // Turned back, the goal is saved under the name typed before.
        host.rotate();
        // The keypad still holds "99" after turning back; it is cleared before typing "500", which
        // is $5.00.
        host.click(R.id.keypad_button_delete);
        host.click(R.id.keypad_button_delete);
        GoalCreateJobTest.typeAmount(host, "500");
        host.click(R.id.save_it_now_button);
        host.pass(Duration.ofSeconds(1));
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(2));
        // The name typed before both rotations reaches the bank.
        assertEquals("Car", host.getBankApi().bank().goals().get(2).getString("name"));
    }
}
