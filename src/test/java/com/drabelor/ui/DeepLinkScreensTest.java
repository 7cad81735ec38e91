/*
 * Checks that each feature deep link on the bank host opens its own activity with the expected
 * fragment in R.id.fragment_container. All five links use one signed-in session.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.card.ManageCardActivity;
import com.drabelor.ui.card.ManageCardFragment;
import com.drabelor.ui.goals.GoalsListActivity;
import com.drabelor.ui.goals.GoalsListFragment;
import com.drabelor.ui.scheduled.ScheduledActivity;
import com.drabelor.ui.scheduled.ScheduledActivityListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkScreensTest {

    @Test
    public void eachFeatureScreenOpensOnItsFragmentFromItsDeepLink() {
        AppHost host = new AppHost();
        host.signIn("1234");
        assertOpens(host, "/payments", MoveMoneyActivity.class, MoveMoneyFragment.class);
        assertOpens(host, "/account/account_numbers", ManageAccountActivity.class, ManageAccountFragment.class);
        assertOpens(host, "/account/card_admin", ManageCardActivity.class, ManageCardFragment.class);
        assertOpens(host, "/goals", GoalsListActivity.class, GoalsListFragment.class);
        assertOpens(host, "/scheduled", ScheduledActivity.class, ScheduledActivityListFragment.class);
    }

    private static void assertOpens(AppHost host, String path, Class<? extends Activity> activity, Class<? extends Fragment> fragment) {
        FragmentActivity screen = (FragmentActivity) host.open(Uri.parse("simple://bank.example" + path));
        assertEquals(activity, screen.getClass());
        assertTrue(fragment.isInstance(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
    }
}
