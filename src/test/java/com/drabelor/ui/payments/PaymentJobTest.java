package com.drabelor.ui.payments;

import android.app.Activity;
import android.content.Intent;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.PasscodeJobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobTest {

    /**
     * contactType goes into the CONTACT_TYPE extra; these tests pass 0 for the bill payees, such
     * as Electric, and 1 for the check flow.
     */
    static Activity openWizard(AppHost host, int contactType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentWizardActivity.class);
        intent.putExtra("com.drabelor.extra.CONTACT_TYPE", contactType);
        host.start(intent);
        return host.pass(Duration.ofSeconds(2));
    }

    /** Pays the seeded electric company the amount typed as digits, from the wizard's start. */
    public static Activity payElectric(AppHost host, String digits) {
        Activity wizard = openWizard(host, 0);
        AppHost.clickText(wizard.findViewById(android.R.id.list), "Electric");
        host.pass(Duration.ofSeconds(1));
        PasscodeJobTest.enter(host, digits);
        // With "5000" ($50.00) these two clicks are enough for the bank to record the request, as
        // the callers' get(0) and the success text show. The wizard itself is returned so callers
        // can read what it displays.
        host.click(R.id.submit_button);
        host.click(R.id.helper_button);
        return wizard;
    }

    @Test
    public void aBillToAKnownPayeeReachesTheBanksNextPayments() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity wizard = payElectric(host, "5000");

        JSONObject payment = host.getBankApi().bank().paymentRequests().get(0);
        // p-1 is the id of the seeded Electric payee, the same id PaymentRulesTest edits and
        // deletes.
        assertEquals("p-1", payment.getString("contact_uuid"));
        assertTrue(AppHost.describe(wizard).contains(wizard.getString(R.string.payment_send_success)));
    }
}
