/* Stand-in for the Fabric kit loader (not served by any registry): it starts the crash-report stand-in. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Crashlytics kit) {
        Log.i("Fabric", "Crash reporting started for " + context.getPackageName());
        return new Fabric();
    }
}
