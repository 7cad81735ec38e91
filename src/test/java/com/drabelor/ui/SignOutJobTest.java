/*
 * Follows signing out from the navigation drawer. A push token is first registered at the fake
 * bank, then the drawer's sign-out item is tapped and its confirmation accepted. Afterwards the
 * local session is gone, the bank no longer accepts the old token and holds no push tokens, and
 * the sign-in screen is in front with the marketing tour beneath it. A later deep link to a secure
 * screen leads back to sign-in. The session token is saved up front because getSession returns
 * null once sign-out is done.
 */
package com.drabelor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.service.PushRegistrationManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.tour.MarketingTourActivity;
import com.drabelor.widget.DrawerListAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignOutJobTest {

    @Test
    public void signingOutFromTheDrawerEndsTheSessionAtTheBankToo() {
        AppHost host = new AppHost();
        Session session = host.signIn("1357");
        String token = session.getToken();
        Context context = RuntimeEnvironment.getApplication();
        // Starting the push registration service by hand puts a token at the bank, so the empty
        // check at the end shows that sign-out removed it, not that none was ever sent.
        context.startService(new Intent(context, PushRegistrationManagerIntentService.class)
                .setAction(PushRegistrationManagerIntentService.ACTION_SEND_TOKEN));
        host.settle();
        assertFalse(host.getBankApi().bank().pushTokens().isEmpty());

        MainActivity main = (MainActivity) host.start(new Intent(context, MainActivity.class));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        host.pass(Duration.ofSeconds(1));
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // The sign-out item's position comes from the adapter by its id, so the test does not
        // depend on the order of the drawer's items.
        int position = ((DrawerListAdapter) drawer.getAdapter()).getItemPosition(R.id.drawer_item_sign_out);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        host.pass(Duration.ofSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertNull(SessionManager.getSession(context));
        assertFalse(host.getBankApi().bank().isSignedIn(token));
        assertTrue(host.getBankApi().bank().pushTokens().isEmpty());
        assertEquals(SignInActivity.class, host.getForeground().getClass());
        // The tour waits below the sign-in screen.
        host.getForeground().onBackPressed();
        assertEquals(MarketingTourActivity.class, host.pass(Duration.ofSeconds(1)).getClass());

        // A secure screen opened later asks to sign in.
        assertEquals(SignInActivity.class, host.open(Uri.parse("simple://bank.example/transactions")).getClass());
    }
}
