/*
 * Runs a full check deposit: the amount, photos of the front and back, a change of amount on the
 * confirm screen, the upload, and the pending count on home. openDeposit and capture are shared
 * with the other deposit tests. openDeposit prepares a camera before opening the deposit deep
 * link, and the CameraWithPicture shadow named in Config makes each shot return a JPEG at once.
 * capture expects an amount already typed and returns the activity left after the back photo is
 * kept.
 */
package com.drabelor.ui.deposit;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.ui.MainActivity;
import com.drabelor.ui.PasscodeJobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraWithPicture.class)
public class DepositJobTest {

    static Activity openDeposit(AppHost host) {
        // Granting the camera up front means the deposit screen does not ask for permission,
        // unlike in DepositPermissionTest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, so the capture screen finds a rear camera.
        ShadowCamera.addCameraInfo(0, back);
        host.open(Uri.parse("simple://bank.example/deposits"));
        return host.pass(Duration.ofSeconds(2));
    }

    /** Submits the amount typed, then photographs the front and the back and keeps each. */
    static Activity capture(AppHost host) {
        host.click(R.id.submit_button);
        host.click(R.id.capture_button);
        host.click(R.id.capture_confirm_button);
        host.click(R.id.capture_button);
        // The four clicks go in this order: capture front, keep it, capture back, keep it; the
        // last one returns the confirm screen.
        return host.click(R.id.capture_confirm_button);
    }

    @Test
    public void aPhotographedCheckIsUploadedAndTheBankSaysSo() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        Activity amount = openDeposit(host);
        PasscodeJobTest.enter(host, "12500");
        Activity confirm = capture(host);
        assertEquals(DepositConfirmActivity.class, confirm.getClass());
        // The amount is changed on the way.
        Activity pick = host.click(R.id.amount);
        // The amount is retyped on the screen opened from the confirm step's amount field.
        PasscodeJobTest.retypeAmount(host, pick, "13000");
        host.click(R.id.submit_button);
        Activity success = host.pass(Duration.ofSeconds(3));
        assertTrue(AppHost.describe(success).contains("Your deposit is on its way."));
        JSONObject deposit = host.getBankApi().bank().newestTransaction();
        assertEquals("CHECK_DEPOSIT", deposit.getString("transaction_type"));
        // 13000 was typed and the bank holds 1300000, a hundred times the typed digits.
        assertEquals(1300000, deposit.getJSONObject("amounts").getLong("amount"));

        Activity home = host.click(R.id.submit_button);
        assertEquals(MainActivity.class, home.getClass());
        host.pass(Duration.ofSeconds(2));
        // The new deposit shows as one pending item once home has had two seconds to fetch.
        assertEquals("1", ((TextView) home.findViewById(R.id.pending_count)).getText().toString());
    }
}
