/*
 * Shows the settings screen: it records a Segment screen view, inflates a layout with a toolbar
 * and a fragment container, and puts a new SettingsFragment into that container.
 */
package com.drabelor.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.drabelor.R;
import com.segment.analytics.Analytics;

/**
 * {@code Activity} class for the settings.
 */
public class SettingsActivity extends SecureBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.with(this).screen("", "Settings");

        setContentView(R.layout.toolbar_fragment_container);
        setSupportActionBar(R.id.toolbar);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        // replace removes any fragment already in the container before adding the new one.
        t.replace(R.id.fragment_container, new SettingsFragment());
        t.commit();
    }
}
