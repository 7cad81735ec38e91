/*
 * Checks the minimum-version lockout. With the bank's minimum above the app's version, the second
 * launch shows LockoutActivity with its web view loaded. Once the minimum is lowered and client
 * settings are fetched again, the app goes back to the marketing tour.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.service.AbstractIntentService;
import com.drabelor.service.ClientSettingsManagerIntentService;
import com.drabelor.ui.tour.MarketingTourActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LockoutJobTest {

    @Test
    public void aTooOldVersionIsLockedOutUntilTheBankLowersItsMinimum() throws Exception {
        AppHost host = new AppHost();
        // Going by the outcomes, the app's version is at least 2.4.2 and below 2.5.0.
        host.getBankApi().bank().setClientMinVersion("2.5.0");
        // The first start fetches the settings; the lock holds from the next start on.
        assertEquals(MarketingTourActivity.class, host.launch().getClass());
        assertEquals(LockoutActivity.class, host.launch().getClass());
        // The stand-in's update page loads and is shown in place of the spinner.
        Activity lockout = host.pass(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, lockout.findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, lockout.findViewById(R.id.loading).getVisibility());

        host.getBankApi().bank().setClientMinVersion("2.4.2");
        Context context = RuntimeEnvironment.getApplication();
        // The extra asks the service to skip its rate limit, since the settings were already
        // fetched at launch.
        context.startService(new Intent(context, ClientSettingsManagerIntentService.class)
                .setAction("com.drabelor.action.GET_CLIENT_SETTINGS")
                .putExtra(AbstractIntentService.EXTRA_IGNORE_RATE_LIMIT, true));
        // settle returns the activity in front once pending work has run, and here the lockout
        // screen has given way to the tour.
        assertEquals(MarketingTourActivity.class, host.settle().getClass());
    }
}
