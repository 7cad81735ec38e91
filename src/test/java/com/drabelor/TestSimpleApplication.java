package com.drabelor;

import android.Manifest;

import com.drabelor.event.BusProvider;
import com.segment.analytics.Analytics;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs this in place of SimpleApplication (it looks for "Test" + the manifest's
 * application class). It does the installer's part first: grants the normal permissions of the
 * manifest, which Robolectric otherwise leaves ungranted. And since every test is a new start of
 * the app in the same JVM, it clears the Picasso and analytics singletons and the event bus that the last start left.
 */
public class TestSimpleApplication extends SimpleApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE);
        clearSingleton(Picasso.class);
        clearSingleton(Analytics.class);
        try {
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((List<?>) instances.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The event bus outlives the last start too: its registrations are dropped.
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            try {
                Field registrations = Bus.class.getDeclaredField(name);
                registrations.setAccessible(true);
                ((Map<?, ?>) registrations.get(BusProvider.getInstance())).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }

    private static void clearSingleton(Class<?> type) {
        try {
            Field singleton = type.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
