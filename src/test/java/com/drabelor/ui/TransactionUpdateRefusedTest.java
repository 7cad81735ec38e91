package com.drabelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class TransactionUpdateRefusedTest {

    @Test
    public void anEditTheBankRefusesIsTakenBack() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // From the home list, as a person would get there: the app holds the list then.
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        JSONObject tx = host.getBankApi().bank().newestTransaction();
        Activity detail = host.open(Uri.parse("simple://bank.example/transactions/" + tx.getString("uuid")));
        // The bank drops the transaction while it is on screen, so the edit is refused (404).
        host.getBankApi().bank().removeTransaction(tx.getString("uuid"));

        Activity memo = host.click(R.id.transaction_memo);
        ((EditText) memo.findViewById(R.id.edit_text)).setText("Never saved");
        host.click(R.id.submit_button);

        assertEquals(detail.getString(R.string.error_transaction_update_failed), ShadowToast.getTextOfLatestToast());
        assertNotEquals("Never saved", ((TextView) detail.findViewById(R.id.transaction_memo)).getText().toString());
    }
}
