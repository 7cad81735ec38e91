package com.drabelor.http;

import android.content.Context;
import android.content.Intent;

import com.drabelor.AppHost;
import com.drabelor.data.SFAuthTokens;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ForcedSignOutTest {

    @Test
    public void aSignedRequestTheBankRefusesWithTheLogoutHeaderEndsTheSession() {
        AppHost host = new AppHost();
        Context context = RuntimeEnvironment.getApplication();
        Session session = new Session(context, "u-1001");
        // The tokens are built by hand, so the session counts as signed in without any sign-in
        // request.
        session.setAuthTokens(new SFAuthTokens.Builder().setId("u-1001").setToken("revoked-token")
                .setSecret("old-secret").setAccountState(9).build());
        SessionManager.setSession(context, session);
        assertNotNull(SessionManager.getSession(context));

        context.startService(new Intent(context, UserManagerIntentService.class)
                .setAction("com.drabelor.action.GET_USER"));
        // settle runs the service and the request it sends before the session is checked.
        host.settle();

        assertNull(SessionManager.getSession(context));
    }
}
