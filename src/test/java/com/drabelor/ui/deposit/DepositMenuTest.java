/*
 * Checks that the deposit screen's menu opens deposit-by-mail and a new support conversation. The
 * menu items are clicked through the activity's shadow, and a second of simulated time lets each
 * new screen come to the front.
 */
package com.drabelor.ui.deposit;

import android.support.v4.app.FragmentActivity;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.support.SupportConversationCreationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Its own class, so its own process: the app fetches a deposit's limits and the account's age at
// most every few minutes, process-wide.
@RunWith(RobolectricTestRunner.class)
public class DepositMenuTest {

    @Test
    public void theMenuOpensDepositByMailAndASupportConversation() {
        AppHost host = new AppHost();
        host.signIn("1357");
        // openDeposit's camera setup lets the amount screen open without a permission request.
        FragmentActivity amount = (FragmentActivity) DepositJobTest.openDeposit(host);
        shadowOf(amount).clickMenuItem(R.id.menu_item_deposit_by_mail);
        assertEquals(DepositMailingActivity.class, host.pass(java.time.Duration.ofSeconds(1)).getClass());
        // Finishing the mailing screen and passing a second puts the amount screen back in front
        // before the second menu item is clicked.
        host.getForeground().finish();
        host.pass(java.time.Duration.ofSeconds(1));
        shadowOf(amount).clickMenuItem(R.id.menu_item_support);
        assertEquals(SupportConversationCreationActivity.class, host.pass(java.time.Duration.ofSeconds(1)).getClass());
    }
}
