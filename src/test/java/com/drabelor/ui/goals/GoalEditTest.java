/*
 * Edits goal g-1 from its detail screen and checks each change on the bank's object for that goal.
 * Pause, resume, a new target and a new end date go to the bank in turn. A spent transaction opens
 * its own detail and archiving closes the screen. With the bank server stopped, a refused pause
 * shows a toast.
 */
package com.drabelor.ui.goals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.PasscodeJobTest;
import com.drabelor.ui.transaction.TransactionDetailActivity;
import com.simple.android.lunatic.MonthGridTest;
import com.simple.android.lunatic.SimpleMonthView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoalEditTest {

    @Test
    public void pauseResumeANewTargetAndANewEndDateReachTheBank() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity detail = GoalTransferTest.openGoal(host, "g-1");
        JSONObject goal = host.getBankApi().bank().goal("g-1");

        // Each change is checked right after its click, with no time passed in between.
        host.click(R.id.pause_button);
        assertTrue(goal.getBoolean("paused"));
        host.click(R.id.resume_button);
        assertFalse(goal.getBoolean("paused"));

        host.click(R.id.change_target_button);
        // The picker starts at the present target: a long press on delete clears it.
        PasscodeJobTest.retypeAmount(host, detail, "2000");
        assertEquals(200000, goal.getLong("target_amount"));

        long finish = goal.getLong("finish");
        host.click(R.id.date);
        // A day in the third week of the month after the one shown first.
        MonthGridTest.tap(AppHost.find(detail.findViewById(R.id.fragment_container), SimpleMonthView.class).get(1), 3, 2);
        host.pass(Duration.ofSeconds(1));
        String daily = ((TextView) detail.findViewById(R.id.helper_button_label)).getText().toString();
        // The label is given as the assertion's message, so a failure shows what the button said.
        assertTrue(daily, daily.matches(".*\\$[0-9.]+.*"));
        host.click(R.id.helper_button);
        // Only a change is checked, since the exact day depends on the month shown first.
        assertNotEquals(finish, goal.getLong("finish"));
    }

    @Test
    public void aSpentTransactionOpensItsDetailAndArchivingLeavesTheGoal() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        String spent = host.getBankApi().bank().newestTransaction().getString("uuid");
        // The newest transaction is marked spent from g-1 before the detail opens, so it is the
        // first row of the spent list.
        host.getBankApi().bank().spend("g-1", spent);
        Activity detail = GoalTransferTest.openGoal(host, "g-1");

        ((ViewGroup) detail.findViewById(R.id.spent_transaction_list)).getChildAt(0).performClick();
        Activity transaction = host.pass(Duration.ofSeconds(1));
        assertEquals(TransactionDetailActivity.class, transaction.getClass());
        // The transaction screen is opened by a link whose last path segment is the uuid.
        assertEquals(spent, transaction.getIntent().getData().getLastPathSegment());

        // Finishing the transaction screen brings the goal's detail back before its menu is used.
        transaction.finish();
        host.pass(Duration.ofSeconds(1));
        shadowOf(detail).clickMenuItem(R.id.archive_goal);
        host.pass(Duration.ofSeconds(1));
        assertTrue(detail.isFinishing());
        assertTrue(host.getBankApi().bank().goal("g-1").getBoolean("archived"));
    }

    @Test
    public void aRefusedEditShowsItsMessageAndTheBankKeepsTheGoal() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity detail = GoalTransferTest.openGoal(host, "g-1");
        // The port is kept so the server comes back where the app already points; the finally
        // restarts it even if the click throws.
        int port = URI.create(host.getBankApi().getBaseUri()).getPort();
        host.getBankApi().stop();
        try {
            host.click(R.id.pause_button);
        } finally {
            host.getBankApi().start(port);
        }
        assertEquals(detail.getString(R.string.error_goal_update_failed), ShadowToast.getTextOfLatestToast());
        // The refused pause leaves the goal unpaused at the bank.
        assertFalse(host.getBankApi().bank().goal("g-1").getBoolean("paused"));
    }
}
