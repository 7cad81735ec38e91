package com.drabelor.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.util.SFLog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Base class that handles app widget layout configuration.
 * <p/>
 * When the app widget is being configured by the user, the implementing activity must do the following:
 * <ol>
 * <li>Call {@link #setResultForWidget(int)} and set the desired result code
 * <li>Finish the activity
 * </ol>
 * If no config is needed, Android expects the activity to finish immediately with a result code of RESULT_OK
 */
public abstract class BaseAppWidgetConfigurationActivity extends SecureBaseFragmentActivity {

    /**
     * Starts a data update for every widget type and records the add event as soon as
     * configuration opens, before the host has confirmed the widget.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppWidgetUtils.updateAppWidgetData(this);
        Analytics.with(this).track("WidgetAdd", new Properties().putValue("type", getAnalyticsTag()));
        SFLog.d("Widget created of tag " + getAnalyticsTag());
    }

    protected void setResultForWidget(int resultCode) {
        final Intent resultValue = new Intent();
        // The host expects the same widget id back in EXTRA_APPWIDGET_ID with the result.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
        setResult(resultCode, resultValue);
    }

    protected int getAppWidgetId() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the id stays 0, which equals INVALID_APPWIDGET_ID, so both paths yield 0
        // when no id was passed.
        int appWidgetId = 0;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return appWidgetId;
    }

    protected abstract String getAnalyticsTag();
}
