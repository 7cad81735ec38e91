/*
 * Collects push messages of one type into a single summary notification for an Android
 * notification group keyed by its own tag. Messages are kept newest first; add and remove change
 * the list, and every text, style and open-intent hook inherited from AbstractPushNotification
 * reads it. With one message the notification shows that message's own title, text, big text and
 * open intent; with several, subclasses supply group title, text and open intent while an inbox
 * style lists the newest lines. An empty collection yields no notification.
 */
package com.drabelor.notification.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.drabelor.R;
import com.drabelor.data.SFPushMessage;
import com.drabelor.notification.NotificationHelper;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class GroupedPushNotification extends AbstractPushNotification {
    /**
     * Most inbox lines shown; messages beyond this are only counted in the summary text.
     */
    private static final int MAX_INBOX_NOTIFICATION_LINES = 5;
    /**
     * Index 0 is always the most recently added message.
     */
    private final List<SFPushMessage> mMessages = new ArrayList<>();

    /**
     * Zero until the first add; used as the notification's when time and left unchanged by remove
     * or clear.
     */
    private long mLastAddedTimestamp = 0;

    protected GroupedPushNotification() { }

    @Override
    public Notification getNotification(Context context) {
        // Returning null keeps the hooks below from throwing IllegalStateException on an empty
        // list; callers must handle null.
        return isEmpty() ? null : super.getNotification(context);
    }

    @Override
    protected NotificationHelper.Builder getNotificationBuilder(Context context) {
        NotificationHelper.Builder builder = super.getNotificationBuilder(context);

        builder.setGroup(getTag());
        // Using its own tag as the group key and marking itself the summary pairs it with
        // ChildPushNotification instances, which take the same tag as their group.
        builder.setGroupSummary(true);
        builder.setWhen(mLastAddedTimestamp);

        return builder;
    }

    public synchronized void add(@NonNull SFPushMessage message) throws IllegalArgumentException {
        // Messages of another type throw IllegalArgumentException, so the list only ever holds one
        // type.
        if (message.getType() != getMessageType()) {
            throw new IllegalArgumentException(String.format(Locale.US, "Expected message type '%s' but got '%s'", getMessageType(), message.getType()));
        }
        if (contains(message.getDataId())) {
            mMessages.remove(message);
        }
        // Inserting at index 0 keeps the newest first, and the timestamp records the latest add.
        mMessages.add(0, message);
        mLastAddedTimestamp = System.currentTimeMillis();
    }

    public synchronized boolean remove(String dataId) {
        // Matches are gathered first and removed afterwards, since removing while iterating the
        // list would throw ConcurrentModificationException. Every message with the id goes, and
        // true means at least one was removed; TextUtils.equals also treats two null ids as equal.
        Set<SFPushMessage> pushMessagesToRemove = new HashSet<>();

        for (SFPushMessage message : mMessages) {
            if (TextUtils.equals(message.getDataId(), dataId)) {
                pushMessagesToRemove.add(message);
            }
        }

        return mMessages.removeAll(pushMessagesToRemove);
    }

    public boolean contains(String dataId) {
        boolean found = false;

        for (SFPushMessage message : mMessages) {
            if (TextUtils.equals(message.getDataId(), dataId)) {
                found = true;
            }
        }

        return found;
    }

    public void clear() {
        mMessages.clear();
    }

    public int size() {
        return mMessages.size();
    }

    public boolean isEmpty() {
        return mMessages.size() <= 0;
    }

    protected List<SFPushMessage> getMessages() {
        return mMessages;
    }

    @Override
    protected String getMessageTitle(Context context) {
        assertMessageExists();

        // Exactly one message gives that message's own title; two or more call
        // getGroupMessageTitle.
        return mMessages.size() == 1 ? getOnlyMessage().getMessageTitle() : getGroupMessageTitle(context);
    }

    protected abstract String getGroupMessageTitle(Context context);

    @Override
    protected String getMessageText(Context context) {
        assertMessageExists();

        return mMessages.size() == 1 ? getOnlyMessage().getMessageText() : getGroupMessageText(context);
    }

    protected abstract String getGroupMessageText(Context context);

    @Override
    protected String getMessageTickerText(Context context) {
        assertMessageExists();

        // The ticker always describes the newest message, falling back to its plain text when it
        // has no ticker text.
        String tickerText = getMostRecentMessage().getMessageTicker();
        if (TextUtils.isEmpty(tickerText)) {
            tickerText = getMostRecentMessage().getMessageText();
        }
        return tickerText;
    }

    @Override
    protected NotificationCompat.Style getMessageStyle(Context context) {
        assertMessageExists();

        NotificationCompat.Style style = null;

        // With one message a BigTextStyle is used only when big text exists; otherwise the style
        // stays null and the default layout applies.
        if (mMessages.size() == 1) {
            String bigText = getOnlyMessage().getMessageBigText();
            if (!TextUtils.isEmpty(bigText)) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                style = bigTextStyle;
                bigTextStyle.bigText(bigText);
            }
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            style = inboxStyle;

            // Example: with 8 messages the 5 newest become lines and the summary shows a count of
            // 3; with 4 messages all become lines and the summary shows the session email if any.
            // A message with neither grouped text nor text adds no line but still counts.
            int last = Math.min(mMessages.size(), MAX_INBOX_NOTIFICATION_LINES);
            for (int i = 0; i < last; ++i) {
                SFPushMessage message = mMessages.get(i);
                String inboxMessage = null;
                if (!TextUtils.isEmpty(message.getMessageGroupedText())) {
                    inboxMessage = message.getMessageGroupedText();
                }
                else if (!TextUtils.isEmpty(message.getMessageText())) {
                    inboxMessage = message.getMessageText();
                }
                if (inboxMessage != null) {
                    inboxStyle.addLine(inboxMessage);
                }
            }

            if (mMessages.size() > MAX_INBOX_NOTIFICATION_LINES) {
                inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_summary_count, mMessages.size() - MAX_INBOX_NOTIFICATION_LINES));
            } else {
                Session session = SessionManager.getSession(context);

                String customer = session.getSessionPreferences().getEmail();
                if (!TextUtils.isEmpty(customer)) {
                    inboxStyle.setSummaryText(customer);
                }
            }
        }

        return style;
    }

    @Override
    protected PendingIntent getPendingOpenIntent(Context context) {
        assertMessageExists();

        // One message opens its own data URI through a back-stack intent; several defer to the
        // subclass.
        return mMessages.size() == 1 ? getPendingIntentWithBackStack(context, getOnlyMessage().getDataUri())
                : getGroupPendingOpenIntent(context);
    }

    protected abstract PendingIntent getGroupPendingOpenIntent(Context context);

    /**
     * Throws unless there is exactly one message, guarding the single-message branches.
     */
    protected SFPushMessage getOnlyMessage() throws IllegalStateException {
        if (mMessages.size() != 1) {
            throw new IllegalStateException(String.format(Locale.US, "Expected one notification in collection but was %s", mMessages.size()));
        }
        return mMessages.get(0);
    }

    protected SFPushMessage getMostRecentMessage() {
        return mMessages.get(0);
    }

    protected void assertMessageExists() throws IllegalStateException {
        if (isEmpty()) {
            throw new IllegalStateException(String.format(Locale.US, "Expected to have at least one notification in collection, but there are %s", mMessages.size()));
        }
    }
}
