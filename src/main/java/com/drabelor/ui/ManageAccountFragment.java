/*
 * Shows the user's bank account and profile details and lets the user replace their face image.
 * onResume registers with the event bus. If either cached object is missing it shows the blinder
 * and asks UserManagerIntentService for both. The @Subscribe handlers store new, non-equal objects
 * and fill the views, and the blinder progress finishes only once both the user and the bank
 * account are present. Tapping the face opens a camera-or-device picker, or goes straight to the
 * device picker when no camera activity exists. The camera path requests permission if needed,
 * then crops the photo, and the crop result is sent to the service for upload while the header
 * shows a spinner. mUser, mBankAccount and mFaceUri are saved across recreation.
 */
package com.drabelor.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.app.PickerAlertDialogFragment;
import com.drabelor.data.SFAddress;
import com.drabelor.data.SFBankAccount;
import com.drabelor.data.SFUser;
import com.drabelor.event.BusProvider;
import com.drabelor.event.UserEvents;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.util.AccessibilityUtils;
import com.drabelor.util.MediaUtils;
import com.drabelor.util.PermissionUtils;
import com.drabelor.widget.DrawerListFragment;
import com.drabelor.widget.FaceHeaderView;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.simple.android.cutter.CropIntentBuilder;
import com.squareup.otto.Subscribe;

public class ManageAccountFragment extends BaseFragment implements DrawerListFragment {
    private static final String PARAM_USER = "user";

    private static final String PARAM_BANK_ACCOUNT = "bank-account";

    private static final String PARAM_FACE_URI = "face-uri";

    private static final String DIALOG_TAG = "FACE_PICK_DIALOG";

    /**
     * Compared with the choice index the picker dialog returns in the "com.drabelor.extra.WHICH"
     * extra.
     */
    private static final int PICK_FROM_CAMERA = 0;

    private static final int PICK_FROM_DEVICE = 1;

    /**
     * Request codes dispatched in onActivityResult; each must stay distinct from the others.
     */
    private static final int CAPTURE_REQUEST = 0;

    private static final int CROP_REQUEST = 1;

    private static final int PICK_CAPTURE_ACTION = 2;

    /**
     * Permission results come through onRequestPermissionsResult, not onActivityResult, so sharing
     * the value 0 with CAPTURE_REQUEST causes no clash.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 0;

    private SFUser mUser;

    private SFBankAccount mBankAccount;

    /**
     * Location where the camera writes the photo and where the crop writes its output; set from
     * the user id in onUserAvailable or restored from saved state.
     */
    private Uri mFaceUri;

    private FaceHeaderView mFaceHeaderView;

    private ViewGroup mBankNameViewGroup;

    private TextView mBankNameView;

    private ViewGroup mRoutingNumberViewGroup;

    private TextView mRoutingNumberView;

    private ViewGroup mAccountNumberViewGroup;

    private TextView mAccountNumberView;

    private TextView mEmailView;

    private TextView mPhoneView;

    private TextView mAddress1View;

    private TextView mAddress2View;

    private TextView mAddressCityView;

    private TextView mAddressStateView;

    private TextView mAddressZipView;

    private CoordinatorLayout mErrorContainer;

    private Zapper mErrorZapper;

    /**
     * Set in onActivityCreated from MediaUtils.canCaptureImage; decides whether the picker dialog
     * is offered.
     */
    private boolean mHasCameraActivity;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.contact_face:
                    // Face was clicked. Get the user's preference for taking their face from the
                    // camera or picking from a file if they have a camera activity, otherwise
                    // fallback to picking from the device.
                    if (mHasCameraActivity) {
                        PickerAlertDialogFragment dialog = PickerAlertDialogFragment.newInstance();
                        dialog.setItems(R.array.face_capture_choices);
                        // The dialog's choice returns through onActivityResult with request code
                        // PICK_CAPTURE_ACTION.
                        dialog.setTargetFragment(ManageAccountFragment.this, PICK_CAPTURE_ACTION);
                        dialog.show(getFragmentManager(), DIALOG_TAG);
                    } else {
                        pickImageFromDevice();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.manage_account_fragment, container, false);

        // Find views.
        mFaceHeaderView = (FaceHeaderView) v.findViewById(R.id.face_header);
        mFaceHeaderView.setOnFaceClickListener(mOnClickListener);

        // Bank account info fields.
        mBankNameViewGroup = (ViewGroup) v.findViewById(R.id.bank_name_group);
        mBankNameView = (TextView) v.findViewById(R.id.bank_name);
        mRoutingNumberViewGroup = (ViewGroup) v.findViewById(R.id.bank_routing_number_group);
        mRoutingNumberView = (TextView) v.findViewById(R.id.bank_routing_number);
        mAccountNumberViewGroup = (ViewGroup) v.findViewById(R.id.bank_account_number_group);
        mAccountNumberView = (TextView) v.findViewById(R.id.bank_account_number);

