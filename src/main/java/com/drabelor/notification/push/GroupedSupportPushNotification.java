/*
 * Supplies the support-conversation variant of a grouped push notification: a fixed tag, the
 * support message type, a plural title counting the collected messages, the signed-in user's email
 * as body text, and a deep link to the support screen. getInstance returns one shared instance, so
 * all callers work on the same inherited message list.
 */
package com.drabelor.notification.push;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import com.drabelor.R;
import com.drabelor.data.SFPushMessage;
import com.drabelor.session.SessionManager;

public class GroupedSupportPushNotification extends GroupedPushNotification {
    public static final String SUPPORT_NOTIFICATION_TAG = "com.drabelor.NOTIFICATION_SUPPORT";
    private static final SFPushMessage.Type SUPPORT_NOTIFICATION_TYPE = SFPushMessage.Type.NOTIFY_SUPPORT_CONVERSATION;
    private static final GroupedPushNotification MESSAGE_GROUP = new GroupedSupportPushNotification();

    public static GroupedPushNotification getInstance() {
        return MESSAGE_GROUP;
    }

    @Override
    public String getTag() {
        return SUPPORT_NOTIFICATION_TAG;
    }

    @Override
    protected SFPushMessage.Type getMessageType() {
        return SUPPORT_NOTIFICATION_TYPE;
    }

    @Override
    protected String getGroupMessageTitle(Context context) {
        // The count is passed twice, once to choose the plural form and once as the format
        // argument; with 3 messages the plural entry for 3 is chosen and filled with 3.
        return context.getResources().getQuantityString(R.plurals.notification_support_message_count, getMessages().size(), getMessages().size());
    }

    @Override
    protected String getGroupMessageText(Context context) {
        return SessionManager.getSession(context).getSessionPreferences().getEmail();
    }

    @Override
    protected PendingIntent getGroupPendingOpenIntent(Context context) {
        return getPendingIntentWithBackStack(context, Uri.parse("simple://simple.com/support"));
    }
}
