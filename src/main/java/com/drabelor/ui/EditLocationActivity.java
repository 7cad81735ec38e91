/*
 * Lets the user pick an address either by typing into street, city, state and zip fields or by
 * tapping a map, and returns it as the activity result. Each onResume checks Google Play services.
 * When they are available, the form is shown, the map fragment is added or re-shown, a geocoder is
 * created, and the map is set up asynchronously. Otherwise an error panel with an install or
 * update button replaces the form. Typed text is forward-geocoded into a point that moves the
 * marker, and a tapped point is reverse-geocoded into the form fields. Both paths share
 * mCurrentLocation and mCurrentLocationString, and the string stops the same text from being
 * geocoded twice.
 */
package com.drabelor.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.app.GeocoderFailureDialogFragment;
import com.drabelor.format.AddressFormatter;
import com.drabelor.maps.GeocoderService;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.GoogleServicesUtil;
import com.drabelor.util.KeyboardUtils;
import com.drabelor.util.LocationUtils;
import com.drabelor.util.PermissionUtils;
import com.drabelor.util.ThemeUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.segment.analytics.Analytics;

import java.util.List;
import java.util.Locale;

/**
 * Android activity for editing a location for a transaction.  The
 * result will be the full address as specified by the
 * {@link Address} in the activity result intent under the
 * key {@link #EXTRA_ADDRESS}.  Canceling the activity will
 * result in a {@link #RESULT_CANCELED}.
 */
