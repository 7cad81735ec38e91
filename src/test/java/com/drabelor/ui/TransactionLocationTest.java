package com.drabelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;

import com.drabelor.AppHost;
import com.drabelor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionLocationTest {

    @Test
    public void aLocationIsRemovedAtTheBankAndTheEditorNeedsPlayServices() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        host.getBankApi().bank().transaction(id).put("geo", new JSONObject()
                .put("street", "12 Pine St").put("city", "Portland").put("state", "OR").put("zip", "97205")
                .put("lat", 45.52).put("lon", -122.68));
        Activity detail = host.open(Uri.parse("simple://bank.example/transactions/" + id));
        assertEquals(View.GONE, detail.findViewById(R.id.transaction_no_address).getVisibility());

        // The address under the map opens the location actions.
        host.click(R.id.map_address);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        host.settle();
        assertFalse(host.getBankApi().bank().transaction(id).has("geo"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.transaction_no_address).getVisibility());

        // The device has no Play services, so the editor offers to install them instead of its form.
        Activity edit = host.click(R.id.transaction_no_address);
        assertEquals(EditLocationActivity.class, edit.getClass());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.address_form).getVisibility());
    }
}
