/*
 * Turns one push message into a standalone notification. The title, text, ticker, optional
 * expanded text and open target are all read from that message, and the tag comes from its data
 * id. Subclasses can reach the message and replace the tag.
 */
package com.drabelor.notification.push;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.drabelor.data.SFPushMessage;

import java.util.UUID;

/**
 * A single, ungrouped notification built directly from one push message.
 */
public class PlainPushNotification extends AbstractPushNotification{

    private final SFPushMessage mPushMessage;

    private String mTag;

    public PlainPushNotification(SFPushMessage pushMessage) {
        mPushMessage = pushMessage;
        // The data id becomes the tag; when it is null or empty a random UUID is used instead, so
        // two id-less messages get distinct tags.
        mTag = pushMessage.getDataId();
        if(TextUtils.isEmpty(mTag)){
            mTag = UUID.randomUUID().toString();
        }
    }

    @Override
    public String getTag(){
        return mTag;
    }

    @Override
    protected String getMessageTitle(Context context) {
        return mPushMessage.getMessageTitle();
    }

    @Override
    protected String getMessageText(Context context) {
        return mPushMessage.getMessageText();
    }

    @Override
    protected SFPushMessage.Type getMessageType() {
        return mPushMessage.getType();
    }

    @Override
    protected String getMessageTickerText(Context context) {
        // A null or empty ticker falls back to the message text.
        String tickerText = mPushMessage.getMessageTicker();
        if (TextUtils.isEmpty(tickerText)){
            tickerText = mPushMessage.getMessageText();
        }
        return tickerText;
    }

    protected SFPushMessage getPushMessage() {
        return mPushMessage;
    }

    protected void setTag(String tag) {
        mTag = tag;
    }

    @Override
    protected NotificationCompat.Style getMessageStyle(Context context) {
        NotificationCompat.Style notificationStyle;
        // Without big text the method returns null; otherwise the text is set on a BigTextStyle so
        // the expanded notification shows it.
        String messageBigText = mPushMessage.getMessageBigText();
        if (TextUtils.isEmpty(messageBigText)){
            notificationStyle = null;
        } else {
            notificationStyle = new NotificationCompat.BigTextStyle();
            ((NotificationCompat.BigTextStyle) notificationStyle).bigText(messageBigText);
        }
        return notificationStyle;
    }

    @Override
    protected PendingIntent getPendingOpenIntent(Context context){
        // The open target is the message's own data URI, given a back stack by the inherited
        // helper.
        return getPendingIntentWithBackStack(context, mPushMessage.getDataUri());
    }

}
