/*
 * Drives the ATM finder on a simulated device. Signed out, it follows a reported location, opens
 * directions to the nearest ATM, and geocodes typed addresses, including the cases of no result
 * and an unreachable geocoder. Signed in with location refused, it centres the map on the user's
 * home address, and the unlock screen's menu opens the finder. The static helpers find the finder
 * fragment, pull its GoogleMap out of the child map fragment, and compare camera targets within a
 * tolerance.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.drabelor.AppHost;
import com.drabelor.GeocodingProvider;
import com.drabelor.R;
import com.drabelor.app.GeocoderFailureDialogFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtmFinderJobTest {

    /**
     * Scans the activity's top-level support fragments and returns the first AtmFinderFragment, or
     * null when none is attached. map() dereferences this result, so it needs the finder to be
     * present.
     */
    static AtmFinderFragment finder(FragmentActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AtmFinderFragment) {
                return (AtmFinderFragment) fragment;
            }
        }
        return null;
    }

    /** The map the finder shows, as its map fragment hands it out. */
    static GoogleMap map(FragmentActivity screen) {
        // A one-element array lets the anonymous callback store the map, since a local captured by
        // the callback must be effectively final. The map is set on return only if getMapAsync
        // calls back before it returns; otherwise null comes back.
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment child : finder(screen).getChildFragmentManager().getFragments()) {
            if (child instanceof SupportMapFragment) {
                ((SupportMapFragment) child).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
            }
        }
        return map[0];
    }

    /**
     * Compares each coordinate within 0.001 degrees, so a camera target latitude of 45.5189 still
     * matches an expected 45.5185.
     */
    static void assertNear(double latitude, double longitude, LatLng at) {
        assertEquals(latitude, at.latitude, 0.001);
        assertEquals(longitude, at.longitude, 0.001);
    }

    /**
     * Expands the toolbar's search action and submits the query through its SearchView; the true
     * flag submits the query as well as setting it. It then waits a second so the result reaches
     * the map or the error UI.
     */
    private static void search(AppHost host, Activity finder, String query) {
        Toolbar toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
        MenuItemCompat.expandActionView(toolbar.getMenu().findItem(R.id.search));
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.search))).setQuery(query, true);
        host.pass(Duration.ofSeconds(1));
    }

    @Test
    public void withoutSignInTheFinderFollowsTheUserFindsTheNearestAtmAndSearchesAddresses() {
        AppHost host = new AppHost();
        // Registers this address with the geocoder so the later search for it resolves to these
        // coordinates.
        GeocodingProvider.add("1500 NE Alberta St", "Portland", "OR", "97211", 45.5590, -122.6497);
        host.open(Uri.parse("simple://bank.example/atms"));
        FragmentActivity finder = (FragmentActivity) host.pass(Duration.ofSeconds(1));
        assertEquals(AtmFinderActivity.class, finder.getClass());
        // Grants the permission request the finder raises; the second test refuses it instead.
        host.answerPermissions(true);

        // The device finds the user by Pioneer Square: the map follows, and the ATMs around come
        // back, so the "nearest" button stays away.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.5185);
        here.setLongitude(-122.6790);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // Sets the position both as the last known location and as a live update, so the finder
        // sees the same point whichever way it reads it.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        locations.simulateLocation(here);
        host.pass(Duration.ofSeconds(2));
        assertNear(45.5185, -122.6790, map(finder).getCameraPosition().target);
        assertEquals(View.GONE, finder.findViewById(R.id.nearest).getVisibility());

        // The nearest ATM's info window opens directions in a maps app.
        shadowOf(finder).clickMenuItem(R.id.menu_item_find_nearest);
        host.pass(Duration.ofSeconds(2));
        // Taps the info window of the marker chosen by the find-nearest action, and settle lets
        // the resulting intent go out.
        map(finder).tapInfoWindow();
        host.settle();
        List<Intent> other = host.getOtherAppIntents();
        // The last outside intent is a geo: URI with a 0,0 centre and a query made of the ATM's
        // coordinates to six decimals followed by its label.
        assertTrue(other.get(other.size() - 1).getData().toString().startsWith("geo:0,0?q=45.518900,-122.678800(Pioneer"));

        search(host, finder, "1500 NE Alberta St");
        assertNear(45.5590, -122.6497, map(finder).getCameraPosition().target);
        // An address never registered with the geocoder yields no result, which the finder reports
        // as a toast with the no-result string.
        search(host, finder, "Nowhere Lane");
        assertEquals(finder.getString(R.string.error_no_geocoder_result), ShadowToast.getTextOfLatestToast());
        // With the geocoder unreachable, the failure shows as a dialog rather than a toast, and
        // the test looks for it among the finder's child fragments.
        GeocodingProvider.setReachable(false);
        search(host, finder, "700 SW 5th Ave");
        boolean failureShown = false;
        for (Fragment child : finder(finder).getChildFragmentManager().getFragments()) {
            // The flag is OR-ed over every child, so any showing GeocoderFailureDialogFragment
            // passes the check, wherever it sits in the list.
            failureShown |= child instanceof GeocoderFailureDialogFragment && ((GeocoderFailureDialogFragment) child).getDialog().isShowing();
        }
        assertTrue(failureShown);
    }

    @Test
    public void withoutALocationTheMapStartsAtTheUsersHomeAndTheUnlockMenuOpensIt() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        // Registers the home address so the geocoder can place it when no location is available.
        GeocodingProvider.add("100 SW Main St", "Portland", "OR", "97204", 45.5152, -122.6784);
        MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Opens the finder from the main screen's drawer, so here the finder is a fragment inside
        // MainActivity and map(main) searches that activity.
        DrawerJobTest.click(host, main, R.id.drawer_item_atm_finder);
        // The location is refused, so the user's home address places the map.
        host.answerPermissions(false);
        host.pass(Duration.ofSeconds(2));
        assertNear(45.5152, -122.6784, map(main).getCameraPosition().target);

        // After locking, starting MainActivity leaves the unlock screen in front, and its menu
        // opens the finder without a passcode.
        SecureBaseFragmentActivity.lock();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Activity unlock = host.getForeground();
        shadowOf(unlock).clickMenuItem(R.id.menu_item_atm_finder);
        assertEquals(AtmFinderActivity.class, host.pass(Duration.ofSeconds(1)).getClass());
    }
}
