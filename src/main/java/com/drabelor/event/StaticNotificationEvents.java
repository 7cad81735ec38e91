/*
 * Defines the static notification events: a fetched signal with no data, a failure carrying the
 * response code, and an availability event carrying a map of notifications keyed by String.
 */
package com.drabelor.event;

import com.drabelor.data.SFStaticNotification;

import java.util.Map;

public class StaticNotificationEvents {

    /**
     * Carries no payload; the notifications themselves are held by StaticNotificationsAvailable.
     */
    public static class StaticNotificationsFetched {
    }

    public static class StaticNotificationsFailed {

        private final int mResponseCode;

        public StaticNotificationsFailed(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

    }

    public static class StaticNotificationsAvailable {

        private final Map<String, SFStaticNotification> mNotifications;

        public StaticNotificationsAvailable(Map<String, SFStaticNotification> notifications) {
            mNotifications = notifications;
        }

        public Map<String, SFStaticNotification> getNotifications() {
            return mNotifications;
        }

    }

}
