/*
 * Wraps the support library's NotificationCompat.Builder so that vibration, lights and sound are
 * decided when the notification is built rather than when they are set. Most setters forward
 * straight to the wrapped builder and return this for chaining, while the vibrate, lights and
 * sound setters only record values in fields. build() then reads the current ringer mode from
 * AudioManager, turns those fields into setVibrate, setLights and setSound calls plus a defaults
 * bitmask, and builds. Vibration, lights and sound start enabled, with the system default
 * notification sound.
 */
package com.drabelor.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.RemoteViews;

public class NotificationHelper {
    // Prevent class from being instantiated.
    private NotificationHelper() { }

    public static class Builder {
        private final android.support.v4.app.NotificationCompat.Builder mNotificationBuilder;
        /**
         * Fetched once in the constructor but queried only in build(), so the ringer mode that
         * counts is the one at build time.
         */
        private final AudioManager mAudioManager;

        /**
         * These three flags gate the alert features in build(); all start true, so callers switch
         * features off rather than on.
         */
        private boolean mShouldVibrate = true;
        private boolean mShouldShowLights = true;
        private boolean mShouldPlaySound = true;
        /**
         * Null or empty means build() falls back to the system default vibration instead of a
         * custom pattern.
         */
        private long[] mVibratePattern;

        /**
         * While all three stay zero build() treats lights as unset and uses DEFAULT_LIGHTS.
         */
        private int mLightsArgb = 0;
        private int mLightsOnMs = 0;
        private int mLightsOffMs = 0;

        /**
         * Used only when sound is enabled and the ringer is in normal mode at build time.
         */
        private Uri mSound = Settings.System.DEFAULT_NOTIFICATION_URI;

