/*
 * Checks two passcode rules under Robolectric: a confirmation that differs from the first entry is
 * thrown away and the screen asks again, and verifying with the right code finishes the screen
 * with RESULT_OK. Each test builds its own AppHost, signs in with a passcode, then drives
 * UnlockActivity through PasscodeJobTest.enter.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.content.Intent;

import com.drabelor.AppHost;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.unlock.UnlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasscodeRulesTest {

    @Test
    public void aMismatchedConfirmationStartsOver() {
        AppHost host = new AppHost();
        host.signIn("0000");
        // Clearing the stored hash leaves the session with no passcode, so the create flow started
        // next begins from nothing.
        SessionManager.getSession(RuntimeEnvironment.getApplication()).getSessionPreferences().setUnlockCodeHash(null);
        host.start(new Intent(RuntimeEnvironment.getApplication(), UnlockActivity.class).setAction(UnlockActivity.ACTION_CREATE));
        PasscodeJobTest.enter(host, "1111");
        PasscodeJobTest.enter(host, "2222");
        assertEquals(UnlockActivity.class, host.getForeground().getClass());
        assertFalse(SessionManager.getSession(RuntimeEnvironment.getApplication()).canUnlock());

        // After the mismatch the unlock screen is still in front, so a new pair of matching
        // entries is enough to set a passcode.
        PasscodeJobTest.enter(host, "3333");
        PasscodeJobTest.enter(host, "3333");
        assertTrue(SessionManager.getSession(RuntimeEnvironment.getApplication()).canUnlock());
    }

    @Test
    public void verifyingTheRightCodeReturnsOk() {
        AppHost host = new AppHost();
        host.signIn("4321");
        Activity verify = host.start(new Intent(RuntimeEnvironment.getApplication(), UnlockActivity.class)
                .setAction(UnlockActivity.ACTION_VERIFY));
        // The code matches the one given to signIn above, so verification succeeds.
        PasscodeJobTest.enter(host, "4321");
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }
}
