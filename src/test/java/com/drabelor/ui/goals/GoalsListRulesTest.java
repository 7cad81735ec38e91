/*
 * Covers the goals list's sort choice, its error blinder with retry, and its header after
 * returning from another drawer section. openList opens the goals deep link and finds the list
 * fragment; other goal tests share it. firstGoal reads the top goal row below the header. Changes
 * made at the bank with put come before the list fetches, so the screen shows them.
 */
package com.drabelor.ui.goals;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.ui.DrawerJobTest;
import com.drabelor.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoalsListRulesTest {

    /**
     * Two seconds pass before the scan; the last GoalsListFragment found wins, and null comes back
     * if there is none.
     */
    static GoalsListFragment openList(AppHost host) {
        FragmentActivity screen = (FragmentActivity) host.open(Uri.parse("simple://bank.example/goals"));
        host.pass(Duration.ofSeconds(2));
        GoalsListFragment goals = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GoalsListFragment) {
                goals = (GoalsListFragment) fragment;
            }
        }
        return goals;
    }

    private static String firstGoal(GoalsListFragment goals) {
        ListView list = goals.getListView();
        // Position 0 holds the count header, so 1 is the first goal; the cast fails if that row is
        // not an SFGoal.
        return ((SFGoal) list.getItemAtPosition(1)).getName();
    }

    @Test
    public void theChosenSortOrderIsAppliedAndKept() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Renaming g-2 before the list opens lets the two orders be told apart by name.
        host.getBankApi().bank().goal("g-2").put("name", "Zebra fund");
        GoalsListFragment goals = openList(host);
        // By date, the completed goal comes first.
        assertEquals("Zebra fund", firstGoal(goals));

        goals.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_sort));
        host.settle();
        // Item 1 of the sort dialog puts "Vacation" first; settle runs the work left pending by
        // the menu and by the click.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        host.settle();
        assertEquals("Vacation", firstGoal(goals));

        // A fresh openList shows the same order, so the choice outlives the fragment.
        assertEquals("Vacation", firstGoal(openList(host)));
    }

    @Test
    public void aFailedFirstLoadShowsTheBlinderAndATapRetries() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        int port = URI.create(host.getBankApi().getBaseUri()).getPort();
        // The server is down only while openList runs, so the first load fails; the finally
        // restarts it on the same port so the retry can reach it.
        host.getBankApi().stop();
        GoalsListFragment goals;
        try {
            goals = openList(host);
        } finally {
            host.getBankApi().start(port);
        }
        assertTrue(goals.isBlinderShowing());
        TextView message = (TextView) goals.getView().findViewById(R.id.message);
        assertEquals(goals.getString(R.string.error_network_short), message.getText().toString());

        // Clicking the blinder's view starts the retry; three seconds pass before the list is
        // read.
        goals.getChildFragmentManager().findFragmentById(R.id.blinder_container).getView().performClick();
        host.pass(Duration.ofSeconds(3));
        assertEquals("New bike", firstGoal(goals));
        assertFalse(goals.isBlinderShowing());
    }

    @Test
    public void backFromAnotherSectionTheHeaderShowsTheGoalsAsTheyAreNow() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        DrawerJobTest.click(host, main, R.id.drawer_item_goals);
        DrawerJobTest.click(host, main, R.id.drawer_item_support);
        // g-1 is archived at the bank while the goals section is not on screen.
        host.getBankApi().bank().goal("g-1").put("archived", true);
        // Goals are refetched no sooner than 5 s (wall clock) after the last fetch.
        Thread.sleep(5100);
        DrawerJobTest.click(host, main, R.id.drawer_item_goals);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Child 0 of the list is the header; archiving one of the two goals leaves "1".
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.goals_count)).getText().toString());
    }
}
