/*
 * Checks the states of the home transaction list, read from the ContentSwapLayout that is the
 * parent of the list's main content. With no transactions the list shows the empty layout. When
 * the first load fails it shows the error view; tapping that view retries, and once the bank is
 * back the list ends on the main content with more than 50 rows.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.transaction.TransactionListFragment;
import com.drabelor.widget.ContentSwapLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;

import bankapi.Bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransactionListStatesTest {

    /**
     * Starts MainActivity, gives the list two seconds to load, and goes up from the fragment's
     * main_content view to its parent to reach the swap layout.
     */
    private static ContentSwapLayout openList(AppHost host) {
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.pass(Duration.ofSeconds(2));
        return (ContentSwapLayout) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getView().findViewById(R.id.main_content).getParent();
    }

    @Test
    public void aUserWithNoTransactionsSeesTheEmptyView() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Bank bank = host.getBankApi().bank();
        // Removes the newest transaction until none are active, so the list has nothing to show.
        while (bank.activeTransactionCount() > 0) {
            bank.removeTransaction(bank.newestTransaction().getString("uuid"));
        }
        assertEquals(R.id.empty_layout, openList(host).getDisplayedChildId());
    }

    @Test
    public void aFailedFirstLoadShowsTheErrorAndATapRetries() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        int port = URI.create(host.getBankApi().getBaseUri()).getPort();
        // The fake bank is stopped before the list opens so the first load fails, and it is
        // restarted on the same port in the finally block, so the retry can reach it even if
        // opening throws.
        host.getBankApi().stop();
        ContentSwapLayout swap;
        try {
            swap = openList(host);
        } finally {
            host.getBankApi().start(port);
        }
        assertEquals(R.id.content_swap_error, swap.getDisplayedChildId());

        swap.getCurrentView().performClick();
        host.pass(Duration.ofSeconds(1));
        // The progress view stays up for its minimum show time.
        host.pass(Duration.ofSeconds(2));
        RecyclerView rows = (RecyclerView) swap.findViewById(android.R.id.list);
        assertTrue(rows.getAdapter().getItemCount() > 50);
        assertEquals(R.id.main_content, swap.getDisplayedChildId());
    }
}
