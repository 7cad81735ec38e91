package com.drabelor.ui.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.PasscodeJobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Test
    public void amountsStayFromOneToFiveThousandDollarsAndFromAThousandTheTextedCodeIsAsked() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Leaves $1,500 safe to spend.
        long safeToSpend = host.getBankApi().bank().balances().getLong("safe_to_spend");
        // safe_to_spend / 100 is cents, the unit addPurchase takes, so subtracting 150000 cents
        // keeps $1,500.00 unspent.
        host.getBankApi().bank().addPurchase("Rent", safeToSpend / 100 - 150000);
        Activity wizard = PaymentJobTest.openWizard(host, 0);
        AppHost.clickText(wizard.findViewById(android.R.id.list), "Electric");
        host.pass(Duration.ofSeconds(1));

        // "99" is $0.99, one cent below the minimum.
        PasscodeJobTest.retypeAmount(host, wizard, "99");
        assertTrue(AppHost.describe(wizard).contains(wizard.getString(R.string.pick_amount_error_min, "$1.00")));
        // "500001" is $5,000.01, one cent above the maximum.
        PasscodeJobTest.retypeAmount(host, wizard, "500001");
        assertTrue(AppHost.describe(wizard).contains(wizard.getString(R.string.pick_amount_error_max, "$5,000.00")));
        // "200000" is $2,000.00, which is inside the range but $500.00 more than the purchase
        // left.
        PasscodeJobTest.retypeAmount(host, wizard, "200000");
        // Above safe-to-spend only warns: the payment's details follow.
        assertTrue(AppHost.describe(wizard).contains(wizard.getString(R.string.payment_amount_sts, "$2,000.00")));

        host.click(R.id.recurrence_button);
        // Item 2 is the third choice in the recurrence dialog; the assertion below requires only
        // that it is not a one-time payment.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        host.pass(Duration.ofSeconds(1));
        // At $2,000.00 the helper button leads to the texted code, which is read back from the
        // bank and typed in.
        host.click(R.id.helper_button);
        PasscodeJobTest.enter(host, host.getBankApi().bank().lastSmsCode());
        host.pass(Duration.ofSeconds(1));
        JSONObject payment = host.getBankApi().bank().paymentRequests().get(0);
        // The request keeps the amount as typed, unchanged by the safe-to-spend warning.
        assertEquals(200000, payment.getLong("amount"));
        // optString falls back to "once", so a missing periodicity also fails this check.
        assertNotEquals("once", payment.optString("periodicity", "once"));
    }

    @Test
    public void aDuplicatePayeeIsRefusedAndAPayeeIsEditedAndDeleted() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity wizard = PaymentJobTest.openWizard(host, 0);
        Activity form = host.click(R.id.fab);
        // These details repeat the seeded payee p-1, which is listed as Electric and later shown
        // as Power & Light, so the bank refuses the new payee as a duplicate.
        type(form, R.id.contact_company_name, "Power & Light");
        type(form, R.id.contact_account_number, "55501");
        type(form, R.id.contact_address_1, "1 Utility Way");
        type(form, R.id.contact_address_city, "Portland");
        type(form, R.id.contact_address_state, "OR");
        type(form, R.id.contact_address_zip, "97201");
        host.click(R.id.text_switcher);
        assertTrue(AppHost.describe(form).contains(form.getString(R.string.payment_contact_error_duplicate)));
        // The refused form can be sent again.
        assertTrue(form.findViewById(R.id.submit_button).isEnabled());
        // The form is closed by hand because the refusal leaves it open.
        form.finish();
        host.pass(Duration.ofSeconds(1));

        AppHost.clickText(wizard.findViewById(android.R.id.list), "Electric");
        host.pass(Duration.ofSeconds(1));
        // The edit state opens inside the wizard, so the contact fields below are the wizard's own
        // views.
        shadowOf(wizard).clickMenuItem(R.id.menu_item_edit_contact);
        host.pass(Duration.ofSeconds(1));
        type(wizard, R.id.contact_nickname, "Power");
        host.click(R.id.text_switcher);
        // The nickname change is stored on the bank's payee p-1.
        assertEquals("Power", host.getBankApi().bank().payee("p-1").getString("nickname"));

        shadowOf(wizard).clickMenuItem(R.id.menu_item_edit_contact);
        host.pass(Duration.ofSeconds(1));
        // delete_contact is reached from the edit state opened just before it.
        shadowOf(wizard).clickMenuItem(R.id.delete_contact);
        host.pass(Duration.ofSeconds(1));
        assertNull(host.getBankApi().bank().payee("p-1"));
        // The deleted payee's company name no longer appears in the wizard.
        assertFalse(AppHost.describe(wizard).contains("Power & Light"));
    }

    /**
     * Sets an EditText's text in one step, like the matching helper in PaymentCheckTest.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
