/*
 * Decides the first screen at launch, then finishes itself so it is not left in the back stack. A
 * locked app goes to the lockout screen. A session that can unlock is handed to SessionDispatcher,
 * with MainActivity as the fallback. Anything else goes to the marketing tour.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drabelor.SimpleApplication;
import com.drabelor.service.ClientSettingsManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionDispatcher;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.tour.MarketingTourActivity;

public class LauncherActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // startService only queues the settings request, so the lock check below doesn't wait for
        // it.
        updateLockoutStatus();

        Session session = SessionManager.getSession(this);

        if (SimpleApplication.isLocked(this))
        {
            startActivity(new Intent(this, LockoutActivity.class));
        }
        else if (session != null && session.canUnlock())
        {
            SessionDispatcher sessionDispatcher = new SessionDispatcher(this, session);
            // If the dispatcher starts no screen, MainActivity opens instead.
            boolean didDispatch = sessionDispatcher.dispatch();

            if (!didDispatch)
            {
                startActivity(new Intent(this, MainActivity.class));
            }
        }
        else
        {
            startActivity(new Intent(this, MarketingTourActivity.class));
        }

        // Finishing here applies to all three branches, so pressing Back never returns to this
        // launcher.
        finish();
    }

    private void updateLockoutStatus()
    {
        Intent clientIntent = new Intent(this, ClientSettingsManagerIntentService.class);
        clientIntent.setAction("com.drabelor.action.GET_CLIENT_SETTINGS");
        startService(clientIntent);
    }
}
