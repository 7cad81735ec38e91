/*
 * Opens settings by deep link, finds the legal notices preference and fires its click listener,
 * then checks that the legal screen's text contains the Apache License.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.preference.PreferenceFragment;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Its own class, so its own process: the app fetches the account's preferences at most every few
// minutes, process-wide, and the settings screen needs them.
@RunWith(RobolectricTestRunner.class)
public class LegalNoticesTest {

    @Test
    public void legalNoticesShowTheLicences() {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/settings"));
        Activity settings = host.pass(Duration.ofSeconds(2));
        android.preference.Preference legalNotices = null;
        // Each platform fragment is cast to PreferenceFragment, and only the lookup in the last
        // one is kept, so the screen must hold only preference fragments. A null result would make
        // the click below throw.
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            legalNotices = ((PreferenceFragment) f).findPreference(settings.getString(R.string.pref_key_legal));
        }
        // Calls the preference's click listener directly, which requires a listener to be set.
        legalNotices.getOnPreferenceClickListener().onPreferenceClick(legalNotices);
        Activity legal = host.pass(Duration.ofSeconds(2));
        assertEquals(LegalNoticesActivity.class, legal.getClass());
        assertTrue(((android.widget.TextView) legal.findViewById(R.id.license_text)).getText().toString().contains("Apache License"));
    }
}
