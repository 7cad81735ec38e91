package com.drabelor.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionRefreshTest {

    @Test
    public void refreshingBringsInWhatChangedAtTheBank() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        RecyclerView rows = (RecyclerView) main.findViewById(android.R.id.list);
        int before = rows.getAdapter().getItemCount();

        host.getBankApi().bank().addPurchase("Corner Coffee", 525);
        // The app refetches no sooner than 5 s (wall clock) after the last fetch.
        Thread.sleep(5100);
        shadowOf(main).clickMenuItem(R.id.menu_item_refresh);
        host.settle();

        // The new purchase heads the list, under today's header.
        assertTrue(rows.getAdapter().getItemCount() > before);
        rows.scrollToPosition(0);
        host.pass(Duration.ofMillis(200));
        TextView newest = (TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.description);
        assertEquals("Corner Coffee", newest.getText().toString());
    }
}
