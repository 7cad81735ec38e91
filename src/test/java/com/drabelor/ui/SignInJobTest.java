/*
 * Follows a sign-in from the app's first screen. The sign-in button opens SignInActivity, and its
 * submit button stays disabled with only a username and becomes enabled once a passphrase is also
 * filled. A successful submit stores a session and opens UnlockActivity in create mode so the user
 * can set a passcode.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.unlock.UnlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {

    @Test
    public void signingInFromTheTourCreatesTheSessionAndAsksForAPasscode() {
        AppHost host = new AppHost();
        host.launch();
        host.click(R.id.sign_in_button);
        Activity signIn = host.getForeground();
        assertEquals(SignInActivity.class, signIn.getClass());

        View submit = signIn.findViewById(R.id.submit_button);
        ((EditText) signIn.findViewById(R.id.username)).setText("alex");
        assertFalse(submit.isEnabled());
        ((EditText) signIn.findViewById(R.id.passphrase)).setText("correct horse battery");
        assertTrue(submit.isEnabled());
        host.click(R.id.submit_button);

        assertNotNull(SessionManager.getSession(signIn));
        assertEquals(UnlockActivity.class, host.getForeground().getClass());
        // ACTION_CREATE shows that the unlock screen is asking for a new passcode rather than
        // verifying one.
        assertEquals(UnlockActivity.ACTION_CREATE, host.getForeground().getIntent().getAction());
    }
}
