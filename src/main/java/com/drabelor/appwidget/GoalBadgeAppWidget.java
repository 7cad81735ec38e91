/*
 * Draws a home-screen badge for one chosen goal, showing its name and contributed amount in the
 * goal's colour. When no goal is stored for a widget id, it shows safe-to-spend instead. Goal
 * choices live in GoalBadgeAppWidgetGoalStore, keyed by widget id. onRestored remaps and onDeleted
 * removes entries, so the store follows the host's ids. onUpdate only starts fetches; the base
 * class later picks the views, showing refresh while goals data is not fresh.
 */
package com.drabelor.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.util.SFLog;

/**
 * App widget for goal badges.
 */
public class GoalBadgeAppWidget extends BaseAppWidget {

    /**
     * Unique and static identifier of this widget (cannot change).
     */
    public static final int UNIQUE_ID = 0;

    public static final String ANALYTICS_TAG = "Goal";

    /**
     * Only starts the goals and balances fetches; the views are drawn later through the update-view
     * broadcast.
     * The ids are ignored because one fetch serves every instance.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SFLog.d("Updating widget data: " + getClass().getSimpleName());
        Intent intent = new Intent(context, GoalsManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_ALLOWED_GOALS");
        // Asks GoalsManagerIntentService to fetch goals; the results arrive later through the
        // update-view broadcast.
        context.startService(intent);
        // A badge with no goal stored shows safe-to-spend, so balances are fetched too.
        new SafeToSpendBadgeAppWidget().onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        final GoalBadgeAppWidgetGoalStore goalStore = GoalBadgeAppWidgetGoalStore.getInstance(context);
        // oldWidgetIds and newWidgetIds are parallel arrays, so the same index pairs a widget's
        // old id with its new one.
        for (int i = 0; i < oldWidgetIds.length; i++) {
            goalStore.updateWidgetId(oldWidgetIds[i], newWidgetIds[i]);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // super runs the base log and the "WidgetRemove" analytics event for this widget type.
        super.onDeleted(context, appWidgetIds);
        final GoalBadgeAppWidgetGoalStore goalStore = GoalBadgeAppWidgetGoalStore.getInstance(context);
        for (int appWidgetId : appWidgetIds) {
            goalStore.removeWidget(appWidgetId);
        }
    }

    @Override
    protected boolean shouldShowRefreshRemoteViews(Context context, Session session) {
        // The session is non-null here because the base class handles the no-session case first.
        return !AppWidgetUtils.isGoalsDataFresh(session.getSessionData().getGoals());
    }

    @Override
    protected RemoteViews getSignInRemoteViews(Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_badge_signin);
        remoteViews.setOnClickPendingIntent(R.id.widget, getSignInActivityPendingIntent(context));
        return remoteViews;
    }

    @Override
    protected RemoteViews getRefreshRemoteViews(Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_badge_refresh);
        // Tapping the refresh layout resends the data-update broadcast for this provider.
        remoteViews.setOnClickPendingIntent(R.id.widget, getUpdatePendingIntent(context));
        return remoteViews;
    }

    @Override
    protected RemoteViews getActiveRemoteViews(Context context, Session session, int appWidgetId) {
        RemoteViews view;
        final String goalUUID = GoalBadgeAppWidgetGoalStore.getInstance(context).getGoalUUID(appWidgetId);
        if (goalUUID == null) {
            // No goal is stored for this widget: it shows safe-to-spend, as the goal store says.
            final SafeToSpendBadgeAppWidget safeToSpend = new SafeToSpendBadgeAppWidget();
            // Safe-to-spend freshness decides between this badge's refresh layout and the
            // safe-to-spend active layout.
            return safeToSpend.shouldShowRefreshRemoteViews(context, session)
                    ? getRefreshRemoteViews(context) : safeToSpend.getActiveRemoteViews(context, session, appWidgetId);
        }
        final SFGoal goal = session.getSessionData().getGoal(goalUUID);
        // A stored id with no matching goal in the session gets a layout with no tap action.
        if (goal == null) {
            view = getGoalDoesNotExistRemoteViews(context);
        } else {
            view = getGoalRemoteViews(context, goal);
        }
        return view;
    }

    private RemoteViews getGoalDoesNotExistRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_badge_goal_does_not_exist);
    }

    private RemoteViews getGoalRemoteViews(Context context, SFGoal goal) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_badge_active);
        remoteViews.setOnClickPendingIntent(R.id.widget, getTapGoalPendingIntent(context, goal.getId()));
        remoteViews.setTextViewText(R.id.label_goal, goal.getName());
        remoteViews.setTextViewText(R.id.balance_goal, goal.getContributedAmount().formatWithSuperscriptCurrencySymbol());
        // goal.getColor() must be a string Color.parseColor accepts, such as #RRGGBB. Otherwise
        // parseColor throws IllegalArgumentException.
        remoteViews.setTextColor(R.id.balance_goal, Color.parseColor(goal.getColor()));
        return remoteViews;
    }

    @Override
    protected String getAnalyticsTag() {
        return ANALYTICS_TAG;
    }

    @Override
    protected int getUniqueWidgetTypeId() {
        // 0 is the request code for this type's tap PendingIntents.
        return UNIQUE_ID;
    }
}
