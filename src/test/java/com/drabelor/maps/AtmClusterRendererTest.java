/*
 * Builds a laid-out map view, two ATM locations parsed from JSON and a cluster manager over them,
 * then clusters. It waits for the rendered markers and checks that each marker carries its ATM's
 * name as title and its address as snippet.
 */
package com.drabelor.maps;

import android.content.Context;
import android.os.Looper;

import com.drabelor.data.SFAtmLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtmClusterRendererTest {

    @Test
    public void eachAtmGetsAMarkerWithItsNameAndAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MapView view = new MapView(context);
        // Laying the view out gives the map a size to place the camera and the markers in.
        view.layout(0, 0, 1080, 1920);
        // A one-element array lets the anonymous callback hand the map out, since a captured local
        // variable can't be reassigned.
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // map[0] is read right after getMapAsync, so the callback must already have run; if it
        // hadn't, this line would throw NullPointerException.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.52, -122.68), 14));
        AtmClusterManager manager = new AtmClusterManager(context, map[0]);
        List<AtmClusterItem> items = new ArrayList<AtmClusterItem>();
        for (String atm : new String[] {
                "{\"name\":\"Pioneer Square ATM\",\"address\":\"701 SW 6th Ave\",\"latitude\":45.5189,\"longitude\":-122.6788}",
                "{\"name\":\"Pearl District ATM\",\"address\":\"1101 NW Glisan St\",\"latitude\":45.5265,\"longitude\":-122.6829}"}) {
            AtmClusterItem item = new AtmClusterItem(new SFAtmLocation.Builder(new JSONObject(atm)).build());
            items.add(item);
            manager.addItem(item);
        }
        // cluster starts rendering, which finishes later, so the markers aren't there yet on
        // return.
        manager.cluster();

        // Rendering runs on its own thread and hands the markers to the main looper.
        for (int i = 0; i < 100 && manager.getMarker(items.get(1)) == null; i++) {
            // The loop idles the main looper and sleeps 20 ms up to 100 times, about 2 s at most,
            // and stops once the second item has a marker; if none arrives, the asserts below fail
            // on null.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The wait watched only the second item, so each marker, the first included, is checked
        // here for existence and text.
        for (AtmClusterItem item : items) {
            Marker marker = manager.getMarker(item);
            assertNotNull(marker);
            assertEquals(item.getLocation().getName(), marker.getTitle());
            assertEquals(item.getLocation().getAddress(), marker.getSnippet());
        }
    }
}
