/*
 * Reacts to an InstanceID token refresh by starting PushRegistrationManagerIntentService with
 * ACTION_REGISTER, which fetches the new token and resends it.
 */
package com.drabelor.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PushTokenManagerIntentService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        final Intent registerIntent = new Intent(this, PushRegistrationManagerIntentService.class);
        registerIntent.setAction(PushRegistrationManagerIntentService.ACTION_REGISTER);
        startService(registerIntent);
    }

}
