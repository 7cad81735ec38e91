/*
 * Config screen that asks nothing: once the base setup runs, it reports RESULT_OK for the widget
 * and closes, so placing the widget finishes at once.
 */
package com.drabelor.appwidget;

import android.os.Bundle;

public class RecentGoalsAppWidgetConfigurationActivity extends BaseAppWidgetConfigurationActivity {

    private static final String TAG = RecentGoalsAppWidget.ANALYTICS_TAG;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing to configure yet
        setResultForWidget(RESULT_OK);
        finish();
    }

    @Override
    protected String getAnalyticsTag() {
        return TAG;
    }

}
