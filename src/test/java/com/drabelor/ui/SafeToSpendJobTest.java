/*
 * Checks that the home screen's safe-to-spend band shows the fake bank's figure, and that tapping
 * the band opens a dialog fragment with the available and goals balances. Each expected string is
 * built from the same balances JSON through SFAmount.format(true), so the test follows whatever
 * values the bank holds.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.util.SFAmount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SafeToSpendJobTest {

    @Test
    public void theBandShowsTheBanksSafeToSpendAndItsParts() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        JSONObject balances = host.getBankApi().bank().balances();

        assertEquals(SFAmount.valueOf(balances.getLong("safe_to_spend")).format(true),
                ((TextView) main.findViewById(R.id.safe_to_spend_amount)).getText().toString());

        host.click(R.id.safe_to_spend_band);
        // The band's tap adds the breakdown as a fragment tagged STS_DIALOG; with any other tag
        // this lookup returns null and the next line throws.
        SafeToSpendHomeFragment parts = (SafeToSpendHomeFragment) main.getSupportFragmentManager()
                .findFragmentByTag("STS_DIALOG");
        assertEquals(SFAmount.valueOf(balances.getLong("available")).format(true),
                ((TextView) parts.getView().findViewById(R.id.available_balance)).getText().toString());
        assertEquals(SFAmount.valueOf(balances.getLong("goals")).format(true),
                ((TextView) parts.getView().findViewById(R.id.goals_balance)).getText().toString());
    }
}
