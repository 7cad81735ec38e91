/*
 * Asks AppWidgetUtils to refresh widget data on every broadcast it receives, without reading the
 * intent.
 */
package com.drabelor.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetUtils.updateAppWidgetData(context);
    }

}
