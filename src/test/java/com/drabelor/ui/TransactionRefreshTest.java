/*
 * Checks that pulling the transaction list down fetches again from the bank and shows a purchase
 * added there after the first load. The test counts the rows, adds a purchase at the bank, waits
 * out the refetch interval in real time, and then drives the swipe with raw touch events.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class TransactionRefreshTest {

    @Test
    public void refreshingBringsInWhatChangedAtTheBank() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // A person looks at the list for a moment first.
        host.pass(Duration.ofSeconds(2));
        RecyclerView rows = (RecyclerView) main.findViewById(android.R.id.list);
        // The row count after the first fetch, to compare against once the refresh has landed.
        int before = rows.getAdapter().getItemCount();

        host.getBankApi().bank().addPurchase("Corner Coffee", 525);
        // The app refetches no sooner than 5 s (wall clock) after the last fetch.
        Thread.sleep(5100);
        // A finger pulls the list down from its top.
        View pull = main.findViewById(R.id.swipe_refresh_layout);
        long now = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        // Each move's time offset equals its y, so the finger travels from y 100 to 900 in 16
        // steps of 50 pixels, moving 50 pixels every 50 ms.
        for (int y = 150; y <= 900; y += 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        // Lifting at 950 ms ends the pull, and the following second lets the refetch finish.
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 950, MotionEvent.ACTION_UP, 200, 900, 0));
        host.pass(Duration.ofSeconds(1));

        // The new purchase heads the list, under today's header.
        assertTrue(rows.getAdapter().getItemCount() > before);
        rows.scrollToPosition(0);
        host.pass(Duration.ofMillis(200));
        // Position 1 is read because position 0 holds today's header.
        TextView newest = (TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.description);
        assertEquals("Corner Coffee", newest.getText().toString());
    }
}
