/*
 * Covers the passcode keypad: creating a passcode by entering it twice, and signing out after five
 * wrong codes on the unlock screen. The public enter and retypeAmount helpers press keypad buttons
 * by id, and PushJobTest uses enter to unlock.
 */
package com.drabelor.ui;

import android.app.Activity;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.unlock.UnlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasscodeJobTest {
    /**
     * Keypad button ids indexed by the digit they type, so DIGITS[3] is keypad_button_3.
     */
    private static final int[] DIGITS = {R.id.keypad_button_0, R.id.keypad_button_1, R.id.keypad_button_2,
            R.id.keypad_button_3, R.id.keypad_button_4, R.id.keypad_button_5, R.id.keypad_button_6,
            R.id.keypad_button_7, R.id.keypad_button_8, R.id.keypad_button_9};

    public static void enter(AppHost host, String code) {
        // Each character is mapped to a button by its offset from '0', so "1357" clicks 1, 3, 5
        // and 7. Any non-digit character gives an index outside 0 to 9 and throws.
        for (char digit : code.toCharArray()) {
            host.click(DIGITS[digit - '0']);
        }
    }

    /** Clears the amount the keypad shows with a long press on delete, types another and submits it. */
    public static void retypeAmount(AppHost host, Activity screen, String digits) {
        screen.findViewById(R.id.keypad_button_delete).performLongClick();
        enter(host, digits);
        // Submitting comes after the new digits, so the screen receives the full amount.
        host.click(R.id.submit_button);
    }

    @Test
    public void aPasscodeEnteredTwiceOpensTheAccount() {
        AppHost host = new AppHost();
        host.signIn("0000");
        // Clearing the stored hash leaves the account with no passcode, so UnlockActivity in
        // create mode asks for a new one.
        SessionManager.getSession(RuntimeEnvironment.getApplication()).getSessionPreferences().setUnlockCodeHash(null);
        host.start(new android.content.Intent(RuntimeEnvironment.getApplication(), UnlockActivity.class)
                .setAction(UnlockActivity.ACTION_CREATE));
        enter(host, "1357");
        // The second entry confirms the first, and the same code twice finishes creation and opens
        // MainActivity.
        enter(host, "1357");
        assertEquals(MainActivity.class, host.getForeground().getClass());
        assertTrue(SessionManager.getSession(RuntimeEnvironment.getApplication()).canUnlock());
    }

    @Test
    public void fiveWrongCodesSignOut() {
        AppHost host = new AppHost();
        host.signIn("1357");
        SecureBaseFragmentActivity.lock();
        Activity unlock = host.open(android.net.Uri.parse("simple://bank.example/transactions"));
        assertEquals(UnlockActivity.class, unlock.getClass());
        // Five entries of a code other than the one signIn set end the session, so no session
        // remains afterwards.
        for (int i = 0; i < 5; i++) {
            enter(host, "2468");
        }
        assertNull(SessionManager.getSession(RuntimeEnvironment.getApplication()));
    }
}
