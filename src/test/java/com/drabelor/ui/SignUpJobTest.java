/*
 * Follows a new user from the sign-up form through setting a passcode and web onboarding into the
 * account. Submit stays disabled for an email with no @ and becomes enabled once the address has
 * one. Submitting stores a session and opens UnlockActivity, two equal entries set the passcode,
 * and SignUpWebActivity loads its page with an X-Simple-Auth-Token header. Once the fake bank
 * marks onboarding done, restarting the web screen's intent takes the app through MainActivity to
 * the signature capture wizard.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.onboarding.SignUpActivity;
import com.drabelor.ui.onboarding.SignUpWebActivity;
import com.drabelor.ui.signature.SignatureCaptureWizardActivity;
import com.drabelor.ui.unlock.UnlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {

    @Test
    public void aNewUserSignsUpSetsAPasscodeAndOnboardsOnTheWeb() throws Exception {
        AppHost host = new AppHost();
        host.start(new android.content.Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class));
        Activity signUp = host.getForeground();
        fill(signUp, "sam at mail", "sam_new", "a long passphrase");
        assertFalse(signUp.findViewById(R.id.submit_button).isEnabled());
        fill(signUp, "sam@mail.example", "sam_new", "a long passphrase");
        assertTrue(signUp.findViewById(R.id.submit_button).isEnabled());

        assertEquals(UnlockActivity.class, host.click(R.id.submit_button).getClass());
        Session session = SessionManager.getSession(signUp);
        assertNotNull(session);
        PasscodeJobTest.enter(host, "2580");
        PasscodeJobTest.enter(host, "2580");

        Activity web = host.getForeground();
        assertEquals(SignUpWebActivity.class, web.getClass());
        WebView webView = (WebView) web.findViewById(R.id.webview);
        // The header is read from the WebView's last load; a null here means the page was loaded
        // without the session's auth token.
        String token = shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Simple-Auth-Token");
        assertNotNull(token);

        // Onboarding done at the bank: the account turns active, and the app moves on.
        host.getBankApi().bank().completeOnboarding(session.getId(), "Sam", "Lee");
        // Onboarding takes longer than the 5 s (of wall-clock time) for which the app reuses what
        // it fetched.
        Thread.sleep(5100);
        // A copy of the web screen's own intent is started, so the screen runs its checks again
        // against the bank's new account state.
        host.start(new android.content.Intent(web.getIntent()));
        // The account opens, and asks the new user for the signature card first.
        assertTrue(host.hasShown(MainActivity.class));
        assertEquals(SignatureCaptureWizardActivity.class, host.getForeground().getClass());
    }

    /**
     * Sets all three fields in one call; the test reads the submit button's state after each call.
     */
    private static void fill(Activity signUp, String email, String username, String passphrase) {
        ((EditText) signUp.findViewById(R.id.email)).setText(email);
        ((EditText) signUp.findViewById(R.id.username)).setText(username);
        ((EditText) signUp.findViewById(R.id.passphrase)).setText(passphrase);
    }
}
