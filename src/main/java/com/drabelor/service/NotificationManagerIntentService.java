/*
 * Turns notification intents and push messages into posted or cancelled system notifications, and
 * records opens and dismissals. Every notification shares NOTIFICATION_ID, so the tag alone
 * decides which notification is replaced or cancelled. Support-conversation and transaction
 * messages go to a group singleton that holds its messages. Each such message gets its own child
 * notification plus a rebuilt group summary. Other message types get a standalone plain
 * notification. Opening or dismissing a notification removes its message from the group. The Play
 * Services check posts or clears an error notification under the "gcm" tag.
 */
package com.drabelor.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.drabelor.data.SFPushMessage;
import com.drabelor.notification.GooglePlayServicesErrorNotification;
import com.drabelor.notification.NotificationMetadata;
import com.drabelor.notification.push.AbstractPushNotification;
import com.drabelor.notification.push.ChildPushNotification;
import com.drabelor.notification.push.GroupedPushNotification;
import com.drabelor.notification.push.GroupedSupportPushNotification;
import com.drabelor.notification.push.GroupedTransactionPushNotification;
import com.drabelor.notification.push.PlainPushNotification;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.segment.analytics.Analytics;

import hugo.weaving.DebugLog;

import java.util.Locale;

public class NotificationManagerIntentService extends IntentService {
    public static final String ACTION_NOTIFICATION_OPENED = "com.drabelor.action.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.drabelor.action.NOTIFICATION_DISMISSED";
    public static final String ACTION_VERIFY_GOOGLE_PLAY_SERVICES = "com.drabelor.action.VERIFY_GOOGLE_PLAY_SERVICES";
    public static final String EXTRA_NOTIFICATION_DATA = "com.drabelor.extra.NOTIFICATION_DATA";

