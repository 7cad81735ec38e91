/*
 * Shows ATM locations as clustered markers on a Google map and lets the user search for a place or
 * ask for the nearest ATM. Each resume registers the fragment on the event bus and checks Google
 * Play services; only when they are available does it add the map child fragment, create the
 * geocoder and, with location permission, the location manager, then set the map up asynchronously
 * and choose the first camera position. Every camera change sends the visible box to
 * AtmManagerIntentService, and the results come back as bus events that add cluster items. The
 * static sLocations set keeps every location seen across fragment instances, while mClusterItems
 * holds only what this map has markers for. Location fixes recenter the map only until
 * mUserHasMovedMap becomes true.
 */
package com.drabelor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.animation.FadeInAnimation;
import com.drabelor.animation.FadeOutAnimation;
import com.drabelor.app.GeocoderFailureDialogFragment;
import com.drabelor.data.SFAddress;
import com.drabelor.data.SFAtmLocation;
import com.drabelor.event.AtmEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.UserEvents;
import com.drabelor.maps.AtmClusterItem;
import com.drabelor.maps.AtmClusterManager;
import com.drabelor.maps.GeocoderService;
import com.drabelor.service.AtmManagerIntentService;
import com.drabelor.util.ActivityUtils;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.GoogleServicesUtil;
import com.drabelor.util.KeyboardUtils;
import com.drabelor.util.LocationUtils;
import com.drabelor.util.PermissionUtils;
import com.drabelor.util.SFLog;
import com.drabelor.widget.DrawerListFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own listener for location fixes, search text, Play services status, map clicks and
 * cluster clicks; camera and marker events pass through mClusterManager first.
 */
