package com.drabelor.ui.payments;

import android.app.Activity;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.ContactCreateActivity;
import com.drabelor.ui.PasscodeJobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentCheckTest {

    /**
     * Fills an EditText by id in one step, without simulating keystrokes.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aCheckToANewPayeeNeedsAValidAddressAndTheTextedCode() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity wizard = PaymentJobTest.openWizard(host, 1);
        Activity form = host.click(R.id.fab);
        assertEquals(ContactCreateActivity.class, form.getClass());
        type(form, R.id.contact_fullname, "Dana Cruz");
        type(form, R.id.contact_address_1, "5 Elm St");
        type(form, R.id.contact_address_city, "Salem");
        type(form, R.id.contact_address_state, "OR");
        type(form, R.id.contact_address_zip, "9730");
        host.click(R.id.text_switcher);
        // A four-digit ZIP is refused and nothing reaches the bank.
        assertEquals(form, host.getForeground());
        assertTrue(AppHost.describe(form).contains(form.getString(R.string.contact_error_address_zip_invalid)));

        type(form, R.id.contact_address_zip, "97301");
        host.click(R.id.text_switcher);
        // With a five-digit ZIP the contact is accepted and the form closes, which hands the
        // foreground back to the same wizard instance.
        assertEquals(wizard, host.pass(Duration.ofSeconds(1)));

        PasscodeJobTest.enter(host, "2500");
        host.click(R.id.submit_button);
        host.click(R.id.helper_button);
        String code = host.getBankApi().bank().lastSmsCode();
        // Picks a code that is certain to differ from the texted one: 2222 when the texted code is
        // 1111, otherwise 1111.
        PasscodeJobTest.enter(host, code.equals("1111") ? "2222" : "1111");
        assertTrue(AppHost.describe(wizard).contains(wizard.getString(R.string.payment_auth_failure)));
        // The rejected code must not reach the bank as a payment request.
        assertTrue(host.getBankApi().bank().paymentRequests().isEmpty());

        host.pass(Duration.ofSeconds(3));
        PasscodeJobTest.enter(host, code);
        host.pass(Duration.ofSeconds(1));
        // get(0) is this payment, because the list was empty just before the right code was
        // entered; the typed digits "2500" arrive unchanged as $25.00.
        JSONObject payment = host.getBankApi().bank().paymentRequests().get(0);
        // The payments API counts cents.
        assertEquals(2500, payment.getLong("amount"));
    }
}
