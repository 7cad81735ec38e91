/*
 * Reacts to package-changed broadcasts. When the changed package is Google Play Services, it
 * starts the notification service with an action asking it to verify Google Play Services.
 */
package com.drabelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drabelor.service.NotificationManagerIntentService;
import com.drabelor.util.SFLog;

/**
 * Receiver notified when the Google Play Services package changes on the device.
 * Asks {@link com.drabelor.service.NotificationManagerIntentService} to verify
 * Google Play Services.
 */
public class GooglePlayServicesChangeReceiver extends BroadcastReceiver {

    private static final Uri GOOGLE_PLAY_SERVICES_PACKAGE_URI =
            Uri.parse("package:com.google.android.gms");

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored.
        if (intent != null){
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                Uri data = intent.getData();
                // The intent data is a package: URI, so comparing it with the prebuilt URI skips
                // changes to every other package; null data fails the equals check.
                if (GOOGLE_PLAY_SERVICES_PACKAGE_URI.equals(data)) {
                    SFLog.i("The Google Play Services component was changed!");
                    Intent notificationIntent = new Intent(context, NotificationManagerIntentService.class);
                    notificationIntent.setAction("com.drabelor.action.VERIFY_GOOGLE_PLAY_SERVICES");
                    context.startService(notificationIntent);
                }
            }
        }
    }
}
