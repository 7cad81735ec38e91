/*
 * Attaches a receipt photo to a transaction from the gallery or the camera, then checks viewing,
 * deleting and upload. The attach helper opens the detail screen, runs the toolbar's attach action
 * and picks an item from the chooser. Each test then answers whatever the app asked of another app
 * or of the permission system, and passes simulated time so the photo can be processed.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.Toolbar;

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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionPhotoTest {

    /** Opens the transaction and picks that choice of its attach menu: 0 camera, 1 gallery. */
    private static Activity attach(AppHost host, String id, int choice) {
        Activity detail = host.open(Uri.parse("simple://bank.example/transactions/" + id));
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_attach, 0);
        host.settle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        host.settle();
        return detail;
    }

    @Test
    public void aGalleryPhotoIsProcessedAttachedViewedAndDeleted() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        Activity detail = attach(host, id, 1);

        // The gallery, another app, hands back a photo.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A 64 by 48 bitmap is compressed as JPEG at quality 90, so the app gets real image
            // bytes to process.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        List<Intent> other = host.getOtherAppIntents();
        // The result answers the last intent sent to another app, the gallery request, so the
        // detail activity can match it to its pending request.
        shadowOf(detail).receiveResult(other.get(other.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // Two seconds let the photo be processed and attached before the header is tapped.
        host.pass(Duration.ofSeconds(2));

        Activity viewer = host.click(R.id.header_container);
        assertEquals(PhotoViewerActivity.class, viewer.getClass());
        ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_delete, 0);
        // Deleting closes the viewer, and after two seconds the foreground is the same detail
        // activity again.
        assertSame(detail, host.pass(Duration.ofSeconds(2)));

        // With the photo gone, the header opens nothing.
        assertSame(detail, host.click(R.id.header_container));
    }

    @Test
    public void aCameraPhotoReachesTheBankOnceTheCameraIsAllowed() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        attach(host, id, 0);
        // The camera app shoots as soon as the system's dialog allows it.
        host.answerPermissions(true);
        // Two seconds let the shot reach the bank, which then reports a photo for this
        // transaction.
        host.pass(Duration.ofSeconds(2));
        assertTrue(host.getBankApi().bank().hasTransactionPhoto(id));
    }
}
