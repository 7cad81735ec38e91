/*
 * Checks the home transaction list. The first page has more than 50 rows because section headers
 * sit among the transactions, and scrolling to the end five times loads the rest of the history.
 * Tapping a transaction row then opens its detail screen.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.transaction.TransactionDetailActivity;
import com.drabelor.ui.transaction.TransactionListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransactionListJobTest {

    @Test
    public void theHomeListPagesThroughTheHistoryAndOpensARow() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        TransactionListFragment list = (TransactionListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        RecyclerView rows = (RecyclerView) list.getView().findViewById(android.R.id.list);
        int firstPage = rows.getAdapter().getItemCount();
        assertTrue("first page of 50 with its section headers: " + firstPage, firstPage > 50);

        // Scrolled to the end until the history is all there.
        for (int i = 0; i < 5; i++) {
            // Each round scrolls to the last row, which asks for the next page; five rounds are
            // taken as enough for the fake bank's history.
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            host.pass(Duration.ofSeconds(1));
        }
        int all = rows.getAdapter().getItemCount();
        int transactions = host.getBankApi().bank().activeTransactionCount();
        assertTrue(all > transactions);

        rows.scrollToPosition(1);
        host.pass(Duration.ofMillis(200));
        // Position 1 is taken as the first transaction, after a header at position 0; the click
        // goes to the row's transaction view, not to the holder's root view.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.transaction).performClick();
        assertEquals(TransactionDetailActivity.class, host.pass(Duration.ofSeconds(1)).getClass());
    }
}