        // User info fields.
        mEmailView = (TextView) v.findViewById(R.id.email);
        mPhoneView = (TextView) v.findViewById(R.id.phone);
        mAddress1View = (TextView) v.findViewById(R.id.address_1);
        mAddress2View = (TextView) v.findViewById(R.id.address_2);
        mAddressCityView = (TextView) v.findViewById(R.id.address_city);
        mAddressStateView = (TextView) v.findViewById(R.id.address_state);
        mAddressZipView = (TextView) v.findViewById(R.id.address_zip);

        mErrorContainer = (CoordinatorLayout) v.findViewById(R.id.error_container);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Always call the super when overriding this method.
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "AccountDetail");
        mErrorZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();

        // Without saved state these stay null, which makes onResume request fresh data.
        if (savedInstanceState != null) {
            mUser = savedInstanceState.getParcelable(PARAM_USER);
            mBankAccount = savedInstanceState.getParcelable(PARAM_BANK_ACCOUNT);
            mFaceUri = savedInstanceState.getParcelable(PARAM_FACE_URI);
        }

        mHasCameraActivity = MediaUtils.canCaptureImage(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the three codes used here are handled locally; any other code goes to the super
        // implementation.
        switch (requestCode) {
            case CAPTURE_REQUEST:
                onPickCaptureResult(resultCode, data);
                break;
            case CROP_REQUEST:
                onPickCropResult(resultCode, data);
                break;
            case PICK_CAPTURE_ACTION:
                onPickCaptureActionResult(resultCode, data);
                break;
            default:
                // Always call thru the super for unhandled updated.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register with the event bus.
        BusProvider.getInstance().register(this);

        // Restore the spinner while the face is being uploaded.
        if (UserManagerIntentService.isUploadingFace()) {
            // The upload state is held by the service, so a recreated fragment shows the spinner
            // again during an ongoing upload.
            mFaceHeaderView.setLoading();
        }

        // If either object is missing both are refetched; otherwise the cached objects fill the
        // views without a network request.
        if (mBankAccount == null || mUser == null) {
            onRefresh();
        } else {
            populateBankAccountFields();
            populateUserFields();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister with the event bus.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(PARAM_USER, mUser);
        outState.putParcelable(PARAM_BANK_ACCOUNT, mBankAccount);
        outState.putParcelable(PARAM_FACE_URI, mFaceUri);
    }

    @Override
    public String getTitle(Activity activity) {
        return activity.getString(R.string.label_manage_account);
    }

    @Override
    protected void onBlinderClick() {
        // Tapping the blinder retries by requesting both objects again.
        onRefresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // User took some action on the permission dialog.
                if (PermissionUtils.hasCameraPermission(getContext())) {
                    pickImageFromCamera();
                } else {
                    showCameraPermissionError();
                }
        }
    }

    @Subscribe
    public void onBankAccountAvailable(UserEvents.BankAccountAvailableEvent event) {
        SFBankAccount bankAccount = event.getBankAccount();
        // Null events and data equal to what is already shown are ignored, so the views are not
        // refilled needlessly.
        if (bankAccount != null && !bankAccount.equals(mBankAccount)) {
            mBankAccount = event.getBankAccount();
            populateBankAccountFields();
        }
    }

    @Subscribe
    public void onUserAvailable(UserEvents.UserAvailableEvent event) {
        SFUser user = event.getUser();
        if (user != null && !user.equals(mUser)) {
            mUser = event.getUser();
            // The face location is recomputed for each new user, since it depends on the user id.
            mFaceUri = MediaUtils.getUserFaceUri(getActivity(), mUser.getId());
            populateUserFields();
        }
    }

    @Subscribe
    public void onBankAccountRequestFailed(UserEvents.BankAccountRequestFailedEvent event) {
        // The error appears only when nothing is cached; if data is already shown, the failure
        // leaves the screen unchanged.
        if (mBankAccount == null) {
            showBlinderMessage(R.string.error_network_short);
        }
    }

    @Subscribe
    public void onUserRequestFailed(UserEvents.UserRequestFailedEvent event) {
        if (mUser == null) {
            showBlinderMessage(R.string.error_network_short);
        }
    }

    @Subscribe
    public void onFaceUpdateCompleted(UserEvents.FaceUpdateCompleted event) {
        if (mUser != null) {
            // Redraws the header from the current user after the upload finishes, replacing the
            // spinner set in onPickCropResult.
            mFaceHeaderView.setUser(mUser, true);
        }
    }

    @Subscribe
    public void onFaceUpdateFailed(UserEvents.FaceUpdateFailed event) {
        mFaceHeaderView.setUser(mUser, true);
        // The header is reset and an error message is shown.
        mErrorZapper.zap(getString(R.string.face_upload_failed));
    }

    private void onRefresh() {
        // Shows the blinder, which stays until both responses have filled the views.
        showBlinder();

        // Two separate requests; their results arrive independently as bank-account and user
        // events.
        Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_BANK_ACCOUNTS");
        getActivity().startService(intent);

        intent = new Intent(getActivity(), UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_USER");
        getActivity().startService(intent);
    }

    private void populateBankAccountFields() {
        // A missing bank account leaves the fields as they were. The blinder finishes only if the
        // user is already present too, whichever of the two arrives last.
        if (mBankAccount != null) {
            mBankNameView.setText(mBankAccount.getBankName());
            mBankNameViewGroup.setContentDescription(mBankAccount.getBankName());
            mRoutingNumberView.setText(mBankAccount.getRoutingNumber());
            // The spoken description uses a labeled string built by passing the number and a space
            // to AccessibilityUtils.interleave, not the raw number shown on screen.
            mRoutingNumberViewGroup.setContentDescription(getString(
                    R.string.routing_number_with_label,
                    AccessibilityUtils.interleave(mBankAccount.getRoutingNumber(), " ")));
            mAccountNumberView.setText(mBankAccount.getAccountNumber());
            mAccountNumberViewGroup.setContentDescription(getString(
                    R.string.account_number_with_label,
                    AccessibilityUtils.interleave(mBankAccount.getAccountNumber(), " ")));

            // As a safe guard, only finish the blinder if we have both bank account and user.
            if (mUser != null) {
                finishBlinderProgress();
            }
        }
    }

    private void populateUserFields() {
        if (mUser != null) {
            // Update the image only if it is not currently in the process of being updated.
            if (!UserManagerIntentService.isUploadingFace()) {
                // Redrawing is skipped during an upload so the spinner stays visible.
                mFaceHeaderView.setUser(mUser, true);
            }

            mEmailView.setText(mUser.getEmail());
            // An empty phone leaves the view's previous text in place.
            if (!TextUtils.isEmpty(mUser.getPhone())) {
                mPhoneView.setText(PhoneNumberUtils.formatNumber(mUser.getPhone()));
            }

            SFAddress address = mUser.getAddress();
            // A null address leaves all address views untouched.
            if (address != null) {
                mAddress1View.setText(address.getStreetAddress());
                mAddress2View.setText(address.getExtraAddress());
                mAddressCityView.setText(address.getLocality());
                mAddressStateView.setText(address.getRegion());
                mAddressZipView.setText(address.getPostalCode());

                // Hide the 2nd line of address if it's empty.
                if (TextUtils.isEmpty(mAddress2View.getText())) {
                    // Set both ways, because the view may have been hidden for an earlier user.
                    mAddress2View.setVisibility(View.GONE);
                } else {
                    mAddress2View.setVisibility(View.VISIBLE);
                }
            }

            // As a safe guard, only finish the blinder if we have both bank account and user.
            if (mBankAccount != null) {
                finishBlinderProgress();
            }
        }
    }

    private void pickImageFromCamera() {
        // The camera activity writes its photo to mFaceUri, which onPickCaptureResult then passes
        // to the crop.
        Intent intent = MediaUtils.captureImageIntent(getActivity(), mFaceUri);
        startActivityForResult(intent, CAPTURE_REQUEST);
    }

    private void pickImageFromDevice() {
        // Crops to a 960 by 960 image written to mFaceUri. No input data is set here, unlike the
        // camera path.
        Intent intent = new CropIntentBuilder()
                .circleIndicator()
                .pinchResize()
                .setOutputX(960)
                .setOutputY(960)
                .setOutputUri(mFaceUri)
                .build(getActivity());
        startActivityForResult(intent, CROP_REQUEST);
    }

    private void onPickCaptureResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new CropIntentBuilder()
                    .circleIndicator()
                    .pinchResize()
                    .setOutputX(960)
                    .setOutputY(960)
                    .setOutputUri(mFaceUri)
                    .build(getActivity());
            // The crop's input is the photo just captured at mFaceUri, and its output overwrites
            // that same location.
            intent.setData(mFaceUri);
            startActivityForResult(intent, CROP_REQUEST);
        }
    }

    private void onPickCropResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.UPDATE_FACE");
            // The service uploads whatever URI the crop result carries; the header spinner shows
            // until a face-update event arrives.
            intent.setData(data.getData());
            getActivity().startService(intent);
            mFaceHeaderView.setLoading();
        }
    }

    private void onPickCaptureActionResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The default of -1 matches neither choice, so a missing extra does nothing.
            int which = data.getIntExtra("com.drabelor.extra.WHICH", -1);
            switch (which) {
                case PICK_FROM_CAMERA:
                    if (PermissionUtils.hasCameraPermission(getContext())) {
                        pickImageFromCamera();
                    } else {
                        // The answer arrives in onRequestPermissionsResult under
                        // CAMERA_PERMISSION_REQUEST_CODE.
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                CAMERA_PERMISSION_REQUEST_CODE);
                    }
                    break;
                case PICK_FROM_DEVICE:
                    pickImageFromDevice();
                    break;
            }
        }
    }

    private void showCameraPermissionError() {
        // isBlocked is passed to makeCameraPermissionError, so the error can differ when the
        // denial is silent.
        boolean isBlocked = PermissionUtils.isSilentlyDenied(getActivity(),
                Manifest.permission.CAMERA);
        PermissionUtils.makeCameraPermissionError(getContext(), mErrorContainer, isBlocked).show();
    }
}
