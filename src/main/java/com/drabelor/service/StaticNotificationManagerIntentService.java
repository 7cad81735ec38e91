/*
 * Fetches the server's static notifications, keeps those meant for Android that the user has not
 * dismissed since their last change, and records dismissals. getNotifications reads the dismissal
 * map from session preferences and filters the fetched list with matchesPlatform and
 * isNotificationActive. It then stores the active set in session data and writes back a dismissal
 * map trimmed by cleanDismissals. The time of the last successful fetch is passed to isRateLimited
 * with a one-hour window. dismissNotification writes the current time into the same map and
 * removes the notification from session data, so later fetches hide it until the server modifies
 * it.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.data.SFStaticNotification;
import com.drabelor.event.StaticNotificationEvents;
import com.drabelor.http.StaticNotificationsApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.segment.analytics.Analytics;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticNotificationManagerIntentService extends AbstractIntentService {

    private static final String TAG = "StaticNotificationsManagerIntentService";

    private static final long NOTIFICATIONS_RATE_LIMIT = 3600000; // 1 hour in milliseconds

    /**
     * Static and set only after a successful fetch, so a failed fetch does not start the
     * rate-limit window; it starts at 0 in a new process.
     */
    private static long sLastFetchedNotifications;

    public static final String ACTION_GET_NOTIFICATIONS = "com.drabelor.action.GET_NOTIFICATIONS";
    public static final String ACTION_DISMISS_NOTIFICATION = "com.drabelor.action.DISMISS_NOTIFICATION";

    public static final String EXTRA_NOTIFICATION = "com.drabelor.extra.NOTIFICATION";

    @SuppressWarnings("unused")
    public StaticNotificationManagerIntentService() {
        super("StaticNotificationsManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_NOTIFICATIONS.equals(action)) {
                getNotifications();
            } else if (ACTION_DISMISS_NOTIFICATION.equals(action)) {
                final SFStaticNotification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
                dismissNotification(notification);
            } else {
                SFLog.w(String.format("Failed to handle unknown action %s!", action));
            }
        }
    }

    private void getNotifications() {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch static notifications: null session!");
        } else if (isRateLimited(sLastFetchedNotifications, NOTIFICATIONS_RATE_LIMIT)) {
            // A rate-limited call posts neither the fetched nor the failed event.
            SFLog.i("Skipping fetch of static notifications due to rate limiting!");
        } else {
            final Map<String, Long> dismissedNotifications = session.getSessionPreferences().getStaticNotificationDismissals();
            boolean isSuccess = false;
            // -1 is reported in StaticNotificationsFailed when no status was received, for example
            // when the request throws IOException.
            int responseCode = -1;
            try {
                final Response response = StaticNotificationsApiClient.getNotifications();
                responseCode = response.code();
                if (response.isSuccessful()) {
                    final JSONArray json = new JSONArray(response.body().string());
                    final Map<String, SFStaticNotification> allNotifications = new HashMap<>();
                    final Map<String, SFStaticNotification> activeNotifications = new HashMap<>();
                    // A notification that fails to parse is logged and skipped while the rest of
                    // the array still counts; since ids are map keys, a repeated id keeps the
                    // later entry.
                    for (int i = 0; i < json.length(); i++) {
                        try {
                            final JSONObject jsonNotification = json.getJSONObject(i);
                            final SFStaticNotification notification = new SFStaticNotification.Builder(jsonNotification).build();
                            if (matchesPlatform(notification)) {
                                if (isNotificationActive(notification, dismissedNotifications)) {
                                    activeNotifications.put(notification.getId(), notification);
                                }
                                // allNotifications holds every Android notification, active or
                                // not. It is the set cleanDismissals keeps dismissals for, so a
                                // dismissal survives as long as the server still serves that
                                // notification.
                                allNotifications.put(notification.getId(), notification);
                            }
                        } catch (JSONException e) {
                            SFLog.e("Failed to parse static notification!", e);
                        }
                    }
                    // Both session writes happen only when the whole body parsed as a JSON array;
                    // a failure keeps the previous active set and dismissals.
                    session.getSessionData().setStaticNotifications(activeNotifications);
                    session.getSessionPreferences().setStaticNotificationDismissals(cleanDismissals(allNotifications, dismissedNotifications));
                    sLastFetchedNotifications = System.currentTimeMillis();
                    isSuccess = true;
                    SFLog.i("++ Fetched static notifications");
                } else {
                    SFLog.w(String.format("Failed to fetch static notifications! Error %d: %s", response.code(), response.body().string()));
                }
            } catch (IOException e) {
                SFLog.e("Failed to fetch static notifications!", e);
            } catch (JSONException e) {
                SFLog.e("Failed to fetch static notifications!", e);
            }
            if (isSuccess) {
                postEvent(new StaticNotificationEvents.StaticNotificationsFetched());
            } else {
                postEvent(new StaticNotificationEvents.StaticNotificationsFailed(responseCode));
            }
        }
    }

    /**
     * Matching is an exact, case-sensitive comparison with "android"; a null platforms array
     * excludes the notification.
     */
    private boolean matchesPlatform(SFStaticNotification notification) {
        final String[] platforms = notification.getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                if (platforms[i].equals("android")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void dismissNotification(SFStaticNotification notification) {
        // A missing notification extra throws instead of being logged, unlike the other failure
        // paths in these services.
        if (notification == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        } else {
            final Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to fetch static notifications: null session!");
            } else {
                final Map<String, Long> dismissedNotifications = session.getSessionPreferences().getStaticNotificationDismissals();
                // The whole map is read, updated and written back; the stored time is later
                // compared with getModified in isNotificationActive.
                dismissedNotifications.put(notification.getId(), System.currentTimeMillis());
                session.getSessionPreferences().setStaticNotificationDismissals(dismissedNotifications);
                session.getSessionData().removeStaticNotification(notification);
                Analytics.with(this).track("StaticNotificationDismissed");
            }
        }
    }

    /**
     * Example: dismissals for a and b, with fetched Android notifications a and c, yield a map
     * holding only a; b's entry is dropped because the server no longer serves b.
     */
    private Map<String, Long> cleanDismissals(Map<String, SFStaticNotification> notifications, Map<String, Long> dismissals) {
        final Map<String, Long> cleanedDismissals = new HashMap<>();
        for (String id : dismissals.keySet()) {
            if (notifications.containsKey(id)) {
                cleanedDismissals.put(id, dismissals.get(id));
            }
        }
        return cleanedDismissals;
    }

    /**
     * Active when never dismissed or modified after the dismissal. Example: dismissed at 1000, a
     * notification modified at 1500 shows again, while one modified at 900 or at exactly 1000
     * stays hidden.
     */
    private boolean isNotificationActive(SFStaticNotification notification, Map<String, Long> dismissals) {
        final Long dismissal = dismissals.get(notification.getId());
        return dismissal == null || notification.getModified() > dismissal;
    }

}
