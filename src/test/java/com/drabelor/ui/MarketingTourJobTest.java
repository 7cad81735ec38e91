/*
 * Checks the marketing tour pager's page count, that Get started moves to the second page, and
 * that the sign-up button on the last page opens SignUpActivity.
 */
package com.drabelor.ui;

import android.support.v4.view.ViewPager;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.onboarding.SignUpActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MarketingTourJobTest {

    @Test
    public void theTourPagesOnAndLeadsToSignUp() {
        AppHost host = new AppHost();
        // With no session, host.launch shows the tour first, and its pager is looked up directly.
        ViewPager pager = (ViewPager) host.launch().findViewById(R.id.view_pager);
        // Three fixed pages, one of four and one of two.
        assertEquals(5, pager.getAdapter().getCount());

        host.click(R.id.get_started_button);
        // Index 1 is the second page, since the pager counts from 0.
        assertEquals(1, pager.getCurrentItem());

        // The sign-up button waits on the last page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // The wait lets the page change finish before the button on the last page is clicked;
        // host.click returns the activity then in front.
        host.pass(Duration.ofSeconds(1));
        assertTrue(host.click(R.id.get_simple_button) instanceof SignUpActivity);
    }
}
