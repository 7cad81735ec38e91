/*
 * Activates the ordered card through the wizard: the passphrase, the card's digits with its
 * expiry, and a new PIN entered twice. The wizard is reached from the card admin screen that
 * CardJobTest.openCard opens, and each code is typed through PasscodeJobTest's keypad helper.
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

// Its own class, so its own process: the app fetches the cards at most every few minutes,
// process-wide.
@RunWith(RobolectricTestRunner.class)
public class CardActivateTest {

    @Test
    public void theNewCardIsActivatedWithThePassphraseItsDigitsExpiryAndASecurePin() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Index 1 of the bank's card list is the ordered card, and the final assertion reads this
        // same object.
        JSONObject ordered = host.getBankApi().bank().cards().get(1);
        CardJobTest.openCard(host);
        Activity wizard = host.click(R.id.activate_card_button);
        ((EditText) wizard.findViewById(R.id.passphrase)).setText("correct horse battery");
        host.click(R.id.submit);
        host.pass(Duration.ofSeconds(1));
        // Last four, then MM/YY.
        String expiry = ordered.getString("expiration_date");
        // The indent value comes first, followed by characters 5 to 6 and then 2 to 3 of
        // expiration_date, which give the month and the two-digit year when the date is stored
        // year first with dashes.
        PasscodeJobTest.enter(host, ordered.getString("indent") + expiry.substring(5, 7) + expiry.substring(2, 4));
        PasscodeJobTest.enter(host, "2468");
        host.pass(Duration.ofSeconds(1));
        // The second entry of the same PIN confirms the first one.
        PasscodeJobTest.enter(host, "2468");
        host.pass(Duration.ofSeconds(1));
        host.pass(Duration.ofSeconds(2));
        // This passes only if the bank's change shows through the object that was read before the
        // wizard ran.
        assertEquals("OPEN", ordered.getString("card_status"));
    }
}
