package com.drabelor.ui.scheduled;

import android.app.Activity;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.PasscodeJobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ScheduledTransferTest {

    @Test
    public void aScheduledTransferIsChangedAndCancelledFromTheList() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Transfer amounts count hundredths of a cent: 500000 is $50.00, and the $75.00 typed
        // below becomes 750000.
        JSONObject transfer = host.getBankApi().bank().addLinkedTransfer("la-1", 500000, System.currentTimeMillis());
        Activity list = ScheduledJobTest.openScheduled(host);
        AppHost.clickText(list.findViewById(android.R.id.list), "To Savings at Other Bank");
        Activity scheduled = host.pass(Duration.ofSeconds(2));
        assertEquals(ScheduledLinkedAccountTransferActivity.class, scheduled.getClass());

        host.click(R.id.amount);
        PasscodeJobTest.retypeAmount(host, scheduled, "7500");
        // Here the retyped amount is followed by a submit click before the bank's record is
        // checked.
        host.click(R.id.submit_button);
        assertEquals(750000, transfer.getLong("amount"));

        // Cancelling returns to the list, where the transfer's label no longer appears.
        host.click(R.id.cancel_transfer);
        host.pass(Duration.ofSeconds(1));
        assertFalse(AppHost.describe(list).contains("To Savings at Other Bank"));
    }
}
