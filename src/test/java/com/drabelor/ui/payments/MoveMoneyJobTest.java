package com.drabelor.ui.payments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.MainActivity;
import com.drabelor.ui.deposit.DepositAmountActivity;
import com.drabelor.ui.instant.InstantTransferActivity;
import com.drabelor.ui.external_accounts.LinkedAccountTransferActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoveMoneyJobTest {

    static Activity openMoveMoney(AppHost host) {
        // From home, which fetches the account's features.
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.open(Uri.parse("simple://bank.example/payments"));
        return host.pass(Duration.ofSeconds(2));
    }

    @Test
    public void eachWayToMoveMoneyOpensItsScreen() {
        // Declares a camera so the deposit entry is listed; the second test declares none and
        // expects that entry hidden.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity hub = openMoveMoney(host);
        // Each row pairs a menu label's string id with the activity class it should open; check
        // and bills both lead to the payment wizard.
        Object[][] ways = {
                {R.string.move_money_menu_instant, InstantTransferActivity.class},
                {R.string.move_money_menu_check, PaymentWizardActivity.class},
                {R.string.move_money_menu_bills, PaymentWizardActivity.class},
                {R.string.move_money_menu_external, LinkedAccountTransferActivity.class},
                {R.string.move_money_menu_deposit, DepositAmountActivity.class},
        };
        for (Object[] way : ways) {
            // Labels come from the hub's own resources, so the match follows whatever the strings
            // hold.
            AppHost.clickText(hub.findViewById(android.R.id.list), hub.getString((Integer) way[0]));
            Activity opened = host.pass(Duration.ofSeconds(1));
            assertEquals(way[1], opened.getClass());
            // Closing the opened screen and passing a second brings the hub back in front before
            // the next entry is clicked.
            opened.finish();
            host.pass(Duration.ofSeconds(1));
        }
    }

    @Test
    public void instantHidesWithoutC2cAndDepositWithoutACamera() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // This has to happen before openMoveMoney, which goes through home and so reads the
        // features as they stand at that moment.
        host.getBankApi().bank().setFeature("c2c", false);
        Activity hub = openMoveMoney(host);
        String shown = AppHost.describe(hub);
        assertFalse(shown.contains(hub.getString(R.string.move_money_menu_instant)));
        assertFalse(shown.contains(hub.getString(R.string.move_money_menu_deposit)));
        // Bills is still listed, which shows that the hub did render and that the missing entries
        // are not simply an empty menu.
        assertTrue(shown.contains(hub.getString(R.string.move_money_menu_bills)));
    }
}
