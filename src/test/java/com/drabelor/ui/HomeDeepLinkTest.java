/*
 * Checks that a link built the way a home-screen widget builds it, aimed at DispatcherActivity
 * with the synthesize-task-stack extra, lands in MainActivity with the goals fragment in the
 * content frame.
 */
package com.drabelor.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.goals.GoalsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeDeepLinkTest {

    @Test
    public void aWidgetsLinkOpensItsTabInTheHomeScreen() {
        AppHost host = new AppHost();
        host.signIn("1357");
        // As a home-screen widget builds it: its own host, with the synthesized back stack.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("simple://widget.example/goals"))
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), DispatcherActivity.class))
                .putExtra(DispatcherActivity.EXTRA_SYNTHESIZE_TASK_STACK, true);
        // host.start returns the activity in front once the dispatcher has forwarded the link. The
        // link uses a widget host rather than the bank one, and it still routes by its goals path.
        MainActivity main = (MainActivity) host.start(link);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GoalsListFragment);
    }
}
