/*
 * Checks that a notice from the fake bank appears as the only banner on the home screen and opens
 * StaticNotificationActivity when tapped. It also checks that the banner no longer shows after it
 * is dismissed there and the home screen is started again.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SystemBannerJobTest {

    @Test
    public void theBanksNoticeShowsAsABannerUntilDismissed() {
        AppHost host = new AppHost();
        host.signIn("1357");
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ViewGroup banners = (ViewGroup) main.findViewById(R.id.static_notification_layout);
        assertEquals(1, banners.getChildCount());
        assertTrue(((TextView) banners.getChildAt(0)).getText().toString().contains("Scheduled maintenance"));

        banners.getChildAt(0).performClick();
        assertEquals(StaticNotificationActivity.class, host.settle().getClass());
        host.click(R.id.dismiss_button);

        // A new MainActivity is started so the banners are built again after the dismissal.
        MainActivity again = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ViewGroup bannersAgain = (ViewGroup) again.findViewById(R.id.static_notification_layout);
        // Either state counts as gone: the banner area may be hidden, or it may be visible but
        // empty.
        assertTrue(bannersAgain.getVisibility() != android.view.View.VISIBLE || bannersAgain.getChildCount() == 0);
    }
}
