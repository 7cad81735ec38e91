package com.drabelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertTrue;

// Its own class, so its own process: the platform's FileProvider keeps the first test's files
// directory for the whole process.
@RunWith(RobolectricTestRunner.class)
public class ManageAccountPhotoTest {

    @Test
    public void aGalleryPhotoIsCroppedUploadedAndShownBack() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/account/account_numbers"));
        host.pass(Duration.ofSeconds(2));
        Activity crop = host.click(R.id.contact_face);

        // The gallery, another app, hands back a photo.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        host.pass(Duration.ofSeconds(1));
        Activity account = host.click(R.id.btn_done);
        host.pass(Duration.ofSeconds(3));
        assertTrue(host.getBankApi().bank().hasFace());
    }
}
