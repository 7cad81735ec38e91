package com.drabelor.ui.goals;

import android.app.Activity;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Its own class, so its own process: the app limits balance fetches to one in five seconds
// process-wide, and a session signed in right after another test's would wait out that limit.
@RunWith(RobolectricTestRunner.class)
public class GoalCreateLinkTest {

    @Test
    public void theLinkPrefillsTheReviewAndARefusedCreateStaysWithItsMessage() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/goals/create?name=Car&amount=20.00&end=2030-06-01"));
        Activity create = host.pass(Duration.ofSeconds(2));
        assertTrue(AppHost.describe(create).contains("Car"));

        int port = URI.create(host.getBankApi().getBaseUri()).getPort();
        host.getBankApi().stop();
        try {
            host.click(R.id.submit_button);
            host.pass(Duration.ofSeconds(2));
        } finally {
            host.getBankApi().start(port);
        }
        assertEquals(create, host.getForeground());
        assertTrue(AppHost.describe(create).contains(create.getString(R.string.goals_error_create_failed)));
        assertEquals(2, host.getBankApi().bank().goals().size());
    }
}
