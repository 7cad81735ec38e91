/*
 * Drives the signature capture wizard opened from a deep link. Declining the terms adds a
 * SignOutDialogFragment, which the test dismisses before accepting the terms. On the drawing step
 * the accept button stays disabled until a stroke is made, and accepting then uploads the
 * signature to the fake bank and lands on MainActivity.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.app.SignOutDialogFragment;
import com.drabelor.ui.signature.SignatureCaptureWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignatureJobTest {

    @Test
    public void declineOffersSignOutAndAnAcceptedSignatureIsUploadedButAnEmptyOneCannotBe() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/signature"));
        SignatureCaptureWizardActivity wizard = (SignatureCaptureWizardActivity) host.pass(Duration.ofSeconds(2));
        // Declining the terms offers to sign out.
        host.click(R.id.negative_button);
        // The dialog is found by its type among the manager's fragments rather than by a tag;
        // findFirst().get() would throw if none were there, which the anyMatch check rules out
        // first.
        assertTrue(wizard.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SignOutDialogFragment));
        ((SignOutDialogFragment) wizard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SignOutDialogFragment).findFirst().get()).dismiss();
        host.click(R.id.positive_button);
        host.pass(Duration.ofSeconds(1));
        // Nothing drawn yet: accepting is not offered.
        assertFalse(wizard.findViewById(R.id.positive_button).isEnabled());

        View signature = wizard.findViewById(R.id.signature);
        // All three events share one down time, as MotionEvent.obtain expects within a single
        // gesture, and they run from (20,30) through (120,40) to (160,20) with event times 10 ms
        // apart.
        long now = SystemClock.uptimeMillis();
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 30, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 160, 20, 0));
        host.pass(Duration.ofSeconds(1));
        assertTrue(wizard.findViewById(R.id.positive_button).isEnabled());
        Activity home = host.click(R.id.positive_button);
        host.pass(Duration.ofSeconds(1));
        assertEquals(MainActivity.class, home.getClass());
        assertTrue(host.getBankApi().bank().hasSignature());
    }
}
