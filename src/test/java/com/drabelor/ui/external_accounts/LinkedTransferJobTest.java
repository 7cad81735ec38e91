/*
 * Exercises transfers between the signed-in account and the linked account shown as "Savings at
 * Other Bank", which the bank keeps under id la-1. One test schedules a transfer and follows it to
 * the account's detail screen and the scheduled list. The other checks the keypad's
 * ten-thousand-dollar cap and a refusal by the bank for lack of funds. Amounts are typed in cents
 * and stored at the bank in hundredths of a cent, so "2500" becomes 250000.
 */
package com.drabelor.ui.external_accounts;

import android.app.Activity;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.PasscodeJobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LinkedTransferJobTest {

    /**
     * Opens the linked-accounts deep link and lets two seconds pass so the list has loaded;
     * LinkAccountTest starts from the same screen.
     */
    static Activity openTransfer(AppHost host) {
        host.open(Uri.parse("simple://bank.example/linked_accounts"));
        return host.pass(Duration.ofSeconds(2));
    }

    @Test
    public void aTransferToTheLinkedAccountIsScheduledAtTheBank() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity transfer = openTransfer(host);
        AppHost.clickText(transfer.findViewById(R.id.list), "Savings at Other Bank");
        host.pass(Duration.ofSeconds(1));
        host.click(R.id.transfer_direction_from);
        PasscodeJobTest.enter(host, "2500");
        // Submit is pressed twice before the transfer reaches the bank.
        host.click(R.id.submit_button);
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(1));
        assertTrue(AppHost.describe(transfer).contains(transfer.getString(R.string.linked_account_transfer_created)));
        // The first transfer recorded on la-1 carries the amount in hundredths of a cent.
        JSONObject scheduled = host.getBankApi().bank().linkedAccount("la-1").getJSONArray("transfers").getJSONObject(0);
        assertEquals(250000, scheduled.getLong("amount"));
        // The spinner stays at least 1.5 s before the accounts come back.
        host.pass(Duration.ofSeconds(2));
        // The account's details list the scheduled transfer.
        AppHost.clickText(transfer.findViewById(R.id.list), "Account details");
        Activity detail = host.pass(Duration.ofSeconds(1));
        // The "Account details" row opens the detail screen, which counts one transfer.
        assertEquals(LinkedAccountDetailActivity.class, detail.getClass());
        assertTrue(AppHost.describe(detail).contains(detail.getResources().getQuantityString(R.plurals.transfers_count, 1, 1)));
        detail.onBackPressed();
        host.pass(Duration.ofSeconds(1));
        host.open(Uri.parse("simple://bank.example/scheduled"));
        assertTrue(AppHost.describe(host.pass(Duration.ofSeconds(2))).contains("To Savings at Other Bank"));
    }

    @Test
    public void amountsStayWithinTenThousandDollarsAndARefusedTransferSaysSo() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Leaves $100 safe to spend, so the bank refuses sending $500.
        long safeToSpend = host.getBankApi().bank().balances().getLong("safe_to_spend");
        // For example, a safe_to_spend of 5000000 is 50000 cents; a purchase of 40000 cents leaves
        // 10000 cents.
        host.getBankApi().bank().addPurchase("Rent", safeToSpend / 100 - 10000);
        Activity transfer = openTransfer(host);
        AppHost.clickText(transfer.findViewById(R.id.list), "Savings at Other Bank");
        host.pass(Duration.ofSeconds(1));
        host.click(R.id.transfer_direction_from);
        // 1000001 cents is $10,000.01, one cent over the cap, so the amount step refuses it before
        // anything reaches the bank.
        PasscodeJobTest.enter(host, "1000001");
        host.click(R.id.submit_button);
        assertTrue(AppHost.describe(transfer).contains(transfer.getString(R.string.pick_amount_error_max, "$10,000.00")));

        // 50000 cents is $500.00, more than the $100.00 left, so the bank refuses it.
        PasscodeJobTest.retypeAmount(host, transfer, "50000");
        host.click(R.id.submit_button);
        assertTrue(AppHost.describe(transfer).contains(transfer.getString(R.string.linked_account_transfer_failed)));
        // The refused transfer leaves nothing recorded on la-1.
        assertEquals(0, host.getBankApi().bank().linkedAccount("la-1").getJSONArray("transfers").length());
    }
}
