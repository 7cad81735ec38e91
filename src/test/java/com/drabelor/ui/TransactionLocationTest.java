/*
 * Drives a signed-in app through a transaction's location: removing a saved address at the bank,
 * the editor's fallback without Play services, and a typed address that is looked up, saved and
 * drawn on the map. Each test builds its own AppHost, signs in, takes the bank's newest
 * transaction by its uuid and opens its detail screen by deep link, so the bank state is set
 * before the screen reads it. GeocodingProvider entries are added before the editor looks an
 * address up, because they are the points a lookup can return in these tests.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Address;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.drabelor.AppHost;
import com.drabelor.GeocodingProvider;
import com.drabelor.PlayServicesApp;
import com.drabelor.R;
import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionLocationTest {

    @Test
    public void aLocationIsRemovedAtTheBankAndTheEditorNeedsPlayServices() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        // The geo object is written at the bank before the detail screen opens, so the screen
        // starts with an address and hides the no-address row.
        host.getBankApi().bank().transaction(id).put("geo", new JSONObject()
                .put("street", "12 Pine St").put("city", "Portland").put("state", "OR").put("zip", "97205")
                .put("lat", 45.52).put("lon", -122.68));
        Activity detail = host.open(Uri.parse("simple://bank.example/transactions/" + id));
        assertEquals(View.GONE, detail.findViewById(R.id.transaction_no_address).getVisibility());

        // The address under the map opens the location actions.
        host.click(R.id.map_address);
        // Item 2 is the third entry of the location dialog, the one that removes the location;
        // settle lets the request reach the bank before the checks run.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        host.settle();
        assertFalse(host.getBankApi().bank().transaction(id).has("geo"));
        // With geo gone the detail screen shows the no-address row again, and the next step taps
        // that row.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.transaction_no_address).getVisibility());

        // On a device without Play services the editor offers to install them instead of its form.
        PlayServicesApp.setStatus(ConnectionResult.SERVICE_MISSING);
        Activity edit = host.click(R.id.transaction_no_address);
        assertEquals(EditLocationActivity.class, edit.getClass());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.address_form).getVisibility());
    }

    @Test
    public void anAddressTypedInTheEditorIsPlacedAndSavedAtTheBankAndShownOnTheMap() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        GeocodingProvider.add("12 Pine St", "Portland", "OR", "97205", 45.5210, -122.6760);
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        // Without geo the detail screen shows the no-address row, which is the way into the
        // editor.
        host.getBankApi().bank().transaction(id).remove("geo");
        Activity detail = host.open(Uri.parse("simple://bank.example/transactions/" + id));
        Activity edit = host.click(R.id.transaction_no_address);
        assertEquals(EditLocationActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.address_street)).setText("12 Pine St");
        ((EditText) edit.findViewById(R.id.address_city)).setText("Portland");
        ((EditText) edit.findViewById(R.id.address_state)).setText("OR");
        EditText zip = (EditText) edit.findViewById(R.id.address_zip);
        zip.setText("97205");
        // Done on the zip field starts placing the address, and a second of simulated time lets
        // the point arrive before submitting.
        zip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.pass(Duration.ofSeconds(1));

        // Submitting closes the editor and returns to the same detail activity, which now shows
        // the map group instead of the no-address row.
        assertSame(detail, host.click(R.id.submit_button));
        JSONObject geo = host.getBankApi().bank().transaction(id).getJSONObject("geo");
        assertEquals("12 Pine St", geo.getString("street"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.map_group).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.transaction_no_address).getVisibility());
    }

    @Test
    public void anAddressChangedWhileTheLastIsBeingPlacedIsPlacedInItsTurn() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        GeocodingProvider.add("12 Pine St", "Portland", "OR", "97205", 45.5210, -122.6760);
        GeocodingProvider.add("40 Oak St", "Salem", "OR", "97301", 44.9400, -123.0350);
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        host.getBankApi().bank().transaction(id).remove("geo");
        host.open(Uri.parse("simple://bank.example/transactions/" + id));
        Activity edit = host.click(R.id.transaction_no_address);
        EditText street = (EditText) edit.findViewById(R.id.address_street);
        EditText city = (EditText) edit.findViewById(R.id.address_city);
        EditText zip = (EditText) edit.findViewById(R.id.address_zip);
        street.setText("12 Pine St");
        city.setText("Portland");
        ((EditText) edit.findViewById(R.id.address_state)).setText("OR");
        zip.setText("97205");
        // The first lookup starts here, for the Portland address.
        zip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Typed before the first address's point comes back.
        street.setText("40 Oak St");
        city.setText("Salem");
        zip.setText("97301");
        host.pass(Duration.ofSeconds(1));
        // The second Done comes after the first point has had a second to arrive and asks for the
        // Salem address, so a saved latitude of 44.94 rather than 45.521 shows that the later
        // address wins.
        zip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.pass(Duration.ofSeconds(1));

        host.click(R.id.submit_button);
        // The editor's result intent carries the placed Address, and its latitude is compared to
        // within 0.0001.
        Address saved = shadowOf(edit).getResultIntent().getParcelableExtra(EditLocationActivity.EXTRA_ADDRESS);
        assertEquals(44.9400, saved.getLatitude(), 0.0001);
    }
}
