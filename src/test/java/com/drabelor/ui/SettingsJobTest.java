/*
 * Drives the settings screen opened from a deep link. Turning off push for transactions must reach
 * the fake bank's stored preferences, and turning off the thumbnail asks for confirmation first.
 * The tap helper calls the preference's change listener directly instead of clicking, so the
 * listener's answer decides whether the box changes, as it would for a real tap. After each step
 * host.pass lets time go by, so work started by the listeners can finish.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.WindowManager;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /** Ticks or unticks the box as a tap does: the change listener decides whether it sticks. */
    private static void tap(CheckBoxPreference box) {
        boolean checked = !box.isChecked();
        if (box.getOnPreferenceChangeListener().onPreferenceChange(box, checked)) {
            box.setChecked(checked);
        }
    }

    @Test
    public void pushForTransactionsIsStoredAtTheBankAndTheThumbnailIsHiddenAndShown() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/settings"));
        Activity settings = host.pass(Duration.ofSeconds(2));
        PreferenceFragment fragment = null;
        // The loop keeps the last fragment in the manager and takes it to be the preference
        // fragment; the cast fails if it is not one.
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            fragment = (PreferenceFragment) f;
        }

        tap((CheckBoxPreference) fragment.findPreference(settings.getString(R.string.pref_key_push_transactions)));
        host.pass(Duration.ofSeconds(1));
        assertFalse(host.getBankApi().bank().preferences().getJSONObject("push_preferences").getBoolean("transactions"));

        CheckBoxPreference thumbnail = (CheckBoxPreference) fragment.findPreference(settings.getString(R.string.pref_key_show_thumbnail));
        assertTrue(thumbnail.isChecked());
        tap(thumbnail);
        host.pass(Duration.ofSeconds(1));
        // Accepts the dialog shown when the thumbnail is turned off; button1 is the dialog's
        // positive button.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOn(android.R.id.button1);
        host.pass(Duration.ofSeconds(1));
        assertFalse(thumbnail.isChecked());

        tap(thumbnail);
        // Once the thumbnail is back on, the window must not carry FLAG_SECURE, checked by masking
        // that bit out of the window's flags.
        assertEquals(0, settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
