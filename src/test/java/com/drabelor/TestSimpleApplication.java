package com.drabelor;

import android.Manifest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs this in place of SimpleApplication (it looks for "Test" + the manifest's
 * application class). It does the installer's part first: grants the normal permissions of the
 * manifest, which Robolectric otherwise leaves ungranted.
 */
public class TestSimpleApplication extends SimpleApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE);
        super.onCreate();
    }
}