    /**
     * Shared by every notification this class posts, so posting again with the same tag replaces
     * the earlier notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 33187;

    /**
     * The name is used for the IntentService worker thread, which handles queued intents one at a
     * time.
     */
    public NotificationManagerIntentService() {
        super("NotificationManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_NOTIFICATION_OPENED.equals(action)) {
                // The extra may be missing, giving null metadata, which the handler then ignores.
                final NotificationMetadata data = intent.getParcelableExtra(EXTRA_NOTIFICATION_DATA);
                onNotificationOpened(data);
            } else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
                final NotificationMetadata data = intent.getParcelableExtra(EXTRA_NOTIFICATION_DATA);
                onNotificationDismissed(data);
            } else if (ACTION_VERIFY_GOOGLE_PLAY_SERVICES.equals(action)) {
                // Returns ConnectionResult.SUCCESS or an error code, which
                // onGooglePlayServicesError turns into cancelling or posting the "gcm"
                // notification.
                final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                onGooglePlayServicesError(errorCode);
            } else {
                SFLog.w(String.format("Failed to handle unknown action %s!", action));
            }
        }
    }

    /**
     * For a grouped type, the message is added to the group before either notification is built,
     * so the summary already counts it. For example, a NOTIFY_TRANSACTION message posts a child
     * under its own tag, then the transaction summary under the group tag.
     */
    public static void notify(Context context, SFPushMessage message) {
        AbstractPushNotification notification;
        if (isGroupedPushNotification(message.getType())) {
            final GroupedPushNotification groupedNotification = getGroupedPushNotification(message.getType());
            groupedNotification.add(message);
            notification = groupedNotification;

            // The child's tag comes from the message and its group, which lets cancel rebuild the
            // same tag from a data id alone.
            final ChildPushNotification childNotification = new ChildPushNotification(message, groupedNotification);
            NotificationManagerIntentService.notify(context, childNotification.getNotification(context), childNotification.getTag());
        } else {
            notification = new PlainPushNotification(message);
        }

        notify(context, notification.getNotification(context), notification.getTag());
    }

    /**
     * With the ID fixed, the tag is the only key that tells notifications apart.
     */
    private static void notify(Context context, Notification notification, String tag) {
        getNotificationManager(context).notify(tag, NOTIFICATION_ID, notification);
    }

    /**
     * A null tag cancels the untagged notification that has NOTIFICATION_ID.
     */
    public static void cancel(@NonNull Context context, @Nullable String tag) {
        getNotificationManager(context).cancel(tag, NOTIFICATION_ID);
    }

    /**
     * With no data id, the whole group is emptied and its summary cancelled.
     */
    public static void cancel(@NonNull Context context, @NonNull SFPushMessage.Type messageType) throws IllegalArgumentException {
        cancel(context, messageType, null);
    }

    /**
     * Throws IllegalArgumentException for any type other than the two groupable ones. An empty or
     * null dataId clears the group and cancels only the summary tag. A dataId the group does not
     * hold is a no-op, because remove returns false.
     */
    public static void cancel(@NonNull Context context, @NonNull SFPushMessage.Type messageType, @Nullable String dataId) throws IllegalArgumentException {
        final GroupedPushNotification groupedNotification = getGroupedPushNotification(messageType);
        if (groupedNotification == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "Expected %s to correspond to a groupable notification", messageType));
        }
        if (TextUtils.isEmpty(dataId)) {
            removeAllMessagesFromGroup(groupedNotification);
            cancel(context, groupedNotification.getTag());
        } else {
            if (groupedNotification.remove(dataId)) {
                final String childTag = ChildPushNotification.getTag(dataId, groupedNotification);
                cancel(context, childTag);

                // The summary is rebuilt from the messages still in the group; when the group
                // yields null, the summary is cancelled instead.
                final Notification notification = groupedNotification.getNotification(context);
                if (notification != null) {
                    // Update the remaining group summary without alerting the user again.
                    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                    notify(context, notification, groupedNotification.getTag());
                } else {
                    cancel(context, groupedNotification.getTag());
                }
            }
        }
    }

    /**
     * Non-groupable types resolve to null, which the overload below ignores, so this never throws
     * for an unknown type.
     */
    private static void removeAllMessagesFromGroup(SFPushMessage.Type messageType) {
        removeAllMessagesFromGroup(getGroupedPushNotification(messageType));
    }

    private static void removeAllMessagesFromGroup(GroupedPushNotification groupedNotification) {
        if (groupedNotification != null) groupedNotification.clear();
    }

    /**
     * Maps a group tag string to its singleton, returning null for empty, null or unrecognised
     * tags.
     */
    public static GroupedPushNotification getGroupedPushNotification(@Nullable String tag) {
        GroupedPushNotification groupedNotification = null;
        if (!TextUtils.isEmpty(tag)) {
            switch (tag) {
                case "com.drabelor.NOTIFICATION_TRANSACTION":
                    groupedNotification = GroupedTransactionPushNotification.getInstance();
                    break;
                case "com.drabelor.NOTIFICATION_SUPPORT":
                    groupedNotification = GroupedSupportPushNotification.getInstance();
                    break;
            }
        }
        return groupedNotification;
    }

    /**
     * True only for NOTIFY_SUPPORT_CONVERSATION and NOTIFY_TRANSACTION.
     */
    private static boolean isGroupedPushNotification(@Nullable SFPushMessage.Type messageType) {
        return getGroupedPushNotification(messageType) != null;
    }

    /**
     * Any type not listed in the switch, or a null type, returns null.
     */
    public static GroupedPushNotification getGroupedPushNotification(@Nullable SFPushMessage.Type messageType) {
        GroupedPushNotification groupedNotification = null;
        if (messageType != null) {
            switch (messageType) {
                case NOTIFY_SUPPORT_CONVERSATION:
                    groupedNotification = GroupedSupportPushNotification.getInstance();
                    break;
                case NOTIFY_TRANSACTION:
                    groupedNotification = GroupedTransactionPushNotification.getInstance();
                    break;
            }
        }
        return groupedNotification;
    }


    /** PRIVATE **/

    @DebugLog
    private void onNotificationOpened(NotificationMetadata metadata) {
        // Without a data id, the group's stored messages are cleared but no posted notification is
        // cancelled. With one, that message's child notification is cancelled and the summary
        // refreshed. The open analytics event is tracked before the stored PendingIntent is
        // launched.
        if (metadata != null) {
            if (TextUtils.isEmpty(metadata.getDataId())) {
                removeAllMessagesFromGroup(metadata.getType());
            } else {
                cancel(this, metadata.getType(), metadata.getDataId());
            }

            Analytics.with(this).track("NotificationOpened");

            final PendingIntent openIntent = metadata.getPendingIntent();
            if (openIntent != null) {
                // A PendingIntent that was cancelled is logged and skipped, so the open still
                // counts as handled.
                try {
                    openIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    SFLog.w("Failed to launch canceled open intent!", e);
                }
            }
        }
    }

    @DebugLog
    private void onNotificationDismissed(NotificationMetadata metadata) {
        if (metadata != null) {
            // Same group cleanup as an open, but nothing is launched.
            if (TextUtils.isEmpty(metadata.getDataId())) {
                removeAllMessagesFromGroup(metadata.getType());
            } else {
                cancel(this, metadata.getType(), metadata.getDataId());
            }
            Analytics.with(this).track("NotificationDismissed");
        }
    }

    @DebugLog
    private void onGooglePlayServicesError(int errorCode) {
        // Nothing happens without a session, not even the log line.
        final Session session = SessionManager.getSession(this);
        if (session != null) {
            SFLog.i(String.format("Google Play Services %s", GooglePlayServicesUtil.getErrorString(errorCode)));
            final String errorTag = "gcm";
            // Success clears any earlier error notification under the same tag. A user-recoverable
            // error posts one, and any other error is only logged.
            if (errorCode == ConnectionResult.SUCCESS) {
                cancel(this, errorTag);
            } else if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                final Notification notification = GooglePlayServicesErrorNotification.newInstance(this, errorCode);
                notify(this, notification, errorTag);
            } else {
                SFLog.w(String.format("Google Play Services %s is not recoverable!", GooglePlayServicesUtil.getErrorString(errorCode)));
            }
        }
    }

    private static NotificationManagerCompat getNotificationManager(Context context) {
        // Built per call from the given context, so the static helpers work from any Context
        // without holding one.
        return NotificationManagerCompat.from(context);
    }
}
