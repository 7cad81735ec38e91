/*
 * Checks that check payment schedules are fetched at most once per UTC day. A second request on
 * the same day returns the very same response object. Moving the service's static last-fetch time
 * back to just before midnight UTC makes the next request fetch again.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.AppHost;
import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.http.SFPaymentSchedulesResponse;
import com.drabelor.session.Session;
import com.drabelor.util.SFDateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class PaymentScheduleCacheTest {

    /**
     * Starts the payment service with the schedules action, lets one simulated second pass so the
     * service can run, then reads the check schedules from the session. Comparing the returned
     * objects by identity, not equality, tells a fresh fetch from a cached one.
     */
    private static SFPaymentSchedulesResponse fetch(AppHost host, Session session) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_PAYMENT_SCHEDULES");
        RuntimeEnvironment.getApplication().startService(intent);
        host.pass(Duration.ofSeconds(1));
        return session.getSessionData().getPaymentSchedules(SFPaymentSchedule.Type.CHECK);
    }

    @Test
    public void schedulesAreFetchedOncePerDay() {
        AppHost host = new AppHost();
        Session session = host.signIn("1357");
        SFPaymentSchedulesResponse today = fetch(host, session);
        assertSame(today, fetch(host, session));

        // As if the last fetch had been yesterday.
        Map<SFPaymentSchedule.Type, Long> lastFetched =
                ReflectionHelpers.getStaticField(PaymentManagerIntentService.class, "sLastFetchedPaymentSchedules");
        // One millisecond before today's midnight UTC counts as yesterday, so the service must
        // fetch again and store a new response object.
        lastFetched.put(SFPaymentSchedule.Type.CHECK, SFDateUtils.getMidnightUtc().getTime() - 1);
        assertNotSame(today, fetch(host, session));
    }
}
