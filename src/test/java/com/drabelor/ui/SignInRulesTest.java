/*
 * Checks what a rejected sign-in does: no session is stored, the sign-in screen stays in front
 * with the invalid-credentials message, and the reset button opens a ResetPasswordDialogFragment
 * as a child of the sign-in fragment.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.app.ResetPasswordDialogFragment;
import com.drabelor.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

    @Test
    public void aWrongPassphraseIsToldAndResetIsOffered() {
        AppHost host = new AppHost();
        Activity signIn = host.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        ((EditText) signIn.findViewById(R.id.username)).setText("alex");
        ((EditText) signIn.findViewById(R.id.passphrase)).setText("not my passphrase");
        host.click(R.id.submit_button);

        // A null session shows that the bank refused the passphrase and nothing was stored
        // locally.
        assertNull(SessionManager.getSession(signIn));
        assertEquals(SignInActivity.class, host.getForeground().getClass());
        assertTrue(AppHost.describe(signIn).contains(signIn.getString(R.string.login_error_invalid_credentials)));

        host.click(R.id.reset_passphrase_button);
        // The test looks the reset dialog up in the sign-in fragment's child manager under
        // RESET_PASSWORD; the instanceof check fails on null as well as on any other type.
        SignInFragment fragment = (SignInFragment) ((SignInActivity) signIn).getSupportFragmentManager()
                .findFragmentById(R.id.sign_in_fragment);
        assertTrue(fragment.getChildFragmentManager().findFragmentByTag("RESET_PASSWORD") instanceof ResetPasswordDialogFragment);
    }
}
