/*
 * Shows a single push message as a member of a GroupedPushNotification's group. Its tag is the
 * grouper's tag, a '/', then the message's data id, e.g. news/17 for group tag news and data id
 * 17, so each message gets its own tag under the group. The data id is also added to the metadata
 * sent with its intents.
 */
package com.drabelor.notification.push;

import android.content.Context;

import com.drabelor.data.SFPushMessage;
import com.drabelor.notification.NotificationHelper;
import com.drabelor.notification.NotificationMetadata;

public class ChildPushNotification extends PlainPushNotification {
    private String mNotificationGroup;

    public ChildPushNotification(SFPushMessage pushMessage, GroupedPushNotification grouper) {
        super(pushMessage);

        // The group key is captured once at construction; later tag changes on the grouper don't
        // move this notification.
        mNotificationGroup = grouper.getTag();

        final String tag = getTag(pushMessage, grouper);

        setTag(tag);
    }

    public static String getTag(SFPushMessage pushMessage, GroupedPushNotification grouper) {
        return getTag(pushMessage.getDataId(), grouper);
    }

    public static String getTag(String dataId, GroupedPushNotification grouper) {
        return grouper.getTag() + '/' + dataId;
    }

    @Override
    protected NotificationHelper.Builder getNotificationBuilder(Context context) {
        NotificationHelper.Builder builder = super.getNotificationBuilder(context);

        builder.setGroup(mNotificationGroup);

        return builder;
    }

    @Override
    protected NotificationMetadata.Builder getNotificationMetadata() {
        NotificationMetadata.Builder builder = super.getNotificationMetadata();

        builder.setDataId(getPushMessage().getDataId());

        return builder;
    }

}
