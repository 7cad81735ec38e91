/*
 * Starts the sign-out whenever it receives a broadcast; LOGOUT_FILTER matches the sign-out action
 * for registration.
 */
package com.drabelor.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.drabelor.util.ActivityUtils;

/**
 * Listens for a request to sign out and starts the sign-out.
 */
public class LogoutBroadcastReceiver extends BroadcastReceiver {

    public static final IntentFilter LOGOUT_FILTER = new IntentFilter("com.drabelor.action.SIGN_OUT");

    @Override
    @SuppressLint("InlinedApi")
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected, so any broadcast delivered here triggers sign-out, whatever
        // its action.
        ActivityUtils.startSignOut(context);
    }

}
