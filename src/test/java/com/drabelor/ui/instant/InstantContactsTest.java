/*
 * Drives instant contacts: adding one through a form the bank checks, renaming and deleting it,
 * accepting or ignoring a pending request, and picking a contact as a result or a launcher
 * shortcut. Each test signs in, then opens its screen through InstantJobTest.openInstant or by
 * starting PickInstantContactActivity. Assertions read the bank's contact objects, so a rename is
 * seen on the same JSONObject the test found before it.
 */
package com.drabelor.ui.instant;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.ui.ContactCreateActivity;
import com.drabelor.ui.PasscodeJobTest;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstantContactsTest {

    /**
     * Fills in both fields, submits, and lets a second pass for the bank's answer.
     */
    private static void ask(AppHost host, Activity form, String email, String phone) {
        ((EditText) form.findViewById(R.id.contact_email)).setText(email);
        ((EditText) form.findViewById(R.id.contact_phone)).setText(phone);
        host.click(R.id.submit_button);
        host.pass(Duration.ofSeconds(1));
    }

    @Test
    public void aContactIsAddedAfterTheBanksCheckThenRenamedAndDeleted() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity instant = InstantJobTest.openInstant(host);
        Activity form = host.click(R.id.fab);
        assertEquals(ContactCreateActivity.class, form.getClass());
        // The bank finds no one for this email and phone, so the form stays open with the
        // not-found message.
        ask(host, form, "nobody@mail.example", "503-555-0199");
        assertTrue(AppHost.describe(form).contains(form.getString(R.string.contact_error_not_found)));
        // This pair is refused with the conflict message and the form stays open.
        ask(host, form, "jordan@mail.example", "503-555-0101");
        assertTrue(AppHost.describe(form).contains(form.getString(R.string.contact_error_conflict)));
        ask(host, form, "riley@mail.example", "503-555-0103");
        // Accepted, the form closes and the instant list is in front again.
        assertEquals(instant, host.getForeground());

        AppHost.clickText(instant.findViewById(android.R.id.list), "Riley Park");
        Activity detail = host.pass(Duration.ofSeconds(1));
        assertEquals(InstantContactDetailActivity.class, detail.getClass());
        JSONObject riley = null;
        // optString gives "" for a contact without an email, so such contacts never match; if none
        // matches, riley stays null and the later getString throws.
        for (JSONObject contact : host.getBankApi().bank().instantContacts()) {
            if ("riley@mail.example".equals(contact.optString("email"))) {
                riley = contact;
            }
        }

        ((EditText) detail.findViewById(R.id.name)).setText("");
        // An empty name is refused on the detail screen with its message.
        host.click(R.id.save_button);
        assertTrue(AppHost.describe(detail).contains(detail.getString(R.string.instant_error_name_empty)));
        ((EditText) detail.findViewById(R.id.name)).setText("Riley P.");
        // The list refetches no sooner than 5 s (wall clock) after its last fetch; only then does
        // it show the new name.
        Thread.sleep(5100);
        host.click(R.id.save_button);
        // The new name shows on the very object found earlier.
        assertEquals("Riley P.", riley.getString("name"));

        AppHost.clickText(instant.findViewById(android.R.id.list), "Riley P.");
        detail = host.pass(Duration.ofSeconds(1));
        // Deletion goes through the detail screen's options menu, reopened under the new name.
        shadowOf(detail).clickMenuItem(R.id.delete_contact);
        host.pass(Duration.ofSeconds(1));
        // JSONObject keeps Object's equals, so contains asks whether that same object is still in
        // the bank's list.
        assertFalse(host.getBankApi().bank().instantContacts().contains(riley));
    }

    @Test
    public void anAcceptedRequestIsConfirmedWithItsResentPinButNotAWrongOne() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity instant = InstantJobTest.openInstant(host);
        AppHost.clickText(instant.findViewById(android.R.id.list), "Casey Moore");
        Activity confirm = host.pass(Duration.ofSeconds(1));
        // Final so the anonymous subscriber can add to it.
        final List<String> approved = new ArrayList<String>();
        // Registered after the request's screen opens but before accept, so every approval event
        // from accept and resend lands in the list.
        BusProvider.register(new Object() {
            @Subscribe
            public void onApproved(InstantContactEvents.ApproveRequestCompleted event) {
                approved.add(event.getContact().getId());
            }
        });
        host.click(R.id.contact_request_accept);
        String pin = host.getBankApi().bank().instantContactPin("ir-1");
        // Whatever PIN the bank holds, the other of "1111" and "2222" is typed, so the entry is
        // always wrong.
        PasscodeJobTest.enter(host, pin.equals("1111") ? "2222" : "1111");
        assertTrue(AppHost.describe(confirm).contains(confirm.getString(R.string.instant_confirm_error_pin)));
        // A resend asks the bank for the code again; the new one confirms.
        host.click(R.id.resend);
        // assertNotSame compares references, checking that the bank returns a different String
        // object after the resend.
        assertNotSame(pin, host.getBankApi().bank().instantContactPin("ir-1"));
        PasscodeJobTest.enter(host, host.getBankApi().bank().instantContactPin("ir-1"));
        host.pass(Duration.ofSeconds(1));
        // Only the entry whose contact_id is ir-1 is checked for its status.
        for (JSONObject contact : host.getBankApi().bank().instantContacts()) {
            if ("ir-1".equals(contact.getString("contact_id"))) {
                assertEquals("APPROVED", contact.getString("status"));
            }
        }
        // The accept and the resend are each reported as an approval.
        assertEquals(Arrays.asList("ir-1", "ir-1"), approved);
        assertEquals(instant, host.getForeground());
    }

    @Test
    public void anIgnoredRequestLeavesTheBank() {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity instant = InstantJobTest.openInstant(host);
        AppHost.clickText(instant.findViewById(android.R.id.list), "Casey Moore");
        host.pass(Duration.ofSeconds(1));
        host.click(R.id.contact_request_ignore);
        // One contact is left at the bank after the ignore.
        assertTrue(host.getBankApi().bank().instantContacts().size() == 1);
        // The request's screen closes.
        assertEquals(instant, host.getForeground());
    }

    @Test
    public void aPlainPickReturnsTheChosenContactsLink() {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity picker = host.start(new Intent(RuntimeEnvironment.getApplication(), PickInstantContactActivity.class));
        host.pass(Duration.ofSeconds(2));
        AppHost.clickText(picker.findViewById(android.R.id.list), "Jordan Kim");
        host.settle();

        assertTrue(picker.isFinishing());
        // A plain start returns the chosen contact's pay link, ending in ic-1 for Jordan Kim, as
        // the result data.
        assertTrue(shadowOf(picker).getResultIntent().getData().toString().endsWith("/instant/pay/ic-1"));
    }

    @Test
    public void theLauncherGetsAShortcutThatPaysTheChosenContact() {
        AppHost host = new AppHost();
        host.signIn("1357");
        Intent ask = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // setClass sends the shortcut request straight to the picker rather than letting the
        // system pick a screen.
        ask.setClass(RuntimeEnvironment.getApplication(), PickInstantContactActivity.class);
        Activity picker = host.start(ask);
        host.pass(Duration.ofSeconds(2));
        AppHost.clickText(picker.findViewById(android.R.id.list), "Jordan Kim");
        host.pass(Duration.ofSeconds(2));

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // With ACTION_CREATE_SHORTCUT the pay link comes back inside the shortcut's intent extra
        // instead of as plain result data.
        Intent shortcut = shadowOf(picker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertTrue(shortcut.getData().toString().endsWith("/instant/pay/ic-1"));
    }
}
