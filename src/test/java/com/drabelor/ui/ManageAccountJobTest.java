/*
 * Checks that the account numbers screen shows exactly the routing and account numbers the bank
 * holds for the account.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ManageAccountJobTest {

    @Test
    public void theBanksRoutingAndAccountNumbersAreShown() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/account/account_numbers"));
        Activity account = host.pass(Duration.ofSeconds(2));
        // The expected values come from the bank's own record, so the test holds whatever numbers
        // the bank generates, and the displayed text must match exactly.
        JSONObject bank = host.getBankApi().bank().bankAccount();
        assertEquals(bank.getString("routing_number"), ((TextView) account.findViewById(R.id.bank_routing_number)).getText().toString());
        assertEquals(bank.getString("account_number"), ((TextView) account.findViewById(R.id.bank_account_number)).getText().toString());
    }
}
