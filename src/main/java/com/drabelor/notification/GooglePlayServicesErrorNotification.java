/*
 * Builds a silent, auto-cancelling notification that reports a Google Play services connection
 * error code. newInstance fills a NotificationHelper.Builder and routes both tap and dismissal
 * through NotificationManagerIntentService, each as a one-shot service PendingIntent carrying
 * NotificationMetadata under the NOTIFICATION_DATA extra. On a tap the metadata holds the
 * error-resolution PendingIntent that Play services returns for the code, so the service receives
 * the action the user is meant to take next.
 */
package com.drabelor.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drabelor.R;
import com.drabelor.service.NotificationManagerIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesErrorNotification {
    private GooglePlayServicesErrorNotification() { }

    public static Notification newInstance(Context context, int errorCode) {
        NotificationHelper.Builder nb = new NotificationHelper.Builder(context);

        // With vibration, lights and sound all turned off, NotificationHelper.build adds no
        // default flags and no sound, whatever the ringer mode.
        nb.setAutoCancel(true);
        nb.setVibrateEnabled(false);
        nb.setLightsEnabled(false);
        nb.setSoundEnabled(false);
        nb.setSmallIcon(R.drawable.ic_stat_notify);

        String title = context.getString(R.string.google_play_services_error_notification_title);
        String message;

        // Only SERVICE_VERSION_UPDATE_REQUIRED gets the update wording; every other code falls
        // through to the generic message.
        switch (errorCode) {
        case(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED):
            message = context.getString(R.string.google_play_services_error_notification_message_update);
            break;
        default:
            message = context.getString(R.string.google_play_services_error_notification_message);
        }

        nb.setContentTitle(title);
        nb.setContentText(message);
        nb.setTicker(message);

        nb.setContentIntent(getContentIntent(context, errorCode));
        nb.setDeleteIntent(getDeleteIntent(context));

        return nb.build();
    }

    /**
     * Both intents share this fixed data URI. Android matches PendingIntents on action and data
     * but not extras, so the URI and the action together keep these intents apart from those of
     * other notifications.
     */
    private static Uri getDataUri() {
        return Uri.parse("simple://notification/gcm");
    }

    private static PendingIntent getOpenIntent(Context context, int errorCode) {
        return GooglePlayServicesUtil.getErrorPendingIntent(errorCode, context, 0);
    }

    private static PendingIntent getContentIntent(Context context, int errorCode) {
        Intent contentIntent = new Intent(context, NotificationManagerIntentService.class);
        contentIntent.setAction("com.drabelor.action.NOTIFICATION_OPENED");
        contentIntent.setData(getDataUri());

        NotificationMetadata metadata = new NotificationMetadata.Builder()
                .setPendingIntent(getOpenIntent(context, errorCode))
                .build();
        contentIntent.putExtra("com.drabelor.extra.NOTIFICATION_DATA", metadata);

        // The error code doubles as the request code, giving one pending intent per distinct code;
        // FLAG_ONE_SHOT lets it fire only once.
        return PendingIntent.getService(context, errorCode, contentIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    private static PendingIntent getDeleteIntent(Context context) {
        Intent deleteIntent  = new Intent(context, NotificationManagerIntentService.class);
        deleteIntent.setAction("com.drabelor.action.NOTIFICATION_DISMISSED");
        deleteIntent.setData(getDataUri());

        NotificationMetadata metadata = new NotificationMetadata.Builder().build();
        deleteIntent.putExtra("com.drabelor.extra.NOTIFICATION_DATA", metadata);

        // Request code 0 with the DISMISSED action and this URI identifies the single delete
        // intent for this notification kind.
        return PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT);
    }
}
