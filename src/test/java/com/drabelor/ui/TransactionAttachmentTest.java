/*
 * Attaches a PDF to the newest transaction. The detail toolbar's attach item opens a list dialog,
 * and its third entry starts another app to pick a document. The test plays that app by writing a
 * small PDF to the cache directory and handing its file URI back as the result. The document row
 * is hidden at first and must be visible afterwards.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionAttachmentTest {

    @Test
    public void aPdfPickedFromTheDeviceIsAttachedAtTheBank() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        Activity detail = host.open(Uri.parse("simple://bank.example/transactions/" + id));
        assertEquals(View.GONE, detail.findViewById(R.id.transaction_document).getVisibility());

        // The detail's own toolbar carries its menu.
        Toolbar toolbar = (Toolbar) detail.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_attach, 0);
        host.settle();
        // Index 2 is the third entry of the dialog; the test relies on it being the choice that
        // starts the document picker.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        host.settle();

        // The document picker, another app, hands back a PDF.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n%receipt\n".getBytes("US-ASCII"));
        }
        List<Intent> other = host.getOtherAppIntents();
        // The last intent sent to another app is taken as the picker's request, so the result is
        // delivered against it with RESULT_OK and the file's URI as its data.
        shadowOf(detail).receiveResult(other.get(other.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        host.settle();

        assertEquals(View.VISIBLE, detail.findViewById(R.id.transaction_document).getVisibility());
    }
}
