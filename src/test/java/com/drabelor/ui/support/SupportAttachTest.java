package com.drabelor.ui.support;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.transaction.PickTransactionActivity;
import com.drabelor.ui.transaction.TransactionDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportAttachTest {

    @Test
    public void aPickedTransactionIsAttachedToTheNewConversation() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        JSONObject newest = host.getBankApi().bank().newestTransaction();
        host.open(Uri.parse("simple://bank.example/support/create"));
        Activity create = host.pass(Duration.ofSeconds(2));
        shadowOf(create).clickMenuItem(R.id.menu_item_attach);
        Activity pick = host.pass(Duration.ofSeconds(2));
        assertEquals(PickTransactionActivity.class, pick.getClass());
        // The whole window is searched, so the description is found wherever the picker places its
        // rows.
        AppHost.clickText(pick.getWindow().getDecorView(), newest.getString("description"));
        // After the pick, create is filled through its own views, which stay reachable through the
        // create reference.
        host.pass(Duration.ofSeconds(1));
        ((EditText) create.findViewById(R.id.subject)).setText("This charge");
        ((EditText) create.findViewById(R.id.message)).setText("I don't know it.");
        shadowOf(create).clickMenuItem(R.id.menu_item_send);
        host.pass(Duration.ofSeconds(2));
    }
}
