package com.drabelor.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.drabelor.data.SFBalances;
import com.drabelor.data.SFGoal;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.util.SFLog;

import java.util.List;
import java.util.Map;

/**
 * Utils for app widgets.
 */
public class AppWidgetUtils {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private AppWidgetUtils() {
    }

    /**
     * Update all data for each app widget including:
     * <ul>
     * <li>{@link com.drabelor.appwidget.GoalBadgeAppWidget}
     * <li>{@link com.drabelor.appwidget.RecentGoalsAppWidget}
     * <li>{@link com.drabelor.appwidget.SafeToSpendBadgeAppWidget}
     * </ul>
     * All widgets must call the corresponding <code>updateAppWidgetView(Context, Class)</code> to indicate changes.
     */
    public static void updateAppWidgetData(Context context) {
        AppWidgetUtils.updateAppWidgetData(context, RecentGoalsAppWidget.class);
        AppWidgetUtils.updateAppWidgetData(context, SafeToSpendBadgeAppWidget.class);
        AppWidgetUtils.updateAppWidgetData(context, GoalBadgeAppWidget.class);
    }

    /**
     * Update data for the given app widget. This starts any processes needed to update data (fetching,
     * syncing, etc). When data is finished up, a call to <code>updateAppWidgetView(Context, Class)</code>
     * should be made.
     */
    public static void updateAppWidgetData(Context context, Class<? extends BaseAppWidget> widgetType) {
        // The standard ACTION_APPWIDGET_UPDATE is addressed explicitly to the provider class, so
        // AppWidgetProvider routes it to that widget's onUpdate, which starts the data fetch.
        context.sendBroadcast(getUpdateAppWidgetDataIntent(context, widgetType));
    }

    public static Intent getUpdateAppWidgetDataIntent(Context context, Class<? extends BaseAppWidget> widgetType) {
        Intent intent = new Intent(context, widgetType);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // When no instance of this type is placed, the array is empty and AppWidgetProvider skips
        // onUpdate, so no fetch starts.
        int[] appWidgetIds = getWidgetsForType(context, widgetType);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return intent;
    }

    /**
     * Update the views of all app widget types.
     *
     * @param context context
     */
    public static void updateAppWidgetView(Context context) {
        AppWidgetUtils.updateAppWidgetView(context, RecentGoalsAppWidget.class);
        AppWidgetUtils.updateAppWidgetView(context, SafeToSpendBadgeAppWidget.class);
        AppWidgetUtils.updateAppWidgetView(context, GoalBadgeAppWidget.class);
    }

    /**
     * Update the app widget of the specified type.
     */
    public static void updateAppWidgetView(Context context, Class<? extends BaseAppWidget> widgetType) {
        context.sendBroadcast(getUpdateAppWidgetViewIntent(context, widgetType));
    }

    /**
     * Get broadcast intent for updating the app widget of the specified type.
     */
    public static Intent getUpdateAppWidgetViewIntent(Context context, Class<? extends BaseAppWidget> widgetType) {
        Intent intent = new Intent(context, widgetType);
        // This custom action is handled by BaseAppWidget.onReceive. It only redraws from data
        // already loaded and never triggers a fetch.
        intent.setAction(BaseAppWidget.ACTION_APPWIDGET_UPDATE_VIEW);
        int[] appWidgetIds = getWidgetsForType(context, widgetType);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return intent;
    }

    /**
     * Returns true if the safe to spend data is fresh.
     */
    public static boolean isSafeToSpendFresh(@Nullable SFBalances balances) {
        boolean fresh = false;
        // Data counts as fresh when it is present and the last failure is not later than the last
        // success.
        if (balances == null || balances.getSafeToSpend() == null) {
            SFLog.d("Safe to spend not fresh because balances or sts is null");
        } else if (UserManagerIntentService.getBalancesUpdateFailedMillis() > UserManagerIntentService.getBalancesUpdateSucceededMillis()) {
            SFLog.d("Safe to spend not fresh because failure was more recent than success");
        } else {
            SFLog.d("Safe to spend is fresh");
            fresh = true;
        }

        return fresh;
    }

    /**
     * Returns true if the recent goals data is fresh.
     */
    public static boolean isRecentGoalsDataFresh(@Nullable List<SFGoal> goals) {
        boolean fresh = false;
        // Only null is rejected; an empty list can still be fresh.
        if (goals == null) {
            SFLog.d("Recent goals not fresh because is null");
        } else if (GoalsManagerIntentService.getRecentGoalsUpdateFailedMillis() > GoalsManagerIntentService.getRecentGoalsUpdateSucceededMillis()) {
            SFLog.d("Recent goals not fresh because failure was more recent than success");
        } else {
            SFLog.d("Recent goals is fresh");
            fresh = true;
        }

        return fresh;
    }

    /**
     * @return True if the goals data is fresh
     */
    public static boolean isGoalsDataFresh(@Nullable Map<String, SFGoal> goals) {
        boolean fresh = false;
        // Only null is rejected; an empty map can still be fresh.
        if (goals == null) {
            SFLog.d("Goals not fresh because is null");
        } else if (GoalsManagerIntentService.getGoalsUpdateFailedMillis() > GoalsManagerIntentService.getGoalsUpdateSucceededMillis()) {
            SFLog.d("Goals not fresh because failure was more recent than success");
        } else {
            SFLog.d("Goals is fresh");
            fresh = true;
        }

        return fresh;
    }

    /**
     * Get the widget ids for the specified widget/provider class (if the widget is enabled)
     */
    private static int[] getWidgetsForType(Context context, Class<? extends AppWidgetProvider> clazz) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, clazz);
        return appWidgetManager.getAppWidgetIds(widgetComponent);
    }

}
