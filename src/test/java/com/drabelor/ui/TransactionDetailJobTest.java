/*
 * Opens transaction details by deep link. An id the bank doesn't know shows the
 * invalid-transaction message, while the newest transaction's id opens TransactionDetailActivity.
 * There, a memo written in PickTransactionMemoActivity is sent to the fake bank.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.transaction.PickTransactionMemoActivity;
import com.drabelor.ui.transaction.TransactionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransactionDetailJobTest {

    @Test
    public void aMemoWrittenOnTheDetailReachesTheBank() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // tx-none serves as an id for which the fake bank holds no transaction.
        Activity unknown = host.open(Uri.parse("simple://bank.example/transactions/tx-none"));
        assertTrue(AppHost.describe(unknown).contains(unknown.getString(R.string.transaction_detail_error_invalid_transaction)));

        // The id is taken from the bank rather than written into the test.
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        Activity detail = host.open(Uri.parse("simple://bank.example/transactions/" + id));
        assertEquals(TransactionDetailActivity.class, detail.getClass());

        Activity memo = host.click(R.id.transaction_memo);
        assertEquals(PickTransactionMemoActivity.class, memo.getClass());
        ((EditText) memo.findViewById(R.id.edit_text)).setText("Lunch with Jordan");
        // Submitting closes the memo screen and brings the detail screen back to the front.
        assertEquals(TransactionDetailActivity.class, host.click(R.id.submit_button).getClass());

        assertEquals("Lunch with Jordan", host.getBankApi().bank().transaction(id).getString("memo"));
    }
}
