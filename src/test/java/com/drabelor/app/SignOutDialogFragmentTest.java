/*
 * Signs a user in, shows the sign-out confirmation over Settings, and checks that pressing its
 * positive button clears the session.
 */
package com.drabelor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignOutDialogFragmentTest {

    @Test
    public void confirmingSignOutEndsTheSession() {
        AppHost host = new AppHost();
        host.signIn("1234");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SignOutDialogFragment.newInstance(R.string.confirm_sign_out).show(activity.getSupportFragmentManager(), "sign-out");
        // show() commits its fragment transaction later, so idling the main looper runs it and the
        // dialog exists before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the dialog alone must leave the session in place.
        assertNotNull(SessionManager.getSession(activity));

        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the click finish before the session is read.
        host.settle();

        assertNull(SessionManager.getSession(RuntimeEnvironment.getApplication()));
    }
}
