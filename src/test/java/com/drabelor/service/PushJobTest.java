/*
 * Exercises push handling end to end. A message becomes a notification only when its user id
 * matches the signed-in session, and tapping the notification opens the screen named by its sf_url
 * path: a transaction, a support conversation or a contact confirmation. Other tests check that
 * unlocking or a token refresh registers a push token with the bank, and that a missing Play
 * services app posts a notification of its own. Each test builds a fresh AppHost and signs in,
 * then reads notifications back through the shadow NotificationManager.
 */
package com.drabelor.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.PlayServicesApp;
import com.google.android.gms.common.ConnectionResult;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.PasscodeJobTest;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.ui.instant.InstantConfirmActivity;
import com.drabelor.ui.support.SupportConversationDetailActivity;
import com.drabelor.ui.transaction.TransactionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /** Hands the push service a message as the GCM stand-in would. */
    static void deliver(AppHost host, String userId, String text, String url) {
        // Sets the sender extra to the app's configured sender id, along with the user, text and
        // link. The two-second pass gives the service time to handle the intent before the caller
        // inspects notifications.
        Context context = RuntimeEnvironment.getApplication();
        context.startService(new Intent(context, PushManagerIntentService.class)
                .putExtra("from", context.getString(com.drabelor.R.string.gcm_sender_id))
                .putExtra("user_id", userId).putExtra("message", text).putExtra("sf_url", url));
        host.pass(Duration.ofSeconds(2));
    }

    /**
     * Returns every notification posted so far, as the shadow of the system NotificationManager
     * records them. The list keeps growing across deliveries in a test until cancelAll clears it.
     */
    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aTransactionMessageIsNotifiedAndItsTapOpensTheTransaction() throws Exception {
        AppHost host = new AppHost();
        Session session = host.signIn("1357");
        // Creates a purchase on the bank and keeps its uuid; both messages below put that uuid in
        // their transaction link.
        String id = host.getBankApi().bank().addPurchase("Bakery", 650).getString("uuid");

        // A message for a different user id must post nothing, so the list is still empty before
        // the real delivery.
        deliver(host, "someone-else", "Not yours", "simple://simple.com/transactions/" + id);
        assertTrue(notifications().isEmpty());

        deliver(host, session.getId(), "You spent $6.50 at Bakery", "simple://simple.com/transactions/" + id);
        // The last entry in the list is taken as the notification this delivery posted. Sending
        // its content intent and then passing time lets the resulting activity come to the
        // foreground.
        Notification notification = notifications().get(notifications().size() - 1);
        notification.contentIntent.send();
        Activity shown = host.pass(Duration.ofSeconds(2));
        assertEquals(TransactionDetailActivity.class, shown.getClass());
    }

    @Test
    public void aSupportReplyAndAContactRequestOpenTheirScreensAndWithoutASessionNothingIsNotified() throws Exception {
        AppHost host = new AppHost();
        Session session = host.signIn("1357");
        deliver(host, session.getId(), "Taylor replied", "simple://simple.com/support/conversations/chat-1");
        notifications().get(notifications().size() - 1).contentIntent.send();
        assertEquals(SupportConversationDetailActivity.class, host.pass(Duration.ofSeconds(2)).getClass());

        deliver(host, session.getId(), "Casey wants to be a contact", "simple://simple.com/instant/confirm/ir-1");
        notifications().get(notifications().size() - 1).contentIntent.send();
        assertEquals(InstantConfirmActivity.class, host.pass(Duration.ofSeconds(2)).getClass());

        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        SessionManager.removeSession(RuntimeEnvironment.getApplication());
        deliver(host, session.getId(), "Taylor replied again", "simple://simple.com/support/conversations/chat-1");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void afterUnlockTheTokenReachesTheBankAndMissingPlayServicesAreNotified() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // A device without the Play services app, which the user can install.
        PlayServicesApp.setStatus(ConnectionResult.SERVICE_MISSING);
        // Locking makes the deep link stop at the passcode screen. Entering the same code given to
        // signIn unlocks it, and the token check below runs after that unlock.
        SecureBaseFragmentActivity.lock();
        host.open(Uri.parse("simple://bank.example/transactions"));
        PasscodeJobTest.enter(host, "1357");
        host.pass(Duration.ofSeconds(2));
        assertFalse(host.getBankApi().bank().pushTokens().isEmpty());
        // Its notification shows.
        Notification error = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("gcm", 33187);
        // The notification is looked up by tag "gcm" and id 33187, and both must match what the
        // app posts.
        assertNotNull(error);
    }

    @Test
    public void aRefreshedTokenIsRegisteredAgainAndReachesTheBank() {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Sign-in alone registers no token, so the later non-empty check shows that the token
        // service did the registration.
        assertTrue(host.getBankApi().bank().pushTokens().isEmpty());
        Context context = RuntimeEnvironment.getApplication();
        // Starting the token service with no action or extras is enough to register a token.
        context.startService(new Intent(context, PushTokenManagerIntentService.class));
        host.pass(Duration.ofSeconds(2));
        assertFalse(host.getBankApi().bank().pushTokens().isEmpty());
    }
}
