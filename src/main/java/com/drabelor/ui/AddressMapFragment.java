package com.drabelor.ui;

import android.app.PendingIntent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.format.AddressFormatter;
import com.drabelor.maps.GeocoderService;
import com.drabelor.util.GoogleServicesUtil;
import com.drabelor.util.SFLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * A card that shows an address on a non-interactive map. It geocodes the formatted address and
 * falls back to a country-wide view when there is no usable location.
 */
public class AddressMapFragment extends Fragment {

    private static final String EXTRA_ADDRESS = "com.drabelor.extra.ADDRESS";

    private static final int STREET_ZOOM_LEVEL = 17;
    private static final int CITY_ZOOM_LEVEL = 9;
    private static final int STATE_ZOOM_LEVEL = 4;
    private static final int US_ZOOM_LEVEL = 2;
    /**
     * Fallback center. recenterMap treats a position equal to this as no location: country zoom
     * and no marker.
     */
    private static final LatLng US_LAT_LNG = new LatLng(39.828219, -98.579577);

    private GoogleMap mGoogleMap;
    private GeocoderService mGeocoderService;

    private Address mAddress;
    private View.OnClickListener mOnClickListener;

    @Bind(R.id.map) MapView mMapView;
    @Bind(R.id.map_group) ViewGroup mMapViewGroup;
    @Bind(R.id.map_address) TextView mAddressView;
    @Bind(R.id.map_address_group) ViewGroup mAddressViewGroup;

    // Loading/error views.
    @Bind(R.id.error) View mErrorView;
    @Bind(R.id.error_title) TextView mErrorTitleView;
    @Bind(R.id.error_message) TextView mErrorMessageView;
    @Bind(R.id.error_button) Button mErrorButton;
    @Bind(R.id.map_loading) ProgressBar mLoadingView;

    public static AddressMapFragment newInstance(Address address) {
        AddressMapFragment fragment = new AddressMapFragment();

        // Set arguments.
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ADDRESS, address);
        fragment.setArguments(args);

