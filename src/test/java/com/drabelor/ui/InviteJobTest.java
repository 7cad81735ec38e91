/*
 * Checks that the drawer's referral item hands another app an intent that wraps an ACTION_SEND
 * under EXTRA_INTENT, and that the shared text contains "alexr".
 */
package com.drabelor.ui;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.widget.DrawerListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InviteJobTest {

    @Test
    public void theDrawersInviteSharesTheUsersLink() {
        AppHost host = new AppHost();
        host.signIn("1357");
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        host.pass(Duration.ofSeconds(1));
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        int position = ((DrawerListAdapter) drawer.getAdapter()).getItemPosition(R.id.drawer_item_referrals);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        host.pass(Duration.ofSeconds(1));

        List<Intent> shared = host.getOtherAppIntents();
        // The outgoing intent carries the real share under EXTRA_INTENT, so the action and text
        // are read from that inner intent.
        Intent share = shared.get(shared.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("alexr"));
    }
}
