/*
 * Configures the transaction variant of a grouped push notification with its own tag and message
 * type. Its title counts the collected messages with a plural string, its text is the signed-in
 * user's email, and opening it leads to the transactions deep link.
 */
package com.drabelor.notification.push;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import com.drabelor.R;
import com.drabelor.data.SFPushMessage;
import com.drabelor.session.SessionManager;

public class GroupedTransactionPushNotification extends GroupedPushNotification {
    public static final String TRANSACTION_NOTIFICATION_TAG = "com.drabelor.NOTIFICATION_TRANSACTION";
    private static final SFPushMessage.Type TRANSACTION_NOTIFICATION_TYPE = SFPushMessage.Type.NOTIFY_TRANSACTION;

    /**
     * Created once at class load and returned by getInstance, so every caller adds to and reads
     * the same message group.
     */
    private static final GroupedPushNotification MESSAGE_GROUP = new GroupedTransactionPushNotification();

    public static GroupedPushNotification getInstance() {
        return MESSAGE_GROUP;
    }

    @Override
    public String getTag() {
        return TRANSACTION_NOTIFICATION_TAG;
    }

    @Override
    protected SFPushMessage.Type getMessageType() {
        return TRANSACTION_NOTIFICATION_TYPE;
    }

    @Override
    protected String getGroupMessageTitle(Context context) {
        return context.getResources().getQuantityString(R.plurals.notification_transaction_count, getMessages().size(), getMessages().size());
    }

    @Override
    protected String getGroupMessageText(Context context) {
        // The email is read from the current session each time the text is built, not cached.
        return SessionManager.getSession(context).getSessionPreferences().getEmail();
    }

    @Override
    protected PendingIntent getGroupPendingOpenIntent(Context context) {
        return getPendingIntentWithBackStack(context, Uri.parse("simple://simple.com/transactions"));
    }
}
