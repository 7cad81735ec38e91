/*
 * Walks the activation wizard through three refusals: a wrong passphrase, a PIN the app rejects,
 * and digits from another card, which the bank rejects. The passphrase helper types, submits and
 * waits a second, and the wizard stays the same activity throughout, so its views can be checked
 * after each step.
 */
package com.drabelor.ui.card;

import android.app.Activity;
import android.widget.EditText;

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

// One test: the app fetches the cards at most every few minutes, process-wide.
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    private static void passphrase(AppHost host, Activity wizard, String passphrase) {
        ((EditText) wizard.findViewById(R.id.passphrase)).setText(passphrase);
        host.click(R.id.submit);
        host.pass(Duration.ofSeconds(1));
    }

    @Test
    public void aWrongPassphraseAnInsecurePinAndDigitsOfAnotherCardAreRefused() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        JSONObject ordered = host.getBankApi().bank().cards().get(1);
        CardJobTest.openCard(host);
        Activity wizard = host.click(R.id.activate_card_button);
        passphrase(host, wizard, "wrong horse");
        // A wrong passphrase leaves the passphrase field on screen, so a second attempt can be
        // typed into it.
        assertTrue(wizard.findViewById(R.id.passphrase).isShown());
        passphrase(host, wizard, "correct horse battery");

        String expiry = ordered.getString("expiration_date");
        // 9999 replaces the ordered card's indent while the expiry stays right, so only the digits
        // are wrong, and the refusal comes later, from the bank.
        PasscodeJobTest.enter(host, "9999" + expiry.substring(5, 7) + expiry.substring(2, 4));
        PasscodeJobTest.enter(host, "1234");
        host.pass(Duration.ofSeconds(1));
        // 1234 draws the invalid PIN message before any confirmation is asked for.
        assertTrue(AppHost.describe(wizard).contains(wizard.getString(R.string.card_invalid_pin)));
        PasscodeJobTest.enter(host, "2468");
        host.pass(Duration.ofSeconds(1));
        PasscodeJobTest.enter(host, "2468");
        // Three seconds let the bank's refusal arrive and the failure screen appear.
        host.pass(Duration.ofSeconds(3));
        // The bank refuses the other card's digits and the failure screen offers a retry.
        assertEquals("ORDERED", ordered.getString("card_status"));
        assertTrue(wizard.findViewById(R.id.retry_button).isShown());
    }
}
