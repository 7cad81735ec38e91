/*
 * Drives an instant transfer from start to finish on a signed-in AppHost. A deep link opens the
 * contact list, a contact is picked, an amount is typed and submitted, and the test then checks
 * the bank's safe-to-spend balance and the screen left in front.
 */
package com.drabelor.ui.instant;

import android.app.Activity;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.PasscodeJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstantJobTest {

    /**
     * Opens the instant screen by deep link and returns the activity that host.pass gives back
     * after two seconds of simulated time.
     */
    static Activity openInstant(AppHost host) {
        host.open(Uri.parse("simple://bank.example/instant"));
        return host.pass(Duration.ofSeconds(2));
    }

    @Test
    public void moneySentToAContactReachesTheBankAndTheFirstStepReturns() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        long safeToSpend = host.getBankApi().bank().balances().getLong("safe_to_spend");
        Activity instant = openInstant(host);
        AppHost.clickText(instant.findViewById(android.R.id.list), "Jordan Kim");
        host.pass(Duration.ofSeconds(1));
        PasscodeJobTest.enter(host, "2000");
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(2));
        // Typed digits are cents, so "2000" is $20.00; safe_to_spend counts hundredths of a cent,
        // so it drops by 200000.
        assertEquals(safeToSpend - 200000, host.getBankApi().bank().balances().getLong("safe_to_spend"));
        assertTrue(AppHost.describe(instant).contains("Jordan Kim"));
    }
}
