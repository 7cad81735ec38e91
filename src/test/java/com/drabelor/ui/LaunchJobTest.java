/*
 * Checks that launching the app with a signed-in session and the lock set opens UnlockActivity
 * first.
 */
package com.drabelor.ui;

import com.drabelor.AppHost;
import com.drabelor.ui.unlock.UnlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {

    @Test
    public void aSignedInUserStartsBehindThePasscode() {
        AppHost host = new AppHost();
        host.signIn("1357");
        SecureBaseFragmentActivity.lock();
        assertEquals(UnlockActivity.class, host.launch().getClass());
    }
}
