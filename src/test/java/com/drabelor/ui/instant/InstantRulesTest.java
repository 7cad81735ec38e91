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

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstantRulesTest {

    @Test
    public void amountsStayWithinADollarAndTheRemainingLimitAndARefusedTransferSaysSo() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Leaves $100 safe to spend, so the bank refuses $500.
        long safeToSpend = host.getBankApi().bank().balances().getLong("safe_to_spend");
        // Dividing by 100 turns safe_to_spend into cents, the unit addPurchase takes, so the
        // purchase spends everything except 10000 cents.
        host.getBankApi().bank().addPurchase("Rent", safeToSpend / 100 - 10000);
        host.open(Uri.parse("simple://bank.example/instant/pay/ic-1"));
        Activity pay = host.pass(Duration.ofSeconds(2));

        // Amounts are typed as digits of cents: "99" is $0.99, one cent under the $1.00 minimum.
        PasscodeJobTest.retypeAmount(host, pay, "99");
        assertTrue(AppHost.describe(pay).contains(pay.getString(R.string.pick_amount_error_min, "$1.00")));
        // The stand-in's daily limit is $1,000.
        PasscodeJobTest.retypeAmount(host, pay, "100001");
        assertTrue(AppHost.describe(pay).contains(pay.getString(R.string.pick_amount_error_max, "$1,000.00")));
        PasscodeJobTest.retypeAmount(host, pay, "50000");
        host.pass(Duration.ofSeconds(1));
        // "50000" is $500.00, inside both screen limits, so the refusal comes from the bank and
        // the screen shows its generic error.
        assertTrue(AppHost.describe(pay).contains(pay.getString(R.string.instant_error_generic)));
    }

    @Test
    public void anUnknownContactIsNotFound() {
        AppHost host = new AppHost();
        host.signIn("1357");
        // ic-404 names a contact the bank does not hold; the pay screen still opens and shows the
        // not-found text.
        host.open(Uri.parse("simple://bank.example/instant/pay/ic-404"));
        Activity pay = host.pass(Duration.ofSeconds(2));
        assertTrue(AppHost.describe(pay).contains(pay.getString(R.string.instant_contact_not_found)));
    }
}
