package com.drabelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ManageAccountJobTest {

    @Test
    public void theBanksRoutingAndAccountNumbersAreShown() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        host.open(Uri.parse("simple://bank.example/account/account_numbers"));
        Activity account = host.pass(Duration.ofSeconds(2));
        JSONObject bank = host.getBankApi().bank().bankAccount();
        assertEquals(bank.getString("routing_number"), ((TextView) account.findViewById(R.id.bank_routing_number)).getText().toString());
        assertEquals(bank.getString("account_number"), ((TextView) account.findViewById(R.id.bank_account_number)).getText().toString());
    }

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
