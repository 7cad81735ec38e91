/*
 * Holds provider logic shared by the app's widgets and splits each refresh into a data step and a
 * view step. The data step is onUpdate, left to subclasses and reached through the standard update
 * broadcast. The view step runs on ACTION_APPWIDGET_UPDATE_VIEW: for each listed widget id,
 * updateWidgetView reads the session and picks sign-in, refresh or active views from subclass
 * hooks, in that order. onEnabled schedules two repeating alarms that resend the data broadcast to
 * the concrete subclass, and onDisabled cancels them. Tap intents open DispatcherActivity with a
 * deep-link URI and analytics extras.
 */
package com.drabelor.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.DispatcherActivity;
import com.drabelor.ui.SignInActivity;
import com.drabelor.util.SFLog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Base App widget.
 */
public abstract class BaseAppWidget extends AppWidgetProvider {

    /**
     * AppWidgetUtils builds broadcasts with this action and puts the target ids in
     * EXTRA_APPWIDGET_IDS.
     */
    public static final String ACTION_APPWIDGET_UPDATE_VIEW = "com.drabelor.APPWIDGET_UPDATE_VIEW";

    /**
     * The method is final so subclasses cannot bypass the view step. super still dispatches the
     * standard actions to onUpdate, onEnabled, onDeleted and the other callbacks.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        final String action = intent.getAction();
        if (ACTION_APPWIDGET_UPDATE_VIEW.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // A missing or empty id array draws nothing.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    onUpdateView(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            }
        }
    }

    public final void onUpdateView(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform any operations on each appwidget instance present.
        SFLog.d("Updating widget views: " + getClass().getSimpleName());
        for (int appWidgetId : appWidgetIds) {
            updateWidgetView(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Chooses one of three layouts for a widget id. The sign-in check comes first because the
     * later hooks take the session as non-null. When no session exists, the sign-in layout is used
     * and the other hooks are never called.
     */
    protected final void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final Session session = SessionManager.getSession(context);
        final RemoteViews remoteViews;
        if (shouldShowSignedInRemoteViews(session)) {
            remoteViews = getSignInRemoteViews(context);
        } else if (shouldShowRefreshRemoteViews(context, session)) {
            remoteViews = getRefreshRemoteViews(context);
        } else {
            remoteViews = getActiveRemoteViews(context, session, appWidgetId);
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * @param session
     *
     * @return True if we should show signed in remote views or false otherwise
     */
    public boolean shouldShowSignedInRemoteViews(@NonNull Session session) {
        // Returns true only when there is no session, which selects the sign-in layout in
        // updateWidgetView.
        return session == null;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Every quarter hour, and every hour with a wakeup, trigger an update of all widget data.
        final long quarterHour = 15 * 60 * 1000;
        // hour is 3,600,000 ms and quarterHour is 900,000 ms.
        final long hour = 60 * 60 * 1000;
        SFLog.d("Widget polling enabled for " + getClass().getSimpleName());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot, so on a device that has been up longer than 15
        // minutes the first alarm is already due. This non-wakeup alarm waits until the device is
        // awake.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, quarterHour, quarterHour, getUpdatePendingIntent(context));
        // The wakeup variant guarantees at least an hourly data refresh even while the device
        // sleeps.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, hour, hour, getHourlyUpdatePendingIntent(context));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        SFLog.d("Widget polling disabled for " + getClass().getSimpleName());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel removes any alarm whose PendingIntent equals the given one, so both alarms set in
        // onEnabled are cancelled here.
        alarmManager.cancel(getUpdatePendingIntent(context));
        alarmManager.cancel(getHourlyUpdatePendingIntent(context));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SFLog.d("Widget was deleted of type " + getClass().getSimpleName());
        // Records the removal under this widget type's analytics tag.
        Analytics.with(context).track("WidgetRemove", new Properties().putValue("type", getAnalyticsTag()));
    }

    protected PendingIntent getSignInActivityPendingIntent(@NonNull Context context) {
        Intent intent = new Intent(context, SignInActivity.class);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    protected PendingIntent getTapSafeToSpendPendingIntent(@NonNull Context context) {
        Bundle analyticsProperties = new Bundle();
        analyticsProperties.putString("type", getAnalyticsTag());
        analyticsProperties.putString("tapped", "sts");

        Intent intent = new Intent(context, DispatcherActivity.class);
        //noinspection ConstantConditions
        intent.setData(Uri.parse("simple://simple.com"));
        intent.putExtra("com.drabelor.ui.DispatcherActivity.extra.SYNTHESIZE_TASK_STACK", true);
        intent.putExtra("com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_TAG", "WidgetTap");
        intent.putExtra("com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_PROPERTIES", analyticsProperties);

        // With flags 0, an existing PendingIntent keeps its original extras. Using a per-type
        // request code keeps the "type" analytics value separate when two widget types target the
        // same URI.
        return PendingIntent.getActivity(context, getUniqueWidgetTypeId(), intent, 0);
    }

    protected PendingIntent getTapGoalPendingIntent(@NonNull Context context, @NonNull String goalId) {
        Bundle analyticsProperties = new Bundle();
        analyticsProperties.putString("type", getAnalyticsTag());
        analyticsProperties.putString("tapped", "goal");
        analyticsProperties.putString("goal", goalId);

        Intent intent = new Intent(context, DispatcherActivity.class);
        //noinspection ConstantConditions
        intent.setData(Uri.parse("simple://simple.com/goals/").buildUpon().appendPath(goalId).build());
        intent.putExtra("com.drabelor.ui.DispatcherActivity.extra.SYNTHESIZE_TASK_STACK", true);
        intent.putExtra("com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_TAG", "WidgetTap");
        intent.putExtra("com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_PROPERTIES", analyticsProperties);

        return PendingIntent.getActivity(context, getUniqueWidgetTypeId(), intent, 0);
    }

    protected PendingIntent getTapGoalCreatePendingIntent(@NonNull Context context) {
        Bundle analyticsProperties = new Bundle();
        analyticsProperties.putString("type", getAnalyticsTag());
        analyticsProperties.putString("tapped", "goalCreate");

        Intent intent = new Intent(context, DispatcherActivity.class);
        //noinspection ConstantConditions
        intent.setData(Uri.parse("simple://simple.com/goals/create"));
        intent.putExtra("com.drabelor.ui.DispatcherActivity.extra.SYNTHESIZE_TASK_STACK", true);
        intent.putExtra("com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_TAG", "WidgetTap");
        intent.putExtra("com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_PROPERTIES", analyticsProperties);
        return PendingIntent.getActivity(context, getUniqueWidgetTypeId(), intent, 0);
    }

    protected PendingIntent getUpdatePendingIntent(@NonNull Context context) {
        // getClass() is the concrete subclass, so the broadcast reaches that provider and lists
        // only its widget ids.
        Intent intent = AppWidgetUtils.getUpdateAppWidgetDataIntent(context, getClass());
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private PendingIntent getHourlyUpdatePendingIntent(@NonNull Context context) {
        Intent intent = AppWidgetUtils.getUpdateAppWidgetDataIntent(context, getClass());
        // Request code 1 differs from the 0 used in getUpdatePendingIntent. Otherwise the two
        // PendingIntents would be equal and the hourly alarm would replace the quarter-hour one.
        return PendingIntent.getBroadcast(context, 1, intent, 0);
    }

    /**
     * Subclasses start the data fetch here. Views are drawn later, when the update-view broadcast
     * arrives.
     */
    @Override
    public abstract void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds);

    /**
     * Get the remote views that show the sign in state. The {@link #onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])}
     * view should also update this state.
     */
    protected abstract RemoteViews getSignInRemoteViews(@NonNull Context context);

    /**
     * Checks if the widgets needs refreshing.
     *
     * @return True when the widget data needs refreshing or false otherwise.
     */
    protected abstract boolean shouldShowRefreshRemoteViews(@NonNull Context context, @NonNull Session session);

    /**
     * Get the remote views that show the refresh state. The {@link #onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])}
     * view should also update this state.
     */
    protected abstract RemoteViews getRefreshRemoteViews(@NonNull Context context);

    /**
     * Get the remote views that show the active state. The {@link #onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])}
     * view should also update this state.
     */
    protected abstract RemoteViews getActiveRemoteViews(@NonNull Context context, @NonNull Session session, int appWidgetId);

    protected abstract String getAnalyticsTag();

    /**
     * Used as the request code of the tap PendingIntents, so it must differ between widget types.
     */
    protected abstract int getUniqueWidgetTypeId();
}
