package com.drabelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.app.AlertDialog;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

// Its own class, so its own process: the platform's FileProvider keeps the first test's files
// directory for the whole process.
@RunWith(RobolectricTestRunner.class)
public class ManageAccountPhotoTest {

    @Test
    public void aCameraOrGalleryPhotoIsCroppedAndUploaded() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/account/account_numbers"));
        host.pass(Duration.ofSeconds(2));

        // The camera app shoots as soon as the system's dialog allows it; the crop screen follows.
        host.click(R.id.contact_face);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.settle();
        host.answerPermissions(true);
        host.click(R.id.btn_done);
        host.pass(Duration.ofSeconds(3));
        byte[] fromCamera = host.getBankApi().bank().face();
        assertNotNull(fromCamera);

        host.click(R.id.contact_face);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        host.settle();
        // The gallery, another app, hands back a photo.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        host.pass(Duration.ofSeconds(1));
        host.click(R.id.btn_done);
        host.pass(Duration.ofSeconds(3));
        assertFalse(Arrays.equals(fromCamera, host.getBankApi().bank().face()));
    }
}
