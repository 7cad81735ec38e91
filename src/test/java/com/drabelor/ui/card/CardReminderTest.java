/*
 * Checks that when the only card is an ordered one, both the home screen and card admin prompt for
 * its activation, and that postponing on home brings back the transaction list. Home is started
 * and given two seconds to fetch the cards before its reminder is tapped.
 */
package com.drabelor.ui.card;

import android.app.Activity;
import android.content.Intent;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardReminderTest {

    @Test
    public void withOnlyAnOrderedCardHomeAndCardAdminOfferItsActivation() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Removing the first card leaves only the ordered one, the case in which the prompt
        // appears.
        host.getBankApi().bank().cards().remove(0);
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.pass(Duration.ofSeconds(2));
        assertEquals(ActivateCardWizardActivity.class, host.click(R.id.card_activate_now).getClass());
        // Closing the wizard and passing a second brings home back, so the reminder's other button
        // can be tapped.
        host.getForeground().finish();
        host.pass(Duration.ofSeconds(1));
        // "Not now" puts the activity back in place of the reminder.
        host.click(R.id.card_postpone);
        assertTrue(((MainActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.drabelor.ui.transaction.TransactionListFragment);

        // Card admin still offers activation after the home reminder was postponed.
        CardJobTest.openCard(host);
        assertEquals(ActivateCardWizardActivity.class, host.click(R.id.card_activate_now).getClass());
    }
}
