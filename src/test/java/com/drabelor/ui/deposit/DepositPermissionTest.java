/*
 * Opens deposits without granting the camera, refuses the permission request that the screen
 * makes, and checks that its error and a settings button are shown. No grant is made before
 * opening, so the amount screen asks for the camera within the two seconds passed.
 */
package com.drabelor.ui.deposit;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DepositPermissionTest {

    @Test
    public void aCameraRefusedForGoodShowsItsErrorWithTheWayToSettings() {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/deposits"));
        Activity amount = host.pass(Duration.ofSeconds(2));
        // The system's permission dialog: refused, and not to be asked again.
        ShadowActivity.PermissionsRequest asked = shadowOf(amount).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The refusal goes straight to the activity with the request code the app used, in the way
        // the system would deliver it.
        amount.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.pass(Duration.ofSeconds(1));
        // The description of the screen is searched for both the camera error text and the
        // settings button's label.
        String shown = AppHost.describe(amount);
        assertTrue(shown.contains(amount.getString(R.string.error_permission_camera_rdc)));
        assertTrue(shown.contains(amount.getString(R.string.btn_text_settings)));
    }
}
