/*
 * Home-screen widget showing the safe-to-spend balance and up to two recent goals. onUpdate only
 * starts the recent-goals and balances fetch services and builds no views itself. The overridden
 * hooks supply the sign-in, refresh and active layouts, and shouldShowRefreshRemoteViews picks the
 * refresh layout unless both data sets in the session are fresh. The active layout fills the
 * balance and two goal slots, and an empty slot shows a label that opens goal creation.
 */
package com.drabelor.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionData;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFLog;

import java.util.List;

public class RecentGoalsAppWidget extends BaseAppWidget {

    /**
     * Widget type id; the safe-to-spend badge widget uses 2.
     */
    public static final int UNIQUE_ID = 1;

    public static final String ANALYTICS_TAG = "RecentGoals";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Get and display current goals
        SFLog.d("Updating widget data: " + getClass().getSimpleName());

        // Two separate service requests are sent, one for recent goals and one for balances,
        // because the active view needs both.
        Intent intent = new Intent(context, GoalsManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_RECENT_GOALS");
        context.startService(intent);

        // Get current user's balances as well
        Intent userIntent = new Intent(context, UserManagerIntentService.class);
        userIntent.setAction("com.drabelor.action.GET_BALANCES");
        context.startService(userIntent);
    }

    @Override
    protected String getAnalyticsTag() {
        return ANALYTICS_TAG;
    }

    @Override
    protected int getUniqueWidgetTypeId() {
        return UNIQUE_ID;
    }

    @Override
    protected boolean shouldShowRefreshRemoteViews(Context context, Session session) {
        SessionData sessionData = session.getSessionData();
        // The refresh layout is chosen when either the balances or the recent goals fail their
        // freshness check, so the active layout only appears when both pass.
        return !AppWidgetUtils.isSafeToSpendFresh(sessionData.getBalances()) ||
                !AppWidgetUtils.isRecentGoalsDataFresh(sessionData.getRecentGoals());
    }

    @Override
    protected RemoteViews getSignInRemoteViews(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_recent_goals_signin);
        // In the sign-in layout the whole widget is one tap target that opens sign-in.
        rv.setOnClickPendingIntent(R.id.widget, getSignInActivityPendingIntent(context));
        return rv;
    }

    @Override
    protected RemoteViews getRefreshRemoteViews(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_recent_goals_refresh);
        // Tapping the refresh layout fires the update pending intent, which asks for the data
        // again.
        rv.setOnClickPendingIntent(R.id.widget, getUpdatePendingIntent(context));
        return rv;
    }

    @Override
    protected RemoteViews getActiveRemoteViews(Context context, Session session, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_recent_goals_active);

        SessionData sessionData = session.getSessionData();
        SFAmount safeToSpend = sessionData.getBalances().getSafeToSpend();
        List<SFGoal> recentGoals = sessionData.getRecentGoals();

        // Safe To Spend
        rv.setOnClickPendingIntent(R.id.sts_header_group, getTapSafeToSpendPendingIntent(context));
        // The header group and the amount itself both open the same safe-to-spend target.
        rv.setOnClickPendingIntent(R.id.balance_safe_to_spend, getTapSafeToSpendPendingIntent(context));
        rv.setTextViewText(R.id.balance_safe_to_spend, safeToSpend.formatWithSuperscriptCurrencySymbol());

        // First Goal
        SFGoal firstGoal = null;
        // With a list of one goal, slot one gets it and slot two gets null, which shows the
        // create-goal label; goals past index 1 are not shown.
        if (recentGoals.size() >= 1) {
            firstGoal = recentGoals.get(0);
        }
        setGoalGroupView(context, firstGoal, rv, R.id.first_goal_label, R.id.first_goal_balance, R.id.first_goal_gone_label, R.id.first_goal_group);

        // Second Goal
        SFGoal secondGoal = null;
        if (recentGoals.size() >= 2) {
            secondGoal = recentGoals.get(1);
        }
        setGoalGroupView(context, secondGoal, rv, R.id.second_goal_label, R.id.second_goal_balance, R.id.second_goal_gone_label, R.id.second_goal_group);

        return rv;
    }

    /**
     * The int arguments are view ids for one slot, which lets the same code fill both slots;
     * goalGroup is the slot's tap target.
     */
    private void setGoalGroupView(Context context, SFGoal goal, RemoteViews rv, int goalLabel, int goalBalance, int goalGoneLabel, int goalGroup) {
        // If a goal is null, then hide the goal's label and balance and show the view that creates a
        // new goal when clicked instead
        setGoalGroupViewVisibility(goal, rv, goalLabel, goalBalance, goalGoneLabel);

        if (goal != null) {
            rv.setTextViewText(goalLabel, goal.getName());
            // The balance text is drawn in the goal's color string; Color.parseColor throws
            // IllegalArgumentException if that string cannot be parsed.
            rv.setTextViewText(goalBalance, goal.getContributedAmount().format(true));
            rv.setTextColor(goalBalance, Color.parseColor(goal.getColor()));
            // Tapping a filled slot opens that goal by its id, while an empty slot's tap opens
            // goal creation instead.
            rv.setOnClickPendingIntent(goalGroup, getTapGoalPendingIntent(context, goal.getId()));
        } else {
            rv.setOnClickPendingIntent(goalGroup, getTapGoalCreatePendingIntent(context));
        }
    }

    /**
     * Keeps exactly one state visible per slot: the label and balance for a goal, or the gone
     * label when there is none.
     */
    private void setGoalGroupViewVisibility(SFGoal goal, RemoteViews rv, int goalLabel, int goalBalance, int goalGoneLabel) {
        // If a goal is null, then hide the goal's label and balance and show the view that creates a
        // new goal when clicked instead
        rv.setViewVisibility(goalLabel, goal == null ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(goalBalance, goal == null ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(goalGoneLabel, goal != null ? View.GONE : View.VISIBLE);
    }

}
