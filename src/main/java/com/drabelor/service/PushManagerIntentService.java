/*
 * Receives GCM push messages and, for an active session, turns each one into background refreshes
 * and a user notification. A message is dropped when there is no session, when the session has a
 * non-empty id that differs from the message's user id, or when the message text is blank.
 * Otherwise the message type decides which manager services are started, and every message that
 * gets this far, including one whose type has no case, is passed to
 * NotificationManagerIntentService.notify.
 */
package com.drabelor.service;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.drabelor.appwidget.AppWidgetUtils;
import com.drabelor.data.SFPushMessage;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.google.android.gms.gcm.GcmListenerService;

import hugo.weaving.DebugLog;

/**
 * A GcmListenerService that starts other IntentServices for handling push notifications.
 */
public class PushManagerIntentService extends GcmListenerService {

    @Override
    @DebugLog
    public void onMessageReceived(String from, Bundle data) {
        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.i("Ignoring push, no active session!");
        } else {
            SFPushMessage message = new SFPushMessage.Builder(data).build();

            // Do nothing if the user IDs don't match
            if (!TextUtils.isEmpty(session.getId()) && !session.getId().equals(message.getUserId())) {
                SFLog.i("Ignoring push, non-matching user id!");
                return;
            } else if (TextUtils.isEmpty(message.getMessageText())) {
                SFLog.i("Ignoring push, blank message!");
                return;
            }

            // Types without a case start no refresh but still reach the notification below.
            switch (message.getType()) {
                case NOTIFY_TRANSACTION: {
                    onNewTransactionNotification();
                    break;
                }
                case NOTIFY_SUPPORT_CONVERSATION: {
                    onNewSupportMessageNotification();
                    break;
                }
                case NOTIFY_INSTANT: {
                    onInstantNotification();
                    break;
                }
                case NOTIFY_INSTANT_CONTACT_REQUEST: {
                    onNewInstantContactRequestNotification();
                    break;
                }
            }

            // Show the message in the UI
            NotificationManagerIntentService.notify(this, message);
        }
    }

    /**
     * Refreshes the widget, then starts balance, goal and transaction refreshes; startService only
     * queues each one, so this method does not fix the order in which they finish.
     */
    private void onNewTransactionNotification() {
        AppWidgetUtils.updateAppWidgetData(this);

        // Refresh latest balances
        Intent userService = new Intent(this, UserManagerIntentService.class);
        userService.setAction("com.drabelor.action.GET_BALANCES");
        startService(userService);

        // Refresh allowed goals
        Intent goalNotificationIntent = new Intent(this, GoalsManagerIntentService.class);
        goalNotificationIntent.setAction("com.drabelor.action.GET_ALLOWED_GOALS");
        startService(goalNotificationIntent);

        // Refresh latest transactions
        Intent transactionIntent = new Intent(this, TransactionManagerIntentService.class);
        transactionIntent.setAction("com.drabelor.action.GET_NEW_TRANSACTIONS");
        startService(transactionIntent);
    }

    private void onNewSupportMessageNotification() {
        Intent supportConversationsIntent = new Intent(this, SupportManagerIntentService.class);
        supportConversationsIntent.setAction("com.drabelor.action.GET_SUPPORT_CONVERSATIONS");
        startService(supportConversationsIntent);
    }

    private void onInstantNotification() {
        // Update the user's instant payment contact list
        Intent contactsUpdate = new Intent(this, InstantTransferManagerIntentService.class);
        // The action text matches PaymentManagerIntentService.ACTION_GET_CONTACTS, but the
        // explicit class sends the Intent to InstantTransferManagerIntentService instead.
        contactsUpdate.setAction("com.drabelor.action.GET_CONTACTS");
        startService(contactsUpdate);

        // Update the user's instant payment requests list
        Intent requestsUpdate = new Intent(this, InstantTransferManagerIntentService.class);
        requestsUpdate.setAction("com.drabelor.action.GET_CONTACT_REQUESTS");
        startService(requestsUpdate);
    }

    /**
     * Refreshes only the contact requests, which is one of the two refreshes onInstantNotification
     * starts.
     */
    private void onNewInstantContactRequestNotification() {
        Intent contactRequestService = new Intent(this, InstantTransferManagerIntentService.class);
        contactRequestService.setAction("com.drabelor.action.GET_CONTACT_REQUESTS");
        startService(contactRequestService);
    }

}
