/*
 * Blocks and unblocks the open card, with each change confirmed by the sign-in passcode, and then
 * resets its PIN behind the passphrase. openCard is shared with the other card tests: it opens the
 * card admin deep link and returns the foreground activity after two seconds of simulated time.
 */
package com.drabelor.ui.card;

import android.app.Activity;
import android.net.Uri;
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

@RunWith(RobolectricTestRunner.class)
public class CardJobTest {

    static Activity openCard(AppHost host) {
        host.open(Uri.parse("simple://bank.example/account/card_admin"));
        // Two seconds let the card fetch finish, so the admin screen has its buttons.
        return host.pass(Duration.ofSeconds(2));
    }

    @Test
    public void theCardIsBlockedAndUnblockedAfterThePasscodeAndItsPinResetAfterThePassphrase() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity card = openCard(host);
        // Index 0 is the open card, and its status is read from this object after each change.
        JSONObject open = host.getBankApi().bank().cards().get(0);
        host.click(R.id.block_card_button);
        PasscodeJobTest.enter(host, "1357");
        host.pass(Duration.ofSeconds(2));
        assertEquals("BLOCKED", open.getString("card_status"));
        host.click(R.id.unblock_card_button);
        PasscodeJobTest.enter(host, "1357");
        host.pass(Duration.ofSeconds(2));
        assertEquals("OPEN", open.getString("card_status"));
        // After unblocking, the card admin screen is in front again, so the reset button can be
        // tapped on it.
        assertEquals(card, host.getForeground());

        Activity reset = host.click(R.id.reset_pin_button);
        ((EditText) reset.findViewById(R.id.passphrase)).setText("correct horse battery");
        host.click(R.id.submit);
        host.pass(Duration.ofSeconds(1));
        PasscodeJobTest.enter(host, "3579");
        host.pass(Duration.ofSeconds(1));
        // The new PIN is typed a second time as its confirmation, after which the bank holds 3579.
        PasscodeJobTest.enter(host, "3579");
        host.pass(Duration.ofSeconds(2));
        assertEquals("3579", host.getBankApi().bank().cardPin());
    }
}
