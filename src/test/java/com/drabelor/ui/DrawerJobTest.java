/*
 * Walks the main screen's navigation drawer. Each section item must swap its fragment into
 * R.id.content_frame, while the settings item opens SettingsActivity instead. The public click
 * helper is also used by AtmFinderJobTest to reach the ATM finder.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.card.ManageCardFragment;
import com.drabelor.ui.goals.GoalsListFragment;
import com.drabelor.ui.support.SupportConversationListFragment;
import com.drabelor.widget.DrawerListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {

    /**
     * Opens the drawer, waits for it, then clicks the row at the position the adapter maps the
     * item id to. The row view is built through the adapter because performItemClick needs one,
     * and the position is also passed as the row id. Returns whichever activity is in front two
     * seconds later.
     */
    public static android.app.Activity click(AppHost host, MainActivity main, int itemId) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        host.pass(Duration.ofSeconds(1));
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        int position = ((DrawerListAdapter) drawer.getAdapter()).getItemPosition(itemId);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        return host.pass(Duration.ofSeconds(2));
    }

    @Test
    public void theDrawerOpensEachSection() {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Each row pairs a drawer item id with the fragment class it must show, and all rows run
        // in this order against the same MainActivity.
        Object[][] sections = {
                {R.id.drawer_item_goals, GoalsListFragment.class},
                {R.id.drawer_item_support, SupportConversationListFragment.class},
                {R.id.drawer_item_payments, MoveMoneyFragment.class},
                {R.id.drawer_item_manage_card, ManageCardFragment.class},
                {R.id.drawer_item_manage_account, ManageAccountFragment.class},
                {R.id.drawer_item_atm_finder, AtmFinderFragment.class},
        };
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        for (Object[] section : sections) {
            click(host, main, (Integer) section[0]);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(section[1], shown.getClass());
        }
        // Settings is checked through the returned activity rather than the content frame, since
        // it leaves the main screen.
        assertEquals(SettingsActivity.class, click(host, main, R.id.drawer_item_settings).getClass());
    }
}
