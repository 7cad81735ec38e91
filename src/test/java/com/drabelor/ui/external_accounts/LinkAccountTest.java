/*
 * Drives linking an outside bank account through its screens against the test bank server and
 * checks what the bank holds after each step. Both tests sign in, open the linked-accounts
 * transfer list, open the link form from its floating button and submit it with the text switcher.
 * The new account is then read as the second entry of the bank's linked accounts. Later checks on
 * that JSONObject see each change because the bank updates the same object as the screens act on
 * it.
 */
package com.drabelor.ui.external_accounts;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkAccountTest {

    /**
     * Sets the text straight on the EditText with that id, so no key events are sent; an id
     * missing from the screen fails with a NullPointerException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void anAccountIsLinkedVerifiedRenamedAndDeleted() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity transfer = LinkedTransferJobTest.openTransfer(host);
        Activity link = host.click(R.id.fab);
        type(link, R.id.account_nickname, "Credit Union");
        type(link, R.id.routing_number, "021000021");
        // Picking the savings tab before submitting is what makes the bank store the account type
        // as SAVINGS.
        host.click(R.id.tab_savings);
        host.click(R.id.text_switcher);
        // With no account number the form stays open and shows the empty-account message.
        assertTrue(AppHost.describe(link).contains(link.getString(R.string.linked_account_error_account_empty)));
        type(link, R.id.account_number, "998877");
        host.click(R.id.text_switcher);
        assertEquals(transfer, host.getForeground());
        // Index 1 is the account just linked; the entry before it is already at the bank when the
        // test starts.
        JSONObject account = host.getBankApi().bank().linkedAccounts().get(1);
        assertEquals("SAVINGS", account.getString("account_type"));

        // Tapping the new nickname opens the account's detail, and confirm_button there opens the
        // deposit check.
        AppHost.clickText(transfer.findViewById(R.id.list), "Credit Union");
        Activity detail = host.pass(Duration.ofSeconds(1));
        Activity confirm = host.click(R.id.confirm_button);
        // The two test deposits are kept in hundredths of a cent, so dividing by 100 gives the
        // cents typed on the keypad; 3200 becomes "32".
        long[] deposits = host.getBankApi().bank().microDeposits(account.getString("id"));
        PasscodeJobTest.enter(host, String.valueOf(deposits[0] / 100));
        host.click(R.id.submit_button);
        PasscodeJobTest.enter(host, String.valueOf(deposits[1] / 100));
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(1));
        assertEquals("CONFIRMED", account.getString("status"));

        Activity name = host.click(R.id.linked_account_name);
        // An empty name sent with the keyboard's done action is refused with the empty-name
        // message.
        type(name, R.id.edit_text, "");
        ((EditText) name.findViewById(R.id.edit_text)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        host.pass(Duration.ofSeconds(1));
        assertTrue(AppHost.describe(name).contains(name.getString(R.string.linked_account_error_name_empty)));
        type(name, R.id.edit_text, "Union savings");
        ((EditText) name.findViewById(R.id.edit_text)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        host.pass(Duration.ofSeconds(1));
        assertEquals("Union savings", account.getString("name"));

        // Deletion goes through the options menu of whichever screen is in front after the rename.
        shadowOf(host.getForeground()).clickMenuItem(R.id.delete_linked_account);
        host.pass(Duration.ofSeconds(1));
        assertNull(host.getBankApi().bank().linkedAccount(account.getString("id")));
    }

    @Test
    public void aDuplicateAccountAndWrongDepositsAreRefused() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity transfer = LinkedTransferJobTest.openTransfer(host);
        Activity link = host.click(R.id.fab);
        type(link, R.id.account_nickname, "Again");
        type(link, R.id.routing_number, "111000025");
        type(link, R.id.account_number, "000123456789");
        // This routing and account number pair is refused as already linked, and the form stays
        // open for another try.
        host.click(R.id.text_switcher);
        assertTrue(AppHost.describe(link).contains(link.getString(R.string.linked_account_error_already_exists)));

        type(link, R.id.account_number, "55555");
        host.click(R.id.text_switcher);
        JSONObject account = host.getBankApi().bank().linkedAccounts().get(1);
        AppHost.clickText(transfer.findViewById(R.id.list), "Again");
        host.pass(Duration.ofSeconds(1));
        Activity confirm = host.click(R.id.confirm_button);
        long[] deposits = host.getBankApi().bank().microDeposits(account.getString("id"));
        PasscodeJobTest.enter(host, String.valueOf(deposits[0] / 100));
        host.click(R.id.submit_button);
        // d % 99 + 1 never equals d, so the second deposit is always wrong: 32 cents becomes 33,
        // and 99 becomes 1.
        PasscodeJobTest.enter(host, String.valueOf(deposits[1] / 100 % 99 + 1));
        host.click(R.id.submit_button);
        assertTrue(AppHost.describe(confirm).contains(confirm.getString(R.string.linked_account_error_confirm_failed)));
        // The failed check leaves the account unconfirmed at the bank.
        assertEquals("PROCESSING", account.getString("status"));
    }
}
