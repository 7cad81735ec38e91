package com.drabelor;

import android.Manifest;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs this in place of SimpleApplication (it looks for "Test" + the manifest's
 * application class). It does the installer's part first: grants the normal permissions of the
 * manifest, which Robolectric otherwise leaves ungranted. And since every test is a new start of
 * the app in the same JVM, it clears the Picasso singleton that the last start set.
 */
public class TestSimpleApplication extends SimpleApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE);
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