public class AtmFinderFragment extends Fragment
        implements LocationListener, SearchView.OnQueryTextListener,
        GoogleServicesUtil.OnGooglePlayServicesStatusResult, DrawerListFragment,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationButtonClickListener, ClusterManager.OnClusterClickListener<AtmClusterItem> {

    /**
     * Used both when requesting location permission and when matching the result in
     * onRequestPermissionsResult.
     */
    private static final int MAP_LOCATION_PERMISSIONS_REQUEST_CODE = 0;
    /**
     * Zoom for the first camera placement, and for animateTo(LatLng) whenever the current zoom is
     * 5 or less.
     */
    private static final int ZOOM_LEVEL = 16;
    /**
     * Removes, case-insensitively, the whole words ATM or ATMs, in, nearby, near and near me from
     * a search query. For example "ATMs near me Main Street" becomes "  Main Street", which
     * parseQuery then trims to "Main Street".
     */
    private static final String SEARCH_QUERY_REMOVE_REGEX =
            "(?i)\\bATM[s]?\\b|\\bin\\b|\\bnearby\\b|\\bnear\\b(\\s\\bme\\b)?";
    private static final String GEOCODER_FAILURE_DIALOG = "geocoder_dialog";

    private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";

    private static final String PARAM_NEAREST_ATM_REQUESTED = "NEAREST_ATM_REQUESTED";
    private static final String PARAM_USER_HAS_MOVED_MAP = "USER_HAS_MOVED_MAP";

    // Preserve these across rotations
    private static Set<SFAtmLocation> sLocations = new HashSet<SFAtmLocation>();

    /**
     * Filled by the generated ViewBinder when onCreateView calls ButterKnife.bind.
     */
    @Bind(R.id.error)View mErrorView;
    @Bind(R.id.error_button) Button mErrorButton;
    @Bind(R.id.error_title) TextView mErrorTitleView;
    @Bind(R.id.error_message) TextView mErrorMessageView;
    @Bind(R.id.nearest)TextView mNearestAtmView;
    @Bind(R.id.map_root)CoordinatorLayout mMapRoot;

    /**
     * Looked up by MAP_FRAGMENT_TAG before a new one is created, so a recreated fragment reuses
     * the map the child fragment manager kept.
     */
    private SupportMapFragment mMapFragment;
    private SearchView mSearchView;

    private LocationManager mLocationManager;
    /**
     * Stored so onMapReady can apply padding set before the map existed.
     */
    private int mTopPadding;
    /**
     * Null until onMapReady runs; most map methods check it first and do nothing while it is null.
     */
    private GoogleMap mGoogleMap;
    private GeocoderService mGeocoderService;
    /**
     * Cleaned query from an assistant search intent; initMapLocation gives it priority over every
     * other starting position.
     */
    private String mSearchQueryExtra;
    /**
     * Set from UserAvailableEvent and reset to null when geocoding it fails or finds nothing, so
     * initMapLocation skips it on the next try.
     */
    private SFAddress mCustomerHomeAddress;
    private AtmClusterManager mClusterManager;
    /**
     * A non-null bundle means the fragment is being restored, and initMapLocation then leaves the
     * camera where it is.
     */
    private Bundle mSavedInstanceState;

    /**
     * One cluster item per location shown on this map; lookups rely on SFAtmLocation's equals and
     * hashCode.
     */
    private Map<SFAtmLocation, AtmClusterItem> mClusterItems = new HashMap<>();

    private Marker mNearestAtmMarker;

    /**
     * Becomes true once an empty result has shown the nearest-ATM button, and is saved in the
     * instance state, so the button fades in at most once.
     */
    private boolean mNearestAtmRequested = false;
    /**
     * Once true, onLocationChanged no longer recenters the camera; set by map taps, searches and a
     * found nearest ATM.
     */
    private boolean mUserHasMovedMap = false;
    /**
     * True only while the camera sits at the fixed default position from initMapLocation;
     * onUserAvailable geocodes the home address only in that state.
     */
    private boolean mMapLocationInitializedToPDX = false;

    /**
     * Handles geocoder answers for typed searches and the intent query.
     */
    private GeocoderService.OnGeocoderResultListener mOnGeocoderResultListener =
            new GeocoderService.OnGeocoderResultListener() {
                @Override
                public void onGeocoderResult(List<Address> addresses, String locationName) {
                    // The answer arrives later, so nothing is shown once the fragment is no longer
                    // visible.
                    if (isVisible()) {
                        if (addresses.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.error_no_geocoder_result, Toast.LENGTH_SHORT).show();

                            // Reset the map if the unknown query was passed in as an extra
                            if (TextUtils.equals(locationName, mSearchQueryExtra)) {
                                // Clearing first is needed: otherwise initMapLocation would take
                                // the query branch again and geocode the same name, getting the
                                // same empty result.
                                mSearchQueryExtra = null;
                                initMapLocation();
                            }
                        } else {
                            // Only the first match is used.
                            Address address = addresses.get(0);
                            animateTo(new LatLng(address.getLatitude(), address.getLongitude()));
                        }
                    }
                }

                @Override
                public void onGeocoderError(Exception e) {
                    if (isVisible()) {
                        showGeocoderErrorDialog();
                    }
                }
            };

    /**
     * Handles geocoding of the customer's home address, used as a starting position when no fix is
     * known.
     */
    private GeocoderService.OnGeocoderResultListener mOnGeocoderCustomerHomeAddressResultListener =
            new GeocoderService.OnGeocoderResultListener() {
                @Override
                public void onGeocoderResult(List<Address> addresses, String locationName) {
                    if (isVisible()) {
                        if (addresses.isEmpty()) {
                            // With the address gone, initMapLocation falls back to the last known
                            // location or the fixed default.
                            mCustomerHomeAddress = null;
                            initMapLocation();
                        } else {
                            Address address = addresses.get(0);
                            LatLng customerHomeLatLng = new
                                    LatLng(address.getLatitude(),
                                    address.getLongitude());
                            // From the default position the camera animates to the home address;
                            // when initMapLocation started the lookup the flag is already false,
                            // so the camera jumps there directly at ZOOM_LEVEL.
                            if (mMapLocationInitializedToPDX) {
                                mMapLocationInitializedToPDX = false;
                                animateTo(customerHomeLatLng);
                            } else {
                                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(customerHomeLatLng, ZOOM_LEVEL));
                            }
                        }
                    }
                }

                @Override
                public void onGeocoderError(Exception e) {
                    if (isVisible()) {
                        mCustomerHomeAddress = null;
                        initMapLocation();
                    }
                }
            };

    /**
     * Runs before the view and menu exist, so the cleaned query is ready for onCreateOptionsMenu
     * and initMapLocation.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Handle search intents
        Intent activityIntent = activity.getIntent();
        if (TextUtils.equals(activityIntent.getAction(), "com.google.android.gms.actions.SEARCH_ACTION")) {
            final String searchQuery = activityIntent.getStringExtra("query");
            mSearchQueryExtra = parseQuery(searchQuery);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.atm_finder_fragment, null, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept for initMapLocation, which runs later from the asynchronous map setup.
        mSavedInstanceState = savedInstanceState;
        if (savedInstanceState != null) {
            mNearestAtmRequested = savedInstanceState.getBoolean(PARAM_NEAREST_ATM_REQUESTED);
            mUserHasMovedMap = savedInstanceState.getBoolean(PARAM_USER_HAS_MOVED_MAP);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus events reach the @Subscribe methods only between this call and the unregister in
        // onPause.
        BusProvider.getInstance().register(this);
        // Passes this fragment as the status listener; its two callbacks below either build the
        // map or show the error screen.
        GoogleServicesUtil.getStatus(getActivity(), this);
        // Does nothing until onGooglePlayServicesAvailable has set mLocationManager.
        requestSingleLocationUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        // Both checks are needed: the manager exists only after a granted permission, and
        // removeUpdates is only called while permission is held.
        if (mLocationManager != null && PermissionUtils.hasLocationPermission(getContext())) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_NEAREST_ATM_REQUESTED, mNearestAtmRequested);
        outState.putBoolean(PARAM_USER_HAS_MOVED_MAP, mUserHasMovedMap);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Search resolves places only through the geocoder, so without one there is no search menu
        // at all.
        if (Geocoder.isPresent()) {
            inflater.inflate(R.menu.atm_finder, menu);

            final MenuItem searchItem = menu.findItem(R.id.search);
            mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setQueryHint(getString(R.string.atm_finder_search_hint));
            mSearchView.setOnQueryTextListener(this);

            // Opens the search view already filled with the intent query; passing false shows the
            // text without submitting it again.
            if (!TextUtils.isEmpty(mSearchQueryExtra)) {
                searchItem.expandActionView();
                mSearchView.setQuery(mSearchQueryExtra, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_find_nearest:
                findNearestAtm();
                break;
            default:
                break;
        }
        // Returns the superclass result even after handling the find-nearest item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MAP_LOCATION_PERMISSIONS_REQUEST_CODE: {
                // Turns on the my-location layer only if the map is ready; otherwise onMapReady
                // checks the permission itself.
                PermissionUtils.setResults(getActivity(), permissions, grantResults);
                if (PermissionUtils.hasLocationPermission(getContext())) {
                    if (mGoogleMap != null) {
                        mGoogleMap.setMyLocationEnabled(true);
                    }
                    requestSingleLocationUpdate();
                } else {
                    showLocationPermissionError();
                }
                break;
            }
        }
    }

    @Override
    public void onGooglePlayServicesAvailable() {
        // Add the map fragment
        FragmentManager fm = getChildFragmentManager();
        // After a recreation the child fragment manager already has the map; showing it undoes the
        // hide done by showGooglePlayServicesError.
        mMapFragment = (SupportMapFragment) fm.findFragmentByTag(MAP_FRAGMENT_TAG);
        final FragmentTransaction txn = fm.beginTransaction();
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            txn.add(R.id.map_root, mMapFragment, MAP_FRAGMENT_TAG);
        } else {
            txn.show(mMapFragment);
        }
        txn.commit();

        // Hide the error message
        mErrorView.setVisibility(View.GONE);

        // Need to create and initialize the Geocoder and LocationManager
        mGeocoderService = new GeocoderService(getActivity());
        // Without permission mLocationManager stays null, which turns the location requests and
        // the removeUpdates in onPause into no-ops.
        if (PermissionUtils.hasLocationPermission(getContext())) {
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            requestSingleLocationUpdate();
        } else {
            int promptState = PermissionUtils.getPromptState(getActivity(),
                    "android.permission.ACCESS_FINE_LOCATION");
            if (promptState == 1) {
                requestPermissions(new String[] {"android.permission.ACCESS_FINE_LOCATION"},
                        MAP_LOCATION_PERMISSIONS_REQUEST_CODE);
            }
        }

        // Initialize the map, add the locations and enable the options menu
        initMapIfNeeded();
        addLocations(sLocations);
        // The options menu appears only after Play services are confirmed, since its actions need
        // the map and geocoder.
        setHasOptionsMenu(true);
    }

    @Override
    public void onGooglePlayServicesNotAvailable(int statusCode) {
        showGooglePlayServicesError(statusCode);
    }

    /**
     * Reached through mClusterManager, which the map uses as its camera listener.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Check if we are attached before accessing member variables
        if (isVisible()) {
            // The far-left and near-right corners of the visible region form the box the service
            // searches; its answer arrives as LocationRequestCompleted.
            final VisibleRegion visibleRegion = mGoogleMap.getProjection().getVisibleRegion();
            final LatLng upperLeft = visibleRegion.farLeft;
            final LatLng lowerRight = visibleRegion.nearRight;
            final Intent atmIntent = new Intent(getActivity(), AtmManagerIntentService.class);
            atmIntent.setAction("com.drabelor.action.GET_ATM_LOCATIONS");
            atmIntent.putExtra("com.drabelor.extra.BOX_UPPER_LEFT", upperLeft);
            atmIntent.putExtra("com.drabelor.extra.BOX_LOWER_RIGHT", lowerRight);
            getActivity().startService(atmIntent);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Hands the marker position and title to another app; when none can handle it a toast
        // explains instead of crashing.
        final LatLng position = marker.getPosition();
        try {
            ActivityUtils.startForLatLng(getActivity(), position, marker.getTitle());
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.error_no_activity_to_handle_geo_intent,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A search counts as moving the map, so a later location fix does not pull the camera
        // back.
        mUserHasMovedMap = true;
        animateTo(query);
        KeyboardUtils.hideSoftKeyboard(getActivity());
        // Returning true marks the submission as handled by this fragment.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!mUserHasMovedMap) {
            final LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
            animateTo(center);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the map stops later location fixes from recentering it.
        mUserHasMovedMap = true;
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public String getTitle(Activity activity) {
        return activity.getString(R.string.label_atm_finder);
    }

    /**
     * Answer to the request sent by findNearestAtm; a null location leaves the map unchanged.
     */
    @Subscribe
    public void onNearestAtmLocationRequestCompleted(AtmEvents.NearestLocationRequestCompleted event) {
        final SFAtmLocation location = event.getLocation();
        if (location != null) {
            mUserHasMovedMap = true;
            // A location this map already has keeps its cluster item. Any other, even one kept in
            // the shared set from an earlier map, is added and reclustered so a marker can exist
            // for it.
            sLocations.add(location);
            if (!mClusterItems.containsKey(location)) {
                addLocation(location);
                mClusterManager.cluster();
            }
            // The marker is looked up only after clustering, because clustering creates the
            // markers.
            mNearestAtmMarker = mClusterManager.getMarker(mClusterItems.get(location));
            animateToNearestAtm();
            // Fades the nearest-ATM button out once it has done its job.
            if (mNearestAtmView.getVisibility() == View.VISIBLE) {
                mNearestAtmView.startAnimation(new FadeOutAnimation(mNearestAtmView));
            }
        }
    }

    @Subscribe
    public void onNearestAtmLocationRequestFailed(AtmEvents.NearestLocationRequestFailed event) {
        Toast.makeText(getActivity(), R.string.error_network_short, Toast.LENGTH_SHORT).show();
    }

    /**
     * Answer to the box query sent from onCameraChange.
     */
    @Subscribe
    public void onAtmLocationRequestCompleted(AtmEvents.LocationRequestCompleted event) {
        final List<SFAtmLocation> locations = event.getLocations();
        if (locations != null && !locations.isEmpty()) {
            addLocations(locations);
        } else if (!mNearestAtmRequested && sLocations.isEmpty()) {
            mNearestAtmRequested = true;
            showFindNearestAtmButton();
        }
    }

    @Subscribe
    public void onAtmLocationRequestFailed(AtmEvents.LocationRequestFailed event) {
        Toast.makeText(getActivity(), R.string.error_network_short, Toast.LENGTH_SHORT).show();
    }

    /**
     * The home address replaces the camera position only while it is still at the fixed default
     * and the fragment is visible.
     */
    @Subscribe
    public void onUserAvailable(UserEvents.UserAvailableEvent event) {
        mCustomerHomeAddress = event.getUser().getAddress();
        if (mCustomerHomeAddress != null && mMapLocationInitializedToPDX
                && Geocoder.isPresent() && isVisible())
            mGeocoderService.getFromLocationName(mCustomerHomeAddress.toString(),
                    mOnGeocoderCustomerHomeAddressResultListener);
    }

    /**
     * Resolves the name through the geocoder; the camera moves later in mOnGeocoderResultListener.
     */
    public void animateTo(String locationName) {
        if (Geocoder.isPresent()) {
            mGeocoderService.getFromLocationName(locationName, mOnGeocoderResultListener);
        } else {
            Toast.makeText(getActivity(), R.string.error_no_geocoder, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the user's zoom unless it is 5 or less; for example zoom 12 stays 12, while zoom 3
     * becomes ZOOM_LEVEL, 16.
     */
    public void animateTo(LatLng position) {
        if (mGoogleMap != null) {
            final float currentZoom = mGoogleMap.getCameraPosition().zoom;
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position,
                    currentZoom > 5.0f ? currentZoom : ZOOM_LEVEL));
        }
    }

    /**
     * The padding is a quarter of the screen width in pixels.
     */
    public void animateTo(LatLngBounds bounds) {
        // For a 1080-pixel-wide screen the padding is 270 pixels on each side of the bounds.
        if (mGoogleMap != null) {
            final int width = CompatibilityUtils.getScreenWidth(getActivity());
            final int padding = (int) (width / 4f);
            mGoogleMap.animateCamera(CameraUpdateFactory
                    .newLatLngBounds(bounds, padding));
        }
    }

    /**
     * Zooms in one level, capped at the map maximum; for example 20.5 with a maximum of 21 becomes
     * 21, not 21.5.
     */
    public void zoomInto(LatLng position) {
        if (mGoogleMap != null) {
            float newZoom = mGoogleMap.getCameraPosition().zoom + 1.0f;
            if (newZoom > mGoogleMap.getMaxZoomLevel()) {
                newZoom = mGoogleMap.getMaxZoomLevel();
            }
            mGoogleMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(position, newZoom));
        }
    }

    /**
     * Applies at once if the map exists; otherwise onMapReady applies the stored value.
     */
    public void setTopPadding(int topPadding) {
        mTopPadding = topPadding;
        if (mGoogleMap != null) {
            mGoogleMap.setPadding(0, mTopPadding, 0, 0);
        }
    }

    /**
     * Frames both the nearest ATM and the last known location; without a known location it just
     * centers the ATM. Nothing happens if no marker was found.
     */
    private void animateToNearestAtm() {
        if (mNearestAtmMarker != null) {
            mNearestAtmMarker.showInfoWindow();
            final Location location = LocationUtils.getLastKnownLocation(getActivity());
            if (location != null) {
                final LatLngBounds bounds = LatLngBounds.builder()
                        .include(mNearestAtmMarker.getPosition())
                        .include(new LatLng(location.getLatitude(), location.getLongitude()))
                        .build();
                animateTo(bounds);
            } else {
                animateTo(mNearestAtmMarker.getPosition());
            }
        }
    }

    /**
     * Called from the nearest-ATM button and the menu item; nothing is sent when there is no last
     * known location.
     */
    @OnClick(R.id.nearest)
    protected void findNearestAtm() {
        final Location location = LocationUtils.getLastKnownLocation(getActivity());
        if (location != null) {
            final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            final Intent atmIntent = new Intent(getActivity(), AtmManagerIntentService.class);
            atmIntent.setAction("com.drabelor.action.GET_NEAREST_ATM");
            atmIntent.putExtra("com.drabelor.extra.position", latLng);
            getActivity().startService(atmIntent);
        }
    }

    /**
     * Reports whether the network provider accepted a one-time fix request, logging and returning
     * false when it refuses.
     */
    private boolean requestSingleNetworkUpdate() {
        boolean success = false;
        if (mLocationManager != null && PermissionUtils.hasLocationPermission(getContext())) {
            try {
                SFLog.d("Requesting update from the network location provider");
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                success = true;
            } catch (IllegalArgumentException e) {
                SFLog.e("Failed to request a fresh location fix!", e);
            } catch (SecurityException e) {
                SFLog.e("Failed to request a fresh location fix!", e);
            }
        }
        return success;
    }

    /**
     * Tries the network provider first, then each enabled provider matching fine accuracy until
     * one accepts a single update; fixes arrive in onLocationChanged.
     */
    private boolean requestSingleLocationUpdate() {
        boolean success = false;
        if (mLocationManager != null && PermissionUtils.hasLocationPermission(getContext())) {
            if (!requestSingleNetworkUpdate()) {
                final Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                criteria.setSpeedRequired(false);
                for (String provider : mLocationManager.getProviders(criteria, true)) {
                    SFLog.d(String.format("Requesting update from the %s location provider",
                            provider));
                    try {
                        mLocationManager.requestSingleUpdate(provider, this, null);
                        return true;
                    } catch (IllegalArgumentException e) {
                        SFLog.e("Failed to request a fresh location fix!", e);
                    } catch (SecurityException e) {
                        SFLog.e("Failed to request a fresh location fix!", e);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Swaps the map for the error panel and sets the button to update or install Play services.
     */
    private void showGooglePlayServicesError(final int statusCode) {
        mErrorTitleView.setText(R.string.error_google_play_services_title);

        switch (statusCode) {
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                mErrorMessageView.setText(R.string.error_google_play_services_update);
                mErrorButton.setText(R.string.btn_text_update);
                break;
            default:
                mErrorMessageView.setText(R.string.error_google_play_services_install);
                mErrorButton.setText(R.string.btn_text_install);
                break;
        }

        // Hide the map, if needed
        if (mMapFragment != null) {
            // The map fragment exists only if Play services worked before, so this hides a map
            // that was already added.
            final FragmentTransaction txn = getChildFragmentManager().beginTransaction();
            txn.hide(mMapFragment);
            txn.commit();
        }

        // Show the error
        mErrorView.setVisibility(View.VISIBLE);

        // Register for install/update handler
        mErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getErrorPendingIntent can return null for a status with no resolution, which
                    // lands in the NullPointerException branch below.
                    GooglePlayServicesUtil.getErrorPendingIntent(statusCode, getActivity(), 0)
                            .send();
                } catch (NullPointerException e) {
                    final String errorMessage = String.format("Unknown Google Play error [%s]",
                            statusCode);
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                } catch (PendingIntent.CanceledException e) {
                    // Nothing to do here
                }
            }
        });
    }

    private void showLocationPermissionError() {
        final boolean isSilentlyDenied = PermissionUtils.isSilentlyDenied(getActivity(),
                "android.permission.ACCESS_FINE_LOCATION");
        PermissionUtils.makeLocationPermissionError(getContext(), mMapRoot, isSilentlyDenied).show();
    }

    /**
     * Sets the map up once; later calls do nothing while mGoogleMap is set.
     */
    private void initMapIfNeeded() {
        if (mGoogleMap == null) {
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;

                    // All gestures except tilt, with the compass shown and no zoom buttons.
                    mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
                    mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
                    mGoogleMap.getUiSettings().setCompassEnabled(true);
                    mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

                    // The my-location layer needs the location permission; a later grant
                    // turns it on in onRequestPermissionsResult.
                    if (PermissionUtils.hasLocationPermission(getContext())) {
                        mGoogleMap.setMyLocationEnabled(true);
                    }

                    // Clicks go straight to this fragment, while camera and marker events go to
                    // mClusterManager, which forwards camera changes back here.
                    mGoogleMap.setOnMapClickListener(AtmFinderFragment.this);
                    mGoogleMap.setOnInfoWindowClickListener(AtmFinderFragment.this);
                    mGoogleMap.setOnMyLocationButtonClickListener(AtmFinderFragment.this);

                    // Applies padding stored by setTopPadding before the map was ready.
                    mGoogleMap.setPadding(0, mTopPadding, 0, 0);

                    mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            // Returning null keeps the default window frame and uses only the
                            // contents below.
                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            @SuppressLint("InflateParams")
                            final View v = LayoutInflater.from(getActivity())
                                    .inflate(R.layout.map_info_window_contents, null);
                            ((TextView) v.findViewById(R.id.text1)).setText(marker.getTitle());
                            ((TextView) v.findViewById(R.id.text2)).setText(marker.getSnippet());
                            return v;
                        }
                    });

                    // Created only now because it needs the ready map.
                    mClusterManager = new AtmClusterManager(getActivity(), mGoogleMap);
                    mGoogleMap.setOnCameraChangeListener(mClusterManager);
                    mGoogleMap.setOnMarkerClickListener(mClusterManager);
                    mClusterManager.setOnCameraChangeListener(AtmFinderFragment.this);
                    mClusterManager.setOnClusterClickListener(AtmFinderFragment.this);

                    // Runs last, so the listeners and cluster manager exist before the camera
                    // first moves.
                    initMapLocation();
                }
            });
        }
    }

    /**
     * Picks the first camera position, in order: intent query, last known location, geocoded home
     * address, then a fixed default.
     */
    private void initMapLocation() {
        if (mSavedInstanceState == null) {

            // Ignore the location, if the user passed in a search query
            final Location location = LocationUtils.getLastKnownLocation(getActivity());
            if (!TextUtils.isEmpty(mSearchQueryExtra)) {
                mMapLocationInitializedToPDX = false;

                // If we receive a query this indicates the user made a search request via Assist
                // or voice search. In this case, indicate that they moved the map.
                mUserHasMovedMap = true;
                animateTo(mSearchQueryExtra);
            } else if (location != null) {
                mMapLocationInitializedToPDX = false;
                final LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, ZOOM_LEVEL));
            } else if (mCustomerHomeAddress != null && Geocoder.isPresent()) {
                mMapLocationInitializedToPDX = false;
                mGeocoderService.getFromLocationName(mCustomerHomeAddress.toString(),
                        mOnGeocoderCustomerHomeAddressResultListener);
            } else {
                // The flag lets a home address that arrives later through onUserAvailable replace
                // this default.
                mMapLocationInitializedToPDX = true;
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.52,
                        -122.681944), 14));
            }

            // Attempt to request a fresh update always, in case there's anything newer out there!
            requestSingleLocationUpdate();
        }
    }

    /**
     * Returns null for an empty query; otherwise strips the words matched by
     * SEARCH_QUERY_REMOVE_REGEX and trims.
     */
    private String parseQuery(String query) {
        return TextUtils.isEmpty(query) ? null : query.replaceAll(SEARCH_QUERY_REMOVE_REGEX, "").trim();
    }

    private void addLocation(SFAtmLocation location) {
        // Without a map nothing is recorded in mClusterItems, so a later addLocations call adds
        // the location once the map exists.
        if (mGoogleMap != null) {
            final AtmClusterItem atm = new AtmClusterItem(location);
            mClusterItems.put(location, atm);
            mClusterManager.addItem(atm);
        }
    }

    /**
     * Only locations this map has no cluster item for are added, and clustering runs once for the
     * whole batch.
     */
    private void addLocations(Collection<SFAtmLocation> locations) {
        // Every location still goes into sLocations, even when this map already shows it.
        if (mGoogleMap != null) {
            int numAdded = 0;
            for (SFAtmLocation location : locations) {
                sLocations.add(location);
                if (!mClusterItems.containsKey(location)) {
                    addLocation(location);
                    numAdded++;
                }
            }
            // Clustering runs once for the whole batch, and not at all when nothing was new.
            if (numAdded > 0) {
                mClusterManager.cluster();
            }
        }
    }

    private void showFindNearestAtmButton() {
        final Context context = getActivity();
        // getActivity is null after detaching, and then the button stays hidden.
        if (context != null) {
            ((ViewGroup) mNearestAtmView.getParent()).addView(new View(getActivity()));
            mNearestAtmView.startAnimation(new FadeInAnimation(mNearestAtmView));
        }
    }

    private void showGeocoderErrorDialog() {
        final FragmentManager fm = getChildFragmentManager();
        // The tag lookup keeps a second failure from stacking another dialog on one already
        // showing.
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(GEOCODER_FAILURE_DIALOG);
        if (fragment == null) {
            GeocoderFailureDialogFragment.newInstance()
                    .show(fm, GEOCODER_FAILURE_DIALOG);
        }
    }

    @Override
    public boolean onClusterClick(Cluster<AtmClusterItem> cluster) {
        // Returning true consumes the click after zooming one level into the cluster.
        zoomInto(cluster.getPosition());
        return true;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's own my-location handling, and asks for permission first
        // when it is missing.
        if (!PermissionUtils.hasLocationPermission(getContext())) {
            requestPermissions(new String[] {"android.permission.ACCESS_FINE_LOCATION"},
                    MAP_LOCATION_PERMISSIONS_REQUEST_CODE);
        }
        return false;
    }

}
