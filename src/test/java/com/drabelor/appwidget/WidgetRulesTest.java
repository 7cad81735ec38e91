/*
 * Checks two widget rules. With no session, a badge tap opens sign-in. A goal badge whose first
 * fetch failed fetches again when tapped and, with no goal picked, shows safe-to-spend. It borrows
 * WidgetJobTest's launcher and text helpers.
 */
package com.drabelor.appwidget;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    @Test
    public void withoutASessionTheWidgetOffersSignIn() {
        AppHost host = new AppHost();
        int id = WidgetJobTest.launcher().createWidget(SafeToSpendBadgeAppWidget.class, R.layout.widget_badge_active);
        // One second lets the provider draw its signed-out state before the tap.
        host.pass(Duration.ofSeconds(1));
        WidgetJobTest.launcher().getViewFor(id).findViewById(R.id.widget).performClick();
        assertEquals(SignInActivity.class, host.pass(Duration.ofSeconds(1)).getClass());
    }

    @Test
    public void afterAFailedFetchATapFetchesAgainAndABadgeWithoutAGoalShowsSafeToSpend() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        int port = URI.create(host.getBankApi().getBaseUri()).getPort();
        host.getBankApi().stop();
        int id;
        try {
            id = WidgetJobTest.launcher().createWidget(GoalBadgeAppWidget.class, R.layout.widget_badge_active);
            host.pass(Duration.ofSeconds(2));
        } finally {
            host.getBankApi().start(port);
        }
        // The failed fetch leaves no balance_goal view in the widget's current view.
        assertNull(WidgetJobTest.launcher().getViewFor(id).findViewById(R.id.balance_goal));

        WidgetJobTest.launcher().getViewFor(id).findViewById(R.id.widget).performClick();
        host.pass(Duration.ofSeconds(2));
        // With no goal configured, the badge labels itself with the safe-to-spend string and shows
        // that balance as whole units, units / 10000 with grouping commas.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.widget_safe_to_spend_label),
                WidgetJobTest.text(WidgetJobTest.launcher().getViewFor(id), R.id.label_goal));
        long units = host.getBankApi().bank().balances().getLong("safe_to_spend");
        assertTrue(WidgetJobTest.text(WidgetJobTest.launcher().getViewFor(id), R.id.balance_goal)
                .contains(String.format("%,d", units / 10000)));
    }
}
