/*
 * Single-value badge widget that shows the safe-to-spend balance. onUpdate only starts the
 * balances fetch service. The overridden hooks give the sign-in, refresh and active layouts, and
 * the refresh layout is chosen when the balances fail their freshness check. The active layout
 * reuses the badge's goal label and balance views and fills them with the safe-to-spend text and
 * amount.
 */
package com.drabelor.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.drabelor.R;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFLog;

public class SafeToSpendBadgeAppWidget extends BaseAppWidget {

    /**
     * Widget type id; the recent goals widget uses 1.
     */
    public static final int UNIQUE_ID = 2;

    public static final String ANALYTICS_TAG = "SafeToSpendBadge";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Get current user's balances
        SFLog.d("Updating widget data: " + getClass().getSimpleName());
        Intent userIntent = new Intent(context, UserManagerIntentService.class);
        userIntent.setAction("com.drabelor.action.GET_BALANCES");
        // Only balances are requested, since this widget shows no goals.
        context.startService(userIntent);
    }

    @Override
    protected boolean shouldShowRefreshRemoteViews(Context context, Session session) {
        // Goals are not checked here, so only stale balances bring up the refresh layout.
        return !AppWidgetUtils.isSafeToSpendFresh(session.getSessionData().getBalances());
    }

    @Override
    protected RemoteViews getSignInRemoteViews(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_badge_signin);
        rv.setOnClickPendingIntent(R.id.widget, getSignInActivityPendingIntent(context));;
        return rv;
    }

    @Override
    protected RemoteViews getRefreshRemoteViews(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_badge_refresh);
        rv.setOnClickPendingIntent(R.id.widget, getUpdatePendingIntent(context));;
        return rv;
    }

    @Override
    protected RemoteViews getActiveRemoteViews(Context context, Session session, int widgetId) {
        SFAmount safeToSpend = session.getSessionData().getBalances().getSafeToSpend();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_badge_active);
        // Tapping anywhere on the active badge opens the safe-to-spend target.
        rv.setOnClickPendingIntent(R.id.widget, getTapSafeToSpendPendingIntent(context));
        // The badge layout's goal label and balance ids are filled with safe-to-spend content.
        rv.setTextViewText(R.id.label_goal, context.getString(R.string.widget_safe_to_spend_label));
        rv.setTextViewText(R.id.balance_goal, safeToSpend.formatWithSuperscriptCurrencySymbol());
        return rv;
    }

    @Override
    protected String getAnalyticsTag() {
        return ANALYTICS_TAG;
    }

    @Override
    protected int getUniqueWidgetTypeId() {
        return UNIQUE_ID;
    }

}
