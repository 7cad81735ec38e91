package com.drabelor.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Bus provider class.
 *
 * This class provides static methods for accessing the Otto EventBus,
 * including posting events on the main thread.
 */
public final class BusProvider {

    /**
     * A default Otto Bus accepts register, unregister and post only on the main thread; other
     * threads should go through postOnMainThread.
     */
    private static final Bus BUS = new Bus();
    private static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Return the global instance of the Otto EventBus.
     */
    public static Bus getInstance() {
        return BUS;
    }

    public static void register(Object object) {
        BUS.register(object);
    }

    public static void unregister(Object object) {
        BUS.unregister(object);
    }

    public static void post(Object object) {
        BUS.post(object);
    }

    /**
     * Queues the post rather than delivering it now, so delivery happens later even when called
     * from the main thread.
     */
    public static void postOnMainThread (final Object object) {
        sMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                post(object);
            }
        });
    }

    /**
     * Private constructor that prevents instantiation.
     */
    private BusProvider() {
        // Do nothing.
    }
}
