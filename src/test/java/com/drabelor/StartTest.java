/*
 * Launches the app with no session and checks that it passes through the launcher screen and lands
 * on the marketing tour's first page, headed by the title card string.
 */
package com.drabelor;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.drabelor.ui.LauncherActivity;
import com.drabelor.ui.tour.MarketingTourActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWithNoSessionShowsTheMarketingTour() {
        AppHost host = new AppHost();
        // The cast holds only because a launch without a session ends on the tour; any other
        // screen would throw ClassCastException here.
        MarketingTourActivity tour = (MarketingTourActivity) host.launch();

        ViewPager pager = (ViewPager) tour.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        TextView header = (TextView) tour.findViewById(R.id.primary_header);
        assertEquals(tour.getString(R.string.marketing_page_title_card), header.getText().toString());
        assertTrue(host.hasShown(LauncherActivity.class));
    }
}