public class EditLocationActivity extends SecureBaseFragmentActivity
    implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener,
               GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationButtonClickListener
{
    /**
     * Read from the launching intent as the initial address, and reused as the key for the result.
     */
    public static final String EXTRA_ADDRESS = "com.drabelor.extra.ADDRESS";

    /**
     * Lets a recreated activity find the map fragment already in the fragment manager instead of
     * adding a second one.
     */
    private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";
    /**
     * Looked up before showing the failure dialog, so repeated geocoder errors don't stack
     * dialogs.
     */
    private static final String GEOCODER_FAILURE_DIALOG_TAG = "geocoder_dialog";

    /** The default map zoom level. */
    private static final int DEFAULT_ZOOM = 16;

    /**
     * Matched in onRequestPermissionsResult to recognise the location request made from the
     * my-location button.
     */
    private static final int MAP_LOCATION_PERMISSION_REQUEST_CODE = 0;

    /**
     * Threshold passed to CompatibilityUtils.isSmallestScreenWidthAtLeast. At or above it, the map
     * padding leaves out the form height and translucent status flags are requested.
     */
    private static final int TABLET_WIDTH = 600;


    @Bind(R.id.map_root) CoordinatorLayout mMapRoot;
    @Bind(R.id.address_form) ViewGroup mAddressForm;
    @Bind(R.id.address_street) EditText mAddressView;
    @Bind(R.id.address_city) EditText mCityView;
    @Bind(R.id.address_state) EditText mStateView;
    @Bind(R.id.address_zip) EditText mZipView;
    @Bind(R.id.loading) ProgressBar mLoadingView;
    @Bind(R.id.submit_button) Button mSubmitButton;
    @Bind(R.id.error_title) TextView mErrorTitleView;
    @Bind(R.id.error) ViewGroup mErrorView;
    @Bind(R.id.error_message) TextView mErrorMessageView;
    @Bind(R.id.error_button) Button mErrorButton;

    private SupportMapFragment mMapFragment;
    private GoogleMap mGoogleMap;
    /**
     * Created on the first known location and only moved after that.
     */
    private Marker mCurrentLocationMarker;
    /**
     * Last point either tapped or returned by forward geocoding. performSave copies it into the
     * result's latitude and longitude.
     */
    private LatLng mCurrentLocation;
    /**
     * Last location text either sent for forward geocoding or produced from a reverse result.
     * performGeocodeRequest skips text equal to it, so focus changes don't repeat a lookup.
     */
    private String mCurrentLocationString;
    private GeocoderService mGeocoderService;
    
    /**
     * True only when launched with an address. The first forward result then jumps the camera to
     * DEFAULT_ZOOM without animation, and later results animate.
     */
    private boolean mIsInitialGeocode;
    
    /**
     * Handles reverse geocoding of a tapped point. The first address fills the form.
     */
    private GeocoderService.OnGeocoderResultListener mOnLocationResultListener = new GeocoderService.OnGeocoderResultListener()
    {
        @Override
        public void onGeocoderResult(List<Address> addresses, String locationName)
        {
            // No UI work once finishing, but the loading indicator is still cleared below.
            if (!EditLocationActivity.this.isFinishing())
            {
                if (!addresses.isEmpty())
                {
                    populateAddressForm(addresses.get(0));
                    // The string is regenerated from the fields just filled, so the next focus
                    // change finds no new text and doesn't geocode the result back into a point.
                    mCurrentLocationString = generateLocationString();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.error_no_geocoder_result, Toast.LENGTH_SHORT).show();
                }
            }
            
            // Runs on every outcome to hide the indicator shown when the request was sent.
            setLoading(false);
        }

        @Override
        public void onGeocoderError(Exception exception)
        {
            if (!EditLocationActivity.this.isFinishing())
            {
                showGeocoderErrorDialog();
            }
            
            setLoading(false);
        }
    };

    /**
     * Handles forward geocoding of the form text. The first result's coordinates become the
     * current location.
     */
    private GeocoderService.OnGeocoderResultListener mOnLocationNameResultListener = new GeocoderService.OnGeocoderResultListener()
    {
        @Override
        public void onGeocoderResult(List<Address> addresses, String address)
        {
            if (!EditLocationActivity.this.isFinishing())
            {
                if (!addresses.isEmpty())
                {
                    Address location = addresses.get(0);
                    // The text that was sent, so text typed since is still geocoded on its turn.
                    mCurrentLocationString = address;
                    mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    // Always updates the camera. For the initial prefilled address it moves
                    // straight to DEFAULT_ZOOM; later results animate and keep the user's zoom.
                    updateMapOverlays(true, !mIsInitialGeocode);
                    // Cleared after the first success, so only that one result jumps the camera.
                    mIsInitialGeocode = false;
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.error_no_geocoder_result, Toast.LENGTH_SHORT).show();
                }
            }
            
            setLoading(false);
        }

        @Override
        public void onGeocoderError(Exception exception)
        {
            if (!EditLocationActivity.this.isFinishing())
            {
                showGeocoderErrorDialog();
            }
            
            setLoading(false);
        }
    };

    private GoogleServicesUtil.OnGooglePlayServicesStatusResult mOnGooglePlayServicesStatusResult = new GoogleServicesUtil.OnGooglePlayServicesStatusResult()
    {
        @Override
        public void onGooglePlayServicesAvailable()
        {
            mAddressForm.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.VISIBLE);

            // Reuses a map fragment kept across recreation if present. Otherwise it adds a new one
            // under the tag.
            FragmentManager fm = getSupportFragmentManager();
            mMapFragment = (SupportMapFragment) fm.findFragmentByTag(MAP_FRAGMENT_TAG);
            FragmentTransaction txn = fm.beginTransaction();
            if (mMapFragment == null)
            {
                mMapFragment = SupportMapFragment.newInstance();
                txn.add(R.id.map_root, mMapFragment, MAP_FRAGMENT_TAG);
            }
            else
            {
                // Showing is needed because the not-available path may have hidden this fragment
                // on an earlier resume.
                txn.show(mMapFragment);
            }
            txn.commit();

            mErrorView.setVisibility(View.GONE);
            // A new geocoder is created each time this callback runs. Geocode requests depend on
            // it, so it is set up before initMapIfNeeded, whose map callback geocodes.
            mGeocoderService = new GeocoderService(EditLocationActivity.this);
            initMapIfNeeded();
        }

        @Override
        public void onGooglePlayServicesNotAvailable(final int statusCode)
        {
            // Only the update-required status gets update wording; every other status offers
            // install.
            switch (statusCode)
            {
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    mErrorMessageView.setText(R.string.error_google_play_services_update);
                    mErrorButton.setText(R.string.btn_text_update);
                    break;
                default:
                    mErrorMessageView.setText(R.string.error_google_play_services_install);
                    mErrorButton.setText(R.string.btn_text_install);
                    break;
            }

            mAddressForm.setVisibility(View.GONE);
            mSubmitButton.setVisibility(View.GONE);

            // The map fragment exists only if services were available earlier; it is hidden rather
            // than removed so it can be shown again.
            if (mMapFragment != null)
            {
                FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
                txn.hide(mMapFragment);
                txn.commit();
            }

            mErrorView.setVisibility(View.VISIBLE);

            // The listener captures this statusCode, so each not-available report replaces it with
            // one for the latest status.
            mErrorButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // getErrorPendingIntent can return null when the status has no resolution;
                        // send() then throws the NullPointerException caught below.
                        PendingIntent pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(statusCode, EditLocationActivity.this, 0);
                        pendingIntent.send();
                    }
                    catch (NullPointerException e)
                    {
                        // For example, status 9 shows "Unknown Google Play error [9]".
                        String errorMessage = String.format("Unknown Google Play error [%s]", statusCode);
                        Toast.makeText(EditLocationActivity.this, errorMessage, Toast.LENGTH_LONG).show();

                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        // noop
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views are bound right after setContentView, because binding needs the inflated layout.
        super.onCreate(savedInstanceState);

        Analytics.with(this).screen("", "TransactionLocation");

        setContentView(R.layout.edit_location);
        
        ButterKnife.bind(this);

        // A prefilled address is only written into the fields here. It is geocoded once the map is
        // ready.
        Address initialAddress = getIntent().getParcelableExtra(EXTRA_ADDRESS);
        if (initialAddress != null)
        {
            mAddressView.setText(initialAddress.getAddressLine(0));
            mCityView.setText(initialAddress.getLocality());
            mStateView.setText(initialAddress.getAdminArea());
            mZipView.setText(initialAddress.getPostalCode());

            mIsInitialGeocode = true;
        }
        else
        {
            mIsInitialGeocode = false;
        }

        // Called on both gaining and losing focus. performGeocodeRequest ignores unchanged text,
        // so leaving a field untouched costs nothing.
        mAddressView.setOnFocusChangeListener(this);
        mCityView.setOnFocusChangeListener(this);
        mStateView.setOnFocusChangeListener(this);

        mZipView.setOnFocusChangeListener(this);
        // Only the zip field reacts to the keyboard's Done action.
        mZipView.setOnEditorActionListener(this);

        // Re-applies map padding on every layout pass, because the form's height feeds
        // getTopPadding and is only known after layout. The listener is never removed.
        ViewTreeObserver viewTreeObserver = mAddressForm.getViewTreeObserver();
        if (viewTreeObserver.isAlive())
        {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    setMapPadding();
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked on every resume, so returning after installing or updating Play services
        // restores the form and map.
        GoogleServicesUtil.getStatus(this, mOnGooglePlayServicesStatusResult);
    }

    @Override
    public void onClick(View v)
    {
        // The submit button's listener from the binder calls performSave directly; this switch
        // only acts when the activity itself is set as a view's click listener.
        switch (v.getId())
        {
            case R.id.submit_button:
                performSave();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        performGeocodeRequest();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;

        // Done triggers geocoding and hides the keyboard, and the event is consumed. Any other
        // action returns false so the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            performGeocodeRequest();

            KeyboardUtils.hideSoftKeyboard(this);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case MAP_LOCATION_PERMISSION_REQUEST_CODE:
                // The results are passed to PermissionUtils before hasLocationPermission is
                // checked again; a denial shows the permission snackbar.
                PermissionUtils.setResults(this, permissions, grantResults);
                if (!PermissionUtils.hasLocationPermission(this))
                {
                    showLocationPermissionError();
                }
                break;
        }
    }

    private void setLoading(boolean isLoading)
    {
        mLoadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void initMapIfNeeded()
    {
        // The map is requested once. Later calls, such as from a later resume, only reapply
        // padding.
        if (mGoogleMap == null)
        {
            mMapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    mGoogleMap = googleMap;
                    // All gestures are turned off first, then scroll and zoom are turned back on,
                    // so tilt and rotate stay disabled.
                    mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
                    mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
                    mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
                    mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

                    // The my-location layer needs the location permission.
                    if (PermissionUtils.hasLocationPermission(EditLocationActivity.this))
                    {
                        mGoogleMap.setMyLocationEnabled(true);
                    }
                    mGoogleMap.setOnMapClickListener(EditLocationActivity.this);
                    mGoogleMap.setOnMapLongClickListener(EditLocationActivity.this);
                    mGoogleMap.setOnMyLocationButtonClickListener(EditLocationActivity.this);

                    // Centres on the last known device position at DEFAULT_ZOOM if there is one. A
                    // prefilled address geocoded next then moves the camera again.
                    Location myLocation = LocationUtils.getLastKnownLocation(EditLocationActivity.this);
                    if (myLocation != null)
                    {
                        LatLng cameraTarget = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraTarget, DEFAULT_ZOOM));
                    }

                    // Geocodes any text already in the form, such as a prefilled address, now that
                    // the map exists to show the marker.
                    performGeocodeRequest();
                }
            });
        }

        // Does nothing while the map is still loading, because setMapPadding needs mGoogleMap.
        setMapPadding();
    }
    
    private void setMapPadding()
    {
        // Top padding keeps the camera centre and map controls out of the area covered by the form
        // and status bar.
        if (mGoogleMap != null)
        {
            int topPadding = getTopPadding();
            mGoogleMap.setPadding(0, topPadding, 0, 0);
        }
    }

    @OnClick(R.id.submit_button)
    protected void performSave()
    {
        Address address = null;
        // An address is built only if any field has text. With all four fields empty, the result
        // is RESULT_OK with a null address extra.
        if ((mAddressView.length() + mCityView.length() + mStateView.length() + mZipView.length()) > 0)
        {
            address = new Address(Locale.US);
            address.setAddressLine(0, mAddressView.getText().toString());
            address.setLocality(mCityView.getText().toString());
            address.setAdminArea(mStateView.getText().toString());
            address.setPostalCode(mZipView.getText().toString());

            // Coordinates are added only when a point is known, so typed text that was never
            // geocoded saves without latitude or longitude.
            if (mCurrentLocation != null)
            {
                address.setLatitude(mCurrentLocation.latitude);
                address.setLongitude(mCurrentLocation.longitude);
            }
        }

        Intent result = new Intent();
        result.putExtra(EXTRA_ADDRESS, address);
        setResult(RESULT_OK, result);
        
        finish();
    }

    private void updateLocation(LatLng location, boolean updateCamera, boolean animateCameraChange)
    {
        // Stored before updating overlays, so the marker and camera use the new point.
        mCurrentLocation = location;
        updateMapOverlays(updateCamera, animateCameraChange);

        // With a point, a reverse lookup fills the form, and loading shows until a listener clears
        // it.
        if (location != null)
        {
            mGeocoderService.getFromLocation(location, mOnLocationResultListener);
            setLoading(true);
        }
    }

    private void populateAddressForm(Address address)
    {
        if (address != null)
        {
            // The street line is skipped if it is empty or contains the postal code. For example,
            // "Austin, TX 78701" with zip "78701" is not used, so the street field keeps its text.
            String addressLine = address.getAddressLine(0);
            String zip = address.getPostalCode();

            boolean setAddressLine = true;
            if (TextUtils.isEmpty(addressLine))
            {
                setAddressLine = false;
            }
            if (setAddressLine && !TextUtils.isEmpty(zip) && addressLine.contains(zip))
            {
                // skip an address line that already contains the postal code
                setAddressLine = false;
            }

            if (setAddressLine)
            {
                mAddressView.setText(addressLine);
            }

            // City, state and zip are always overwritten, even with null values from the result.
            mCityView.setText(address.getLocality());
            // AddressFormatter shortens the full state name into the abbreviation shown in the
            // field.
            mStateView.setText(AddressFormatter.getStateAbbreviation(getResources(), address.getAdminArea()));  // abbreviate the state name
            mZipView.setText(address.getPostalCode());
        }
    }

    /**
     * Tap and long press both pick the point and animate the camera to it.
     */
    @Override
    public void onMapClick(LatLng point)
    {
        if (point != null)
        {
            updateLocation(point, true, true);
        }
    }

    @Override
    public void onMapLongClick(LatLng point)
    {
        if (point != null)
        {
            updateLocation(point, true, true);
        }
    }

    @Override
    public boolean onMyLocationButtonClick()
    {
        // Only requests the permission. Returning false lets the map still perform its default
        // my-location behaviour.
        if (!PermissionUtils.hasLocationPermission(this))
        {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MAP_LOCATION_PERMISSION_REQUEST_CODE);
        }

        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    private void performGeocodeRequest()
    {
        // Needs city, state or zip. A street on its own is never geocoded.
        if (!TextUtils.isEmpty(mCityView.getText()) || !TextUtils.isEmpty(mStateView.getText()) || !TextUtils.isEmpty(mZipView.getText()))
        {
            String newLocationString = generateLocationString();
            // For example, typing "78701" after "78701" was already sent returns without a
            // request.
            if (!TextUtils.isEmpty(newLocationString) && (mCurrentLocationString == null || !newLocationString.equals(mCurrentLocationString)))
            {
                mCurrentLocationString = newLocationString;
                mGeocoderService.getFromLocationName(mCurrentLocationString, mOnLocationNameResultListener);
                setLoading(true);
            }
        }
    }

    /**
     * Builds query text from the four fields. For "1 Main St", "Austin", "TX", "78701" it gives "1
     * Main St Austin,TX 78701". With city alone and no zip it gives "Austin " with a trailing
     * space. With all fields empty it gives "".
     */
    private String generateLocationString()
    {
        StringBuilder builder = new StringBuilder();

        String address = mAddressView.getText().toString();
        String city = mCityView.getText().toString();
        String state = mStateView.getText().toString();
        String zip = mZipView.getText().toString();

        if (address.length() > 0)
        {
            builder.append(address);
            builder.append(' ');
        }

        if (city.length() > 0 && state.length() > 0)
        {
            builder.append(city);
            builder.append(',');
            builder.append(state);
            builder.append(' ');
        }
        else if (city.length() > 0)
        {
            builder.append(city);
            builder.append(' ');
        }
        else if (state.length() > 0)
        {
            builder.append(state);
            builder.append(' ');
        }

        if (zip.length() > 0)
        {
            builder.append(zip);
        }

        return builder.toString();
    }

    private synchronized void updateMapOverlays(boolean updateCamera, boolean animateCameraChange)
    {
        // Without a point, it falls back to geocoding the form text. If that text is unchanged,
        // nothing happens.
        if (mCurrentLocation == null)
        {
            performGeocodeRequest();
        }
        else
        {
            // Before the map is ready, only mCurrentLocation is kept; the marker appears on a
            // later call.
            if (mGoogleMap != null)
            {
                if (mCurrentLocationMarker == null)
                {
                    MarkerOptions marker = new MarkerOptions();
                    marker.position(mCurrentLocation);
                    mCurrentLocationMarker = mGoogleMap.addMarker(marker);
                }
                else
                {
                    mCurrentLocationMarker.setPosition(mCurrentLocation);
                }

                if (updateCamera)
                {
                    CameraPosition.Builder position = new CameraPosition.Builder();
                    position.target(mCurrentLocation);

                    // An animated move keeps the current zoom. A direct move resets to
                    // DEFAULT_ZOOM, which applies to the initial prefilled geocode.
                    if (animateCameraChange)
                    {
                        position.zoom(mGoogleMap.getCameraPosition().zoom);
                    }
                    else
                    {
                        position.zoom(DEFAULT_ZOOM);
                    }

                    CameraUpdate update = CameraUpdateFactory.newCameraPosition(position.build());
                    if (animateCameraChange)
                    {
                        mGoogleMap.animateCamera(update);
                    }
                    else
                    {
                        mGoogleMap.moveCamera(update);
                    }
                }
            }
        }
    }

    private void showGeocoderErrorDialog()
    {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment existingFragment = (DialogFragment) fm.findFragmentByTag(GEOCODER_FAILURE_DIALOG_TAG);
        // A dialog is shown only if none is already attached under the tag.
        if (existingFragment == null)
        {
            GeocoderFailureDialogFragment fragment = GeocoderFailureDialogFragment.newInstance();
            fragment.show(fm, GEOCODER_FAILURE_DIALOG_TAG);
        }
    }

    private int getTopPadding()
    {
        int statusBarHeight;
        int padding = 0;

        // For example, on a phone with a 300px form and a 75px translucent status bar, the padding
        // is 375. On a tablet it is 75, or 0 without a translucent bar.
        boolean isTablet = CompatibilityUtils.isSmallestScreenWidthAtLeast(this, TABLET_WIDTH);

        if (!isTablet)
        {
            // on smaller screens the address form covers the top of the map
            padding += mAddressForm.getHeight();
        }

        // compensate for a translucent status bar
        boolean statusBarIsTranslucent = isTranslucentStatusFlagSet();
        if (statusBarIsTranslucent)
        {
            statusBarHeight = ThemeUtils.getStatusBarHeight(this);
            padding += statusBarHeight;
        }

        return padding;
    }

    /**
     * Requests translucent status flags only on tablet-sized screens.
     */
    @Override
    protected boolean requestTranslucentStatusFlags()
    {
        boolean isTablet = CompatibilityUtils.isSmallestScreenWidthAtLeast(this, TABLET_WIDTH);
        return isTablet;
    }

    private void showLocationPermissionError()
    {
        // When the permission is denied without a prompt, PermissionUtils is told to build the
        // snackbar with its action disabled.
        boolean disableAction = PermissionUtils.isSilentlyDenied(this, Manifest.permission.ACCESS_FINE_LOCATION);

        Snackbar snackbar = PermissionUtils.makeLocationPermissionError(EditLocationActivity.this, mMapRoot, disableAction);
        snackbar.show();
    }
}