        public Builder(Context context) {
            mNotificationBuilder = new android.support.v4.app.NotificationCompat.Builder(context);

            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        public Builder setVibrateEnabled(boolean shouldVibrate) {
            mShouldVibrate = shouldVibrate;
            return this;
        }

        public Builder setLightsEnabled(boolean shouldShowLights) {
            mShouldShowLights = shouldShowLights;
            return this;
        }

        public Builder setSoundEnabled(boolean shouldPlaySound) {
            mShouldPlaySound = shouldPlaySound;
            return this;
        }

        /**
         * Values are only stored here; whether they are applied depends on setLightsEnabled and
         * the zero-sum test in build().
         */
        public Builder setLights(int ledARGB, int ledOnMS, int ledOffMS) {
            mLightsArgb = ledARGB;
            mLightsOnMs = ledOnMS;
            mLightsOffMs = ledOffMS;
            return this;
        }

        public Builder setSound(Uri sound) {
            mSound = sound;
            return this;
        }

        /**
         * The array reference is kept as given and only applied in build().
         */
        public Builder setVibratePattern(long[] vibratePattern) {
            mVibratePattern = vibratePattern;
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mNotificationBuilder.addAction(icon, title, intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mNotificationBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContent(RemoteViews views) {
            mNotificationBuilder.setContent(views);
            return this;
        }

        public Builder setContentInfo(CharSequence info) {
            mNotificationBuilder.setContentInfo(info);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mNotificationBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mNotificationBuilder.setContentText(text);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mNotificationBuilder.setContentTitle(title);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            mNotificationBuilder.setDeleteIntent(intent);
            return this;
        }

        public Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
            mNotificationBuilder.setFullScreenIntent(intent, highPriority);
            return this;
        }

        public Builder setGroup(String group) {
            mNotificationBuilder.setGroup(group);
            return this;
        }

        public Builder setGroupSummary(boolean isSummary) {
            mNotificationBuilder.setGroupSummary(isSummary);
            return this;
        }

        public Builder setLargeIcon(Bitmap b) {
            mNotificationBuilder.setLargeIcon(b);
            return this;
        }

        public Builder setNumber(int number) {
            mNotificationBuilder.setNumber(number);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            mNotificationBuilder.setOngoing(ongoing);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            mNotificationBuilder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setPriority(int pri) {
            mNotificationBuilder.setPriority(pri);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            mNotificationBuilder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Builder setSmallIcon(int icon, int level) {
            mNotificationBuilder.setSmallIcon(icon, level);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mNotificationBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setStyle(android.support.v4.app.NotificationCompat.Style style) {
            mNotificationBuilder.setStyle(style);
            return this;
        }

        public Builder setSubText(CharSequence text) {
            mNotificationBuilder.setSubText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText, RemoteViews views) {
            mNotificationBuilder.setTicker(tickerText, views);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mNotificationBuilder.setTicker(tickerText);
            return this;
        }

        public Builder setUsesChronometer(boolean b) {
            mNotificationBuilder.setUsesChronometer(b);
            return this;
        }

        public Builder setWhen(long when) {
            mNotificationBuilder.setWhen(when);
            return this;
        }

        public Builder setVisibility(int visibility) {
            mNotificationBuilder.setVisibility(visibility);
            return this;
        }

        public Builder extend(android.support.v4.app.NotificationCompat.Extender extender) {
            mNotificationBuilder.extend(extender);
            return this;
        }

        public Notification build() {
            // Collects only DEFAULT_VIBRATE and DEFAULT_LIGHTS; DEFAULT_SOUND is never added, so
            // any sound comes solely from the setSound call below.
            int notificationDefaults = 0;
            int ringerMode = mAudioManager.getRingerMode();

            // If the notification call has been configured to vibrate, decide whether we'll allow
            // it or not based on the phone's current ringer mode:
            //
            // AudioManager.RINGER_NORMAL - Vibration allowed
            // AudioManager.RINGER_SILENT - No vibration
            // AudioManager.RINGER_VIBRATE - Vibration allowed
            switch (ringerMode) {
                // Silent mode adds no vibration at all, even when vibration is enabled or a custom
                // pattern is set.
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                // Vibrate and normal modes handle vibration identically: a null or empty pattern
                // uses the system default, otherwise the custom pattern. A ringer value matching
                // no case adds nothing.
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (mShouldVibrate) {
                        if (null == mVibratePattern || mVibratePattern.length == 0) {
                            notificationDefaults |= Notification.DEFAULT_VIBRATE;
                        } else {
                            mNotificationBuilder.setVibrate(mVibratePattern);
                        }
                    }
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if (mShouldVibrate) {
                        if (null == mVibratePattern || mVibratePattern.length == 0) {
                            notificationDefaults |= Notification.DEFAULT_VIBRATE;
                        } else {
                            mNotificationBuilder.setVibrate(mVibratePattern);
                        }
                    }
                    break;
            }

            // Use the custom lights pattern if one was set, otherwise fall back to the default lights.
            if (mShouldShowLights) {
                // Tests the sum of the three values. The push notifications pass 0xFFFFFFFF, 1000
                // and 2500; as an int 0xFFFFFFFF is -1, so the sum is 3499, non-zero, and the
                // opaque white 1000 ms on, 2500 ms off pattern is applied.
                if (0 != (mLightsArgb + mLightsOnMs + mLightsOffMs)) {
                    mNotificationBuilder.setLights(mLightsArgb, mLightsOnMs, mLightsOffMs);
                } else {
                    notificationDefaults |= Notification.DEFAULT_LIGHTS;
                }
            }

            // Only play a sound if it is enabled and the phone's ringer is in normal mode.
            if (mShouldPlaySound && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                // Sound plays on the notification stream, so its volume follows that stream;
                // vibrate and silent modes get no sound even when sound is enabled.
                mNotificationBuilder.setSound(mSound, AudioManager.STREAM_NOTIFICATION);
            }

            // Must come after the checks above so the collected bits are included; it replaces any
            // defaults set earlier on the wrapped builder.
            mNotificationBuilder.setDefaults(notificationDefaults);

            return mNotificationBuilder.build();
        }
    }


}
