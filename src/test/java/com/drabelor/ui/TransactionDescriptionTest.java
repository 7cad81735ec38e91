/*
 * Renames the newest transaction from its detail screen: tapping the title opens
 * PickTransactionDescriptionActivity, submitting the new text returns to the detail screen, and
 * the fake bank must then hold that text as the transaction's description.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.transaction.PickTransactionDescriptionActivity;
import com.drabelor.ui.transaction.TransactionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TransactionDescriptionTest {

    @Test
    public void aRenamedTransactionIsRenamedAtTheBank() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        host.open(Uri.parse("simple://bank.example/transactions/" + id));

        Activity rename = host.click(R.id.title_container);
        assertEquals(PickTransactionDescriptionActivity.class, rename.getClass());
        ((EditText) rename.findViewById(R.id.edit_text)).setText("Weekly groceries");
        // The click returns the activity in front afterwards, so seeing the detail screen shows
        // that the rename screen has closed.
        assertEquals(TransactionDetailActivity.class, host.click(R.id.submit_button).getClass());

        assertEquals("Weekly groceries", host.getBankApi().bank().transaction(id).getString("description"));
    }
}
