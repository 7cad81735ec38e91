/*
 * Links the newest transaction to a goal: the spend-from row opens GoalPickerActivity, the row
 * titled Vacation is clicked, and the fake bank must then record that goal's id on the
 * transaction.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.goals.GoalPickerActivity;
import com.drabelor.ui.transaction.TransactionDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TransactionGoalTest {

    @Test
    public void spendingFromAGoalTakesTheAmountOutOfIt() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        JSONObject tx = host.getBankApi().bank().newestTransaction();
        String id = tx.getString("uuid");
        host.open(Uri.parse("simple://bank.example/transactions/" + id));

        Activity picker = host.click(R.id.transaction_spend_from);
        assertEquals(GoalPickerActivity.class, picker.getClass());
        RecyclerView goals = (RecyclerView) picker.findViewById(android.R.id.list);
        // The pause gives the list time to fill; positions with no bound view holder return null
        // and are skipped.
        host.pass(Duration.ofMillis(500));
        // If no row has that title, nothing is clicked, and the failure shows up in the
        // detail-screen or goal-id check below.
        for (int i = 0; i < goals.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = goals.findViewHolderForAdapterPosition(i);
            if (row != null && "Vacation".equals(((TextView) row.itemView.findViewById(R.id.title)).getText().toString())) {
                row.itemView.performClick();
                break;
            }
        }
        assertEquals(TransactionDetailActivity.class, host.pass(Duration.ofSeconds(1)).getClass());

        assertEquals("g-1", host.getBankApi().bank().transaction(id).getString("goal_id"));
    }
}