        return fragment;
    }

    public static AddressMapFragment newInstance() {
        return new AddressMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.address_map_fragment, container, false);
        ButterKnife.bind(this, v);

        // Forward the lifecycle event to the MapView.
        mMapView.onCreate(savedInstanceState);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDestroy();
        mGoogleMap = null;
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the Maps API.
        MapsInitializer.initialize(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            // Initialize the address (if passed as an argument).
            setAddress((Address) args.getParcelable(EXTRA_ADDRESS));
        }

        // Applied after the arguments, so a saved address wins. setAddress ignores null, so a
        // bundle without one keeps the argument's address.
        if (savedInstanceState != null) {
            // Initialize the address from saved instance state.
            setAddress((Address) savedInstanceState.getParcelable(EXTRA_ADDRESS));
        }

        // Created after the setAddress calls. They reach the service only through updateMap, which
        // returns early until the map is ready.
        mGeocoderService = new GeocoderService(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }

        // Check for Google Play services. If present, the map will be initialized in the callback.
        GoogleServicesUtil.getStatus(getActivity(), mOnGooglePlayServicesStatusResult);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_ADDRESS, mAddress);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    /**
     * Sets the address to display on the map card. If there is a new address, it will be geocoded
     * in order to position the map on the correct geographical coordinates.
     *
     * @param address The address to display.
     */
    public void setAddress(Address address) {
        // Null and equal addresses are ignored. An address can't be cleared here, and setting the
        // same address again doesn't geocode it again.
        if (address != null && !address.equals(mAddress)) {
            mAddress = address;
            updateMap();
        }
    }

    public Address getAddress() {
        return mAddress;
    }

    /**
     * Sets the card's {@link android.view.View.OnClickListener}.
     *
     * @param onClickListener The {@link View.OnClickListener}.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    private void onNoGeocoderPresent() {
        recenterMap(US_LAT_LNG);
    }

    /**
     * Updates the map with the geocoded location for the current address.
     *
     * This method should only be called when the map is ready.
     */
    private void updateMap() {
        // An address set before the map is ready is only stored; onMapReady calls this again to
        // apply it.
        if (mGoogleMap == null) {
            // Map not ready; no use trying to update.
            return;
        }

        if (mAddress == null) {
            // No address to display, so recenter the map on the United States.
            mAddressView.setText(getString(R.string.transaction_detail_no_address));
            recenterMap(US_LAT_LNG);
        } else {
            String addressString = formatAddressString(mAddress);
            if (!TextUtils.isEmpty(addressString)) {
                mAddressView.setText(addressString);
            } else {
                mAddressView.setText(R.string.transaction_detail_no_address);
            }

            // Set the map position according to the address..
            if (Geocoder.isPresent()) {

                if (!TextUtils.isEmpty(addressString)) {
                    // Attempt to geocode the address. The map will be centered on the returned
                    // coordinates or the United States if geocoding failed.
                    setLoading(true);
                    // The query is the display string, not the separate address fields. The
                    // listener hides the spinner only while the fragment is visible.
                    mGeocoderService.getFromLocationName(addressString, mOnGeocoderResultListener);
                } else {
                    // Recenter the map on the United States.
                    recenterMap(US_LAT_LNG);
                }
            } else {
                // No geocoder present on device, so recenter on the United States.
                onNoGeocoderPresent();
            }
        }
    }

    /**
     * Checks that the map exists, and if not, asynchronously initializes it.
     */
    private void initMapIfNeeded() {
        if (mGoogleMap == null) {
            // Prevent the MapView from detecting clicks. Clicks will be detected on the card.
            mMapView.setClickable(false);

            mMapView.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;

                    // Disable gestures and map controls.
                    mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
                    mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
                    mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

                    // Handle clicks on the map.
                    mGoogleMap.setOnMapClickListener(mOnMapClickListener);
                    mGoogleMap.setOnMarkerClickListener(mOnMarkerClickListener);

                    // Apply the top offset.
                    mGoogleMap.setPadding(0, getTopPadding(), 0, 0);

                    // Finally, update the map.
                    updateMap();
                }
            });
        }
    }

    /**
     * Returns the height of the offset card.
     *
     * @return The height of the offset card.
     */
    private int getTopPadding() {
        return getResources().getDimensionPixelSize(R.dimen.address_map_fragment_top_offset);
    }

    /**
     * Shows or hides the loading progress spinner.
     */
    private void setLoading(boolean loading) {
        mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves the map camera to the specified lat/long, and sets the zoom level according to the
     * precision of the current {@link Address}.
     *
     * @param position The position to center the map on {@link GoogleMap}.
     */
    private void recenterMap(LatLng position) {
        if (mGoogleMap != null) {
            // Removes the previous marker, so at most one marker is shown.
            mGoogleMap.clear();

            int zoomLevel = US_ZOOM_LEVEL;
            // Compared by coordinates. A geocoded result exactly at the fallback point would get
            // country zoom and no marker.
            if (!US_LAT_LNG.equals(position)) {
                // Get the zoom level from the address if not the US lat/lng.
                zoomLevel = getZoomLevel(mAddress);

                // Add marker.
                MarkerOptions marker = new MarkerOptions();
                marker.position(position);

                mGoogleMap.addMarker(marker);
            }

            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
        }
    }

    /**
     * Moves the map camera to the lat/long at the center of the address if possible, or to the
     * center of the United States.
     *
     * @param address The address to center the map on.
     */
    private void recenterMap(Address address) {
        // A geocoded Address without coordinates falls back to the country view.
        if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
            // No lat/long is available, so recenter the map on the US.
            recenterMap(US_LAT_LNG);
        } else {
            recenterMap(new LatLng(address.getLatitude(), address.getLongitude()));
        }
    }

    /**
     * Get the default zoom level according to the level detail in the address (country, state,
     * street, etc.).
     *
     * @param address The {@link Address} to extract the info from.
     * @return The default zoom level for the given address.
     */
    private int getZoomLevel(Address address) {
        if (address != null) {
            // No line and no locality but an admin area gives 4. No line with locality and admin
            // area gives 9. Line plus admin area gives 17. Any address without an admin area gives
            // 2.
            if (TextUtils.isEmpty(address.getAddressLine(0)) && TextUtils.isEmpty(address.getLocality()) &&
                    !TextUtils.isEmpty(address.getAdminArea())) {
                // region only
                return STATE_ZOOM_LEVEL;
            } else if (TextUtils.isEmpty(address.getAddressLine(0)) && !TextUtils.isEmpty(address.getLocality()) &&
                    !TextUtils.isEmpty(address.getAdminArea())) {
                // locality + region
                return CITY_ZOOM_LEVEL;
            } else if (!TextUtils.isEmpty(address.getAddressLine(0)) && !TextUtils.isEmpty(address.getAdminArea())) {
                return STREET_ZOOM_LEVEL;
            }
        }

        // Default to the United State's zoom level.
        return US_ZOOM_LEVEL;
    }

    /**
     * The address must not be null. Parts are joined as "line, city, state". For example, line "12
     * Elm St", city "Dover" and an abbreviation of "DE" give "12 Elm St, Dover, DE". Missing parts
     * are dropped with their separator.
     */
    private String formatAddressString(Address address) {
        StringBuilder addressString = new StringBuilder();

        String city = address.getLocality();
        String state = AddressFormatter.getStateAbbreviation(getResources(), address.getAdminArea());

        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
            addressString.append(city).append(", ").append(state);
        } else if (!TextUtils.isEmpty(city)) {
            addressString.append(city);
        } else if (!TextUtils.isEmpty(state)) {
            addressString.append(state);
        }

        String addressLine1 = address.getAddressLine(0);
        if (!TextUtils.isEmpty(addressLine1)) {
            if (addressString.length() > 0) {
                addressString.insert(0, addressLine1 + ", ");
            } else {
                addressString.append(addressLine1);
            }
        }

        return addressString.toString();
    }

    @OnClick(R.id.card)
    protected void onAddressClick() {
        if (mOnClickListener != null) {
            // All three click paths report mMapView as the clicked view.
            mOnClickListener.onClick(mMapView);
        }
    }

    private GoogleMap.OnMapClickListener mOnMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(mMapView);
            }
        }
    };

    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(mMapView);
            }
            // Returning true consumes the click, so the map's default marker handling (info
            // window, camera move) does not run.
            return true;
        }
    };

    private GoogleServicesUtil.OnGooglePlayServicesStatusResult mOnGooglePlayServicesStatusResult =
            new GoogleServicesUtil.OnGooglePlayServicesStatusResult() {

                @Override
                public void onGooglePlayServicesAvailable() {
                    // Show the map.
                    mMapViewGroup.setVisibility(View.VISIBLE);

                    // Hide the error view.
                    mErrorView.setVisibility(View.GONE);

                    // Initialize the map.
                    initMapIfNeeded();
                }

                @Override
                public void onGooglePlayServicesNotAvailable(final int statusCode) {

                    // Customize the error view based on the error type.
                    switch (statusCode) {
                        // Only an update-required status gets the update text; every other status
                        // gets the install text.
                        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                            mErrorMessageView.setText(R.string.error_google_play_services_update);
                            mErrorButton.setText(R.string.btn_text_update);
                            break;
                        default:
                            mErrorMessageView.setText(R.string.error_google_play_services_install);
                            mErrorButton.setText(R.string.btn_text_install);
                    }

                    // Hide the map view.
                    mMapViewGroup.setVisibility(View.GONE);

                    // Display the error view.
                    mErrorView.setVisibility(View.VISIBLE);

                    // Display an install/update button and bring up a Google Play error dialog
                    // when tapped.
                    mErrorButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                PendingIntent errorPendingIntent =
                                        GooglePlayServicesUtil.getErrorPendingIntent(statusCode, getActivity(), 0);
                                errorPendingIntent.send();
                            } catch (Exception e) {
                                SFLog.e("Failed to send pending error intent!", e);
                            }
                        }
                    });
                }
            };

    private GeocoderService.OnGeocoderResultListener mOnGeocoderResultListener =
            new GeocoderService.OnGeocoderResultListener() {

                @Override
                public void onGeocoderResult(List<Address> addresses, String locationName) {
                    // Results that arrive while the fragment is not visible are dropped, leaving
                    // the map and spinner as they were.
                    if (isVisible()) {
                        if (addresses.isEmpty()) {
                            // Geocoding returned no results.
                            // Recenter the map on the United States.
                            recenterMap(US_LAT_LNG);
                        } else {
                            // Position the map using the geocoded lat/lng coordinates.
                            recenterMap(addresses.get(0));
                        }

                        setLoading(false);
                    }
                }

                @Override
                public void onGeocoderError(Exception e) {
                    if (isVisible()) {
                        // Geocoding failed, so recenter the map on the United States.
                        recenterMap(US_LAT_LNG);

                        setLoading(false);
                    }
                }
            };
}
