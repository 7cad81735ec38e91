/*
 * Covers the ways a deposit is stopped or survives a disturbance: a hold for a new account, a
 * refused upload with the bank's message and, after repeated refusals, a support offer, and a
 * rotation after the upload that still ends on success. Each test uses DepositJobTest's
 * openDeposit and capture with the CameraWithPicture shadow, so the camera hands back a picture at
 * once.
 */
package com.drabelor.ui.deposit;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.app.DepositErrorDialogFragment;
import com.drabelor.app.DepositHoldDialogFragment;
import com.drabelor.ui.PasscodeJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraWithPicture.class)
public class DepositRulesTest {

    @Test
    public void aNewAccountsDepositIsHeld() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Setting the activation time to now makes the account new, which is the case that
        // triggers the hold.
        host.getBankApi().bank().setActivatedOn(System.currentTimeMillis());
        FragmentActivity amount = (FragmentActivity) DepositJobTest.openDeposit(host);
        PasscodeJobTest.enter(host, "12500");
        host.click(R.id.submit_button);
        // The amount screen stays in front, with the hold dialog over it instead of the capture
        // step.
        assertEquals(amount, host.getForeground());
        Fragment amountStep = amount.getSupportFragmentManager().findFragmentById(R.id.deposit_amount_fragment);
        assertTrue(amountStep.getFragmentManager().findFragmentByTag("DEPOSIT_MATURITY") instanceof DepositHoldDialogFragment);
    }

    @Test
    public void aRefusedUploadShowsTheBanksMessageAndRepeatedRefusalsOfferSupport() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        for (int i = 0; i < 3; i++) {
            // Three deposits of 10000 already made reach the bank's daily count, so the upload is
            // refused.
            host.getBankApi().bank().addDeposit(10000);
        }
        DepositJobTest.openDeposit(host);
        PasscodeJobTest.enter(host, "12500");
        FragmentActivity confirm = (FragmentActivity) DepositJobTest.capture(host);
        Fragment step = confirm.getSupportFragmentManager().findFragmentById(R.id.deposit_confirm_fragment);
        host.click(R.id.submit_button);
        assertEquals("You've reached today's number of deposits.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        for (int i = 0; i < 4; i++) {
            ((DepositErrorDialogFragment) step.getChildFragmentManager().findFragmentByTag("ERROR_DIALOG")).dismiss();
            host.click(R.id.submit_button);
        }
        assertNotNull(step.getChildFragmentManager().findFragmentByTag("CALL_SUPPORT_DIALOG"));
    }

    @Test
    public void turnedInThePauseAfterTheUploadTheDepositStillEndsOnItsSuccessScreen() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        DepositJobTest.openDeposit(host);
        PasscodeJobTest.enter(host, "12500");
        View back = DepositJobTest.capture(host).findViewById(R.id.check_back_indicator);
        host.click(R.id.submit_button);
        // Frame by frame until the back indicator has popped in.
        boolean popping = false;
        // At most 300 frames of 16 ms, about 4.8 s, ending once the back indicator's animation has
        // been seen and has since cleared.
        for (int frame = 0; frame < 300 && !(popping && back.getAnimation() == null); frame++) {
            // The flag latches once any animation is seen, so an indicator with no animation at
            // the start does not end the loop early.
            popping |= back.getAnimation() != null;
            host.pass(Duration.ofMillis(16));
        }
        // The rotation falls in the pause after the indicator's animation and before the success
        // screen opens.
        host.rotate();
        host.pass(Duration.ofSeconds(1));
        assertEquals(DepositSuccessActivity.class, host.getForeground().getClass());
    }
}
