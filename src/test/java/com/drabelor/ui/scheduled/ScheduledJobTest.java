package com.drabelor.ui.scheduled;

import android.app.Activity;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.PasscodeJobTest;
import com.drabelor.ui.payments.PaymentJobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduledJobTest {

    /**
     * ScheduledTransferTest also calls this to reach the same list.
     */
    static Activity openScheduled(AppHost host) {
        host.open(Uri.parse("simple://bank.example/scheduled"));
        return host.pass(Duration.ofSeconds(2));
    }

    @Test
    public void aScheduledPaymentIsChangedAndCancelledFromTheList() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        PaymentJobTest.payElectric(host, "5000");
        JSONObject request = host.getBankApi().bank().paymentRequests().get(0);
        Activity list = openScheduled(host);
        AppHost.clickText(list.findViewById(android.R.id.list), "Electric");
        Activity payment = host.pass(Duration.ofSeconds(2));
        assertEquals(ScheduledPaymentActivity.class, payment.getClass());

        host.click(R.id.amount);
        // The new amount, $75.00 typed as 7500 cents, lands on the bank's request once retyped,
        // without a separate submit click here.
        PasscodeJobTest.retypeAmount(host, payment, "7500");
        assertEquals(7500, request.getLong("amount"));

        // Cancelling marks the request deleted instead of removing it, and it closes the payment
        // screen back to the list.
        shadowOf(payment).clickMenuItem(R.id.cancel_payment);
        host.pass(Duration.ofSeconds(2));
        assertTrue(request.getBoolean("deleted"));
        assertEquals(list, host.getForeground());
        assertFalse(AppHost.describe(list).contains("Electric"));
    }

    @Test
    public void aChangeFromAThousandDollarsAsksForTheTextedCodeThenShowsThePaymentAgain() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        PaymentJobTest.payElectric(host, "5000");
        JSONObject request = host.getBankApi().bank().paymentRequests().get(0);
        Activity list = openScheduled(host);
        AppHost.clickText(list.findViewById(android.R.id.list), "Electric");
        Activity payment = host.pass(Duration.ofSeconds(2));

        host.click(R.id.amount);
        // "120000" is $1,200.00, which is over $1,000.00, so the change waits for a texted code
        // before it reaches the request.
        PasscodeJobTest.retypeAmount(host, payment, "120000");
        String first = host.getBankApi().bank().lastSmsCode();
        host.click(R.id.resend);
        // A resend texts a new code, a new one even were its digits the same.
        String code = host.getBankApi().bank().lastSmsCode();
        // assertNotSame compares references, so it passes for two separate strings even when their
        // digits are equal.
        assertNotSame(first, code);
        PasscodeJobTest.enter(host, code);
        host.pass(Duration.ofSeconds(1));
        assertEquals(120000, request.getLong("amount"));
        // The payment screen, not the list, is in front again and shows the new amount.
        assertTrue(AppHost.describe(payment).contains("$1,200.00"));
    }
}
