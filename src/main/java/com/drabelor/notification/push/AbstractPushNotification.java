/*
 * Template for push message notifications: subclasses supply a tag, message type, texts, optional
 * style and the PendingIntent that opens content, and getNotificationBuilder assembles them into a
 * NotificationHelper.Builder. When a session exists, its preferences set vibration, lights and
 * sound. Tapping and dismissing both go first to NotificationManagerIntentService with
 * NotificationMetadata under the NOTIFICATION_DATA extra; on a tap the metadata wraps the
 * subclass's open intent. The data URI is built from the tag, so each tag gets its own pair of
 * service PendingIntents.
 */
package com.drabelor.notification.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.drabelor.R;
import com.drabelor.data.SFPushMessage;
import com.drabelor.notification.NotificationHelper;
import com.drabelor.notification.NotificationMetadata;
import com.drabelor.service.NotificationManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.DispatcherActivity;
import com.drabelor.util.RandomUtils;

/**
 * Base class for push notifications.
 */
public abstract class AbstractPushNotification {
    /**
     * Opaque white light, on 1000 ms and off 2500 ms; always passed to the helper but only used
     * when lights are enabled.
     */
    private static final int LIGHTS_ARGB = 0xFFFFFFFF;
    private static final int LIGHTS_ON_MS = 1000;
    private static final int LIGHTS_OFF_MS = 2500;

    public abstract String getTag();

    abstract protected SFPushMessage.Type getMessageType();

    protected abstract String getMessageTitle(Context context);

    protected abstract String getMessageText(Context context);

    protected abstract String getMessageTickerText(Context context);

    @Nullable
    protected abstract NotificationCompat.Style getMessageStyle(Context context);

    protected abstract PendingIntent getPendingOpenIntent(Context context);

    public Notification getNotification(Context context) {
        return getNotificationBuilder(context).build();
    }

    protected NotificationHelper.Builder getNotificationBuilder(Context context) {
        NotificationHelper.Builder builder = new NotificationHelper.Builder(context);
        String messageTitle = getMessageTitle(context);
        // A null or empty title from the subclass falls back to the app name.
        if (TextUtils.isEmpty(messageTitle)) {
            messageTitle = context.getString(R.string.app_name);
        }

        Session session = SessionManager.getSession(context);
        // Without a session the helper's defaults hold: vibration and lights on and the system
        // notification sound.
        if (session != null) {
            builder.setVibrateEnabled(session.getSessionPreferences().isNotificationVibrateEnabled());
            builder.setLightsEnabled(session.getSessionPreferences().isNotificationLightEnabled());
            builder.setSound(session.getSessionPreferences().getNotificationSound());
        }

        builder.setAutoCancel(true);
        builder.setLights(LIGHTS_ARGB, LIGHTS_ON_MS, LIGHTS_OFF_MS);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentTitle(messageTitle);
        builder.setTicker(getMessageTickerText(context));
        builder.setContentText(getMessageText(context));

        // A null style leaves the standard single-line layout.
        NotificationCompat.Style messageStyle = getMessageStyle(context);
        if (messageStyle != null) {
            builder.setStyle(messageStyle);
        }

        builder.setDeleteIntent(getPendingDeleteIntent(context));

        // The subclass's open intent, possibly null, is not set on the notification directly but
        // wrapped in the metadata, so the service handles the tap before anything is opened.
        PendingIntent pendingOpenIntent = getPendingOpenIntent(context);
        builder.setContentIntent(getPendingContentIntent(context, pendingOpenIntent));

        // Keep message contents private on the lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        wearableExtender.setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.bkg_wear));
        builder.extend(wearableExtender);

        return builder;
    }

    protected Uri getPendingIntentUri() {
        return Uri.parse("simple://notification" + "/" + getTag());
    }

    protected PendingIntent getPendingDeleteIntent(Context context) {
        Intent deleteIntent = new Intent(context, NotificationManagerIntentService.class);
        deleteIntent.setAction("com.drabelor.action.NOTIFICATION_DISMISSED");
        deleteIntent.setData(getPendingIntentUri());
        deleteIntent.putExtra("com.drabelor.extra.NOTIFICATION_DATA", getNotificationMetadata().build());

        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same action and URI and
        // replaces its extras, so a rebuilt notification under the same tag carries the fresh
        // metadata.
        return PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent getPendingContentIntent(Context context, @Nullable PendingIntent pendingOpenIntent) {
        Intent contentIntent = new Intent(context, NotificationManagerIntentService.class);
        contentIntent.setAction("com.drabelor.action.NOTIFICATION_OPENED");
        contentIntent.setData(getPendingIntentUri());

        NotificationMetadata.Builder metadataBuilder = getNotificationMetadata();
        metadataBuilder.setPendingIntent(pendingOpenIntent);

        contentIntent.putExtra("com.drabelor.extra.NOTIFICATION_DATA", metadataBuilder.build());

        return PendingIntent.getService(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns a builder rather than a built object so subclasses can add fields before building;
     * this level sets only the message type.
     */
    protected NotificationMetadata.Builder getNotificationMetadata() {
        NotificationMetadata.Builder metadataBuilder = new NotificationMetadata.Builder();

        metadataBuilder.setType(getMessageType());

        return metadataBuilder;
    }

    protected PendingIntent getPendingIntentWithBackStack(Context context, Uri notificationUri) {
        Intent openIntent = new Intent(context, DispatcherActivity.class);
        openIntent.setData(notificationUri);
        openIntent.putExtra("com.drabelor.ui.DispatcherActivity.extra.SYNTHESIZE_TASK_STACK", true);

        // A random request code makes each call create a distinct PendingIntent instead of
        // updating one with the same URI; FLAG_ONE_SHOT lets it be used once.
        int requestCode = RandomUtils.getRand(Integer.MAX_VALUE);
        return PendingIntent.getActivity(context, requestCode, openIntent, PendingIntent.FLAG_ONE_SHOT);
    }

}
