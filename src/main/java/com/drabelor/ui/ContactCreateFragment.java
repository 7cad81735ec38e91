/*
 * Base fragment for the payment contact create and edit forms. onViewCreated binds the shared
 * views. onActivityCreated then builds the state suggestions and the validation form, reads
 * ARG_CONTACT into mContact to enter edit mode, fills the fields and wires the buttons. Submitting
 * validates the form and sends the contact, built by the subclass on top of buildAddress, to an
 * intent service with a create or update action. Results come back as bus events through the
 * protected handlers, which subclasses must subscribe and forward. Picking a device contact runs
 * through the permission check, a picker activity, an optional address chooser and onPickAddress,
 * which may defer to the geocoder.
 */
package com.drabelor.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.data.SFAddress;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.data.SFSystemContact;
import com.drabelor.data.SFSystemContactAddress;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentContactEvents;
import com.drabelor.event.SystemContactEvents;
import com.drabelor.format.AddressFormatter;
import com.drabelor.maps.GeocoderService;
import com.drabelor.service.PaymentContactManagerIntentService;
import com.drabelor.service.PaymentManagerIntentService;
import com.drabelor.ui.pickers.PickContactActivity;
import com.drabelor.ui.pickers.PickContactDataDialogFragment;
import com.drabelor.util.KeyboardUtils;
import com.drabelor.util.PermissionUtils;
import com.drabelor.validation.Field;
import com.drabelor.validation.Form;
import com.drabelor.validation.InArrayRule;
import com.drabelor.validation.MatchRule;
import com.drabelor.validation.NotEmptyRule;
import com.drabelor.widget.WizardButton;
import com.drabelor.widget.ZipFormattingTextWatcher;
import com.segment.analytics.Analytics;

import java.util.List;
import java.util.Locale;

public abstract class ContactCreateFragment extends Fragment {

    /**
     * Key under which newInstance stores the contact to edit; its presence is what turns on edit
     * mode.
     */
    protected static final String ARG_CONTACT = "com.drabelor.arg.CONTACT";

    /**
     * Request code for the contact picker activity, matched in onActivityResult.
     */
    private static final int PICK_CONTACT = 1001;

    /**
     * Request code for the READ_CONTACTS permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int CONTACTS_PERMISSION_REQUEST_CODE = 0;

    private Form mForm;

    /**
     * Contact being edited, or null when creating. isEditing, delete-menu visibility, the submit
     * action and the builder base all follow it, and bus events can replace it with a newer copy.
     */
    private SFPaymentContact mContact;

    /**
     * State abbreviations from resources, used both for the autocomplete suggestions and as the
     * allowed list for the InArrayRule.
     */
    private String[] mStates;

    /**
     * While true, submitContact only shows progress without sending; the geocoder callbacks clear
     * it, and a successful result retries the submit.
     */
    private boolean mWaitingForGeocoder;

    private ScrollView mScrollView;
    private LinearLayout mFormContainer;
    private CoordinatorLayout mErrorContainer;
    private Button mRevertButton;
    private View mContactPickerButton;

    private EditText mAddress1;
    private EditText mAddress2;
    private EditText mAddressCity;
    private AutoCompleteTextView mAddressState;
    private EditText mAddressZip;
    /**
     * Kept across view recreation so the same watcher instance is attached to each new zip field.
     */
    private TextWatcher mZipFormattingTextWatcher;
    private View mGeocodingIndicator;
    private WizardButton mSubmitButton;

    private GeocoderService mGeocoderService;

    private View.OnClickListener mOnSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mForm.isValid()) {
                submitContact();
            }
        }
    };

    private View.OnClickListener mOnRevertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Restores the fields from mContact, which may by now be a newer copy set from bus
            // events, then scrolls to the top and hides the revert button again.
            if (mContact != null) {
                populateFields(mContact);
            }

            mScrollView.smoothScrollTo(0, 0);

            mRevertButton.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener mOnContactPickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onPickContact();
        }
    };

    private GeocoderService.OnGeocoderResultListener mGeocoderResultListener =
            new GeocoderService.OnGeocoderResultListener() {

                @Override
                public void onGeocoderResult(List<Address> addresses, String locationName) {
                    // The progress indicator is hidden for every result, even when the fragment is
                    // no longer visible.
                    mGeocodingIndicator.setVisibility(View.GONE);

                    // Fields are only changed while visible, but the deferred-submit handling
                    // below still runs either way.
                    if (isVisible()) {
                        if (addresses.isEmpty()) {
                            Toast.makeText(
                                    getActivity(),
                                    R.string.error_no_geocoder_result,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // Only the first match is used.
                            Address address = addresses.get(0);

                            String address1 = address.getAddressLine(0);
                            String city = address.getLocality();
                            String state = address.getAdminArea();
                            String zip = address.getPostalCode();

                            boolean updateAddress1 = !TextUtils.isEmpty(address1);

                            // In that case the street field keeps the formatted one-line address
                            // that onPickAddress put there.
                            if (updateAddress1 && !TextUtils.isEmpty(zip) && address1.contains(zip)) {
                                // Don't update the street address if it contains the zip code.
                                updateAddress1 = false;
                            }

                            // A null abbreviation, or one equal to the input, means the admin area
                            // is not a recognised state. Returning here skips every field update
                            // and also the deferred-submit handling below.
                            String stateAbbreviation = AddressFormatter.getStateAbbreviation(getResources(), state);
                            if (stateAbbreviation == null || stateAbbreviation.equals(state)) {
                                Toast.makeText(getActivity(),
                                        R.string.error_no_geocoder_result,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (updateAddress1) {
                                mAddress1.setText(address1);
                            }
                            mAddressCity.setText(city);
                            mAddressState.setText(stateAbbreviation);
                            mAddressZip.setText(zip);
                        }
                    }

                    // Completes a submit that was deferred while the lookup was running, but only
                    // if the newly filled fields pass validation.
                    if (mWaitingForGeocoder) {
                        mWaitingForGeocoder = false;
                        if (mForm.isValid()) {
                            submitContact();
                        }
                    }
                }

                @Override
                public void onGeocoderError(Exception e) {
                    // On failure the fields keep whatever onPickAddress put there. The waiting
                    // flag is cleared and the submit button shows text again so the user can
                    // retry.
                    Toast.makeText(getActivity(),
                            R.string.error_no_geocoder_result,
                            Toast.LENGTH_LONG)
                            .show();

                    mWaitingForGeocoder = false;
                    mSubmitButton.showText();
                }
            };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        mFormContainer = (LinearLayout) view.findViewById(R.id.form_container);
        mRevertButton = (Button) view.findViewById(R.id.revert_button);
        mContactPickerButton = view.findViewById(R.id.contact_picker_button);
        mGeocodingIndicator = view.findViewById(R.id.geocoding_progress);

        mAddress1 = (EditText) view.findViewById(R.id.contact_address_1);
        mAddress2 = (EditText) view.findViewById(R.id.contact_address_2);
        mAddressCity = (EditText) view.findViewById(R.id.contact_address_city);
        mAddressState = (AutoCompleteTextView) view.findViewById(R.id.contact_address_state);
        mAddressZip = (EditText) view.findViewById(R.id.contact_address_zip);
        mSubmitButton = (WizardButton) view.findViewById(R.id.submit_button);
        mErrorContainer = (CoordinatorLayout) view.findViewById(R.id.error_container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "PaymentContactCreate");

        // Enables the menu that holds the delete item; its visibility is decided in
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);

        mGeocoderService = new GeocoderService(getActivity());

        mStates = getResources().getStringArray(R.array.state_abbreviations);

        ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                mStates);
        mAddressState.setAdapter(stateAdapter);
        // A threshold of 1 shows state suggestions after the first typed character.
        mAddressState.setThreshold(1);

        // The watcher is created once per fragment instance and attached to each new zip field.
        if (mZipFormattingTextWatcher == null) {
            mZipFormattingTextWatcher = new ZipFormattingTextWatcher();
        }
        // Each recreated view has a new zip field, so the shared watcher is attached again here.
        mAddressZip.addTextChangedListener(mZipFormattingTextWatcher);

        // The form must exist before setupForm, which subclasses extend through getForm, and both
        // must run after the views are bound.
        mForm = new Form(getActivity());
        setupForm();

        Bundle args = getArguments();
        if (args != null) {
            SFPaymentContact contact = args.getParcelable(ARG_CONTACT);
            if (contact != null) {
                mContact = contact;
                // In edit mode the revert button stays hidden until an update fails.
                mRevertButton.setVisibility(View.GONE);

                populateFields(contact);
            }
        }

        if (mContact == null) {
            mRevertButton.setVisibility(View.GONE);
            mContactPickerButton.setOnClickListener(mOnContactPickerClickListener);
        } else {
            // When editing, the contact picker is removed from the layout and the revert action is
            // wired instead.
            mFormContainer.removeView(mContactPickerButton);
            mRevertButton.setOnClickListener(mOnRevertClickListener);
        }

        mSubmitButton.setOnClickListener(mOnSubmitClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            // The picker returns the chosen device contact under this extra, and a missing one is
            // ignored.
            SFSystemContact contact = data.getParcelableExtra("com.drabelor.extra.CONTACT");
            if (contact != null) {
                setContactName(contact.getDisplayName());

                List<SFSystemContactAddress> addresses = contact.getAddresses();
                if (addresses != null) {
                    // More than one address opens a chooser dialog. Exactly one is applied
                    // directly, and with none only the name is filled.
                    if (addresses.size() > 1) {
                        FragmentManager fm = getFragmentManager();
                        PickContactDataDialogFragment.newInstance(contact, SFSystemContact.Data.Type.ADDRESS)
                                .show(fm, "dialog");
                    } else if (addresses.size() == 1) {
                        onPickAddress(addresses.get(0));
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.contact_edit, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Delete is offered only for an existing contact. onContactCreated invalidates the menu so
        // this check runs again after mContact changes.
        if (mContact == null) {
            menu.findItem(R.id.delete_contact).setVisible(false);
        } else {
            menu.findItem(R.id.delete_contact).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.delete_contact:
                onDeleteContact();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Other request codes are ignored.
            case CONTACTS_PERMISSION_REQUEST_CODE:
                // Check for grants and update the stored permission state
                PermissionUtils.setResults(getContext(), permissions, grantResults);

                if (PermissionUtils.hasReadContactsPermission(getContext())) {
                    startPickContact();
                } else {
                    showContactPermissionError();
                }
                break;
        }
    }

    /**
     * Refreshes mContact from the contact map by id so that revert and update use the newest copy.
     * If the id is absent, the old copy is kept.
     */
    protected void onContactsAvailable(PaymentContactEvents.ContactListAvailableEvent event) {
        if (isEditing()) {
            SFPaymentContact contact = event.getContacts().get(mContact.getId());
            if (contact != null) {
                mContact = contact;
            }
        }
    }

    /**
     * Only acts in edit mode. When the local copy's id matches the edited contact, mContact
     * switches to the server copy and the menu is rebuilt.
     */
    protected void onContactCreated(PaymentContactEvents.ContactCreateRequestCompletedEvent event) {
        if (isEditing()) {
            SFPaymentContact contact = event.getLocalContact();
            if (contact.getId().equals(mContact.getId())) {
                mContact = event.getRemoteContact();
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Restores the submit button text so the user can try again.
     */
    protected void onContactCreateFailed(PaymentContactEvents.ContactCreateRequestFailedEvent event) {
        mSubmitButton.showText();
    }

    protected void onContactUpdateFailed(PaymentContactEvents.ContactUpdateRequestFailedEvent event) {
        // A failed update reveals the revert button so the user can go back to the last known
        // contact.
        mRevertButton.setVisibility(View.VISIBLE);
        mSubmitButton.showText();
    }

    protected void onAddressSelected(SystemContactEvents.AddressSelected event) {
        onPickAddress(event.getAddress());
    }

    protected boolean isEditing() {
        return mContact != null;
    }

    protected Form getForm() {
        return mForm;
    }

    /**
     * Base rules cover street, city, state (non-empty and in mStates) and zip; the second address
     * line is optional. Subclasses add their own fields and then call this.
     */
    protected void setupForm() {
        Form form = mForm;

        Field field;

        field = new Field(mAddress1);
        field.addRule(new NotEmptyRule(R.string.contact_error_address_1));
        form.addField(field);

        field = new Field(mAddressCity);
        field.addRule(new NotEmptyRule(R.string.contact_error_address_city));
        form.addField(field);

        field = new Field(mAddressState);
        field.addRule(new NotEmptyRule(R.string.contact_error_address_state_missing));
        field.addRule(new InArrayRule(mStates, R.string.contact_error_address_state_invalid));
        form.addField(field);

        // For example, "12345" and "12345-6789" match the pattern, while "123456789" without a
        // hyphen and "1234" fail.
        field = new Field(mAddressZip);
        field.addRule(new NotEmptyRule(R.string.contact_error_address_zip_missing));
        // Having the separator in the pattern for the 4-digit extension works because the text
        // field inserts hyphens automatically when the 5-digit zip field is filled.
        field.addRule(new MatchRule("^\\d{5}(-\\d{4})?$", R.string.contact_error_address_zip_invalid));
        form.addField(field);
    }

    /**
     * Expects a contact with a non-null address. Subclasses fill their own fields and then call
     * this.
     */
    protected void populateFields(SFPaymentContact contact) {
        SFAddress address = contact.getAddress();

        mAddress1.setText(address.getStreetAddress());
        mAddress2.setText(address.getExtraAddress());
        mAddressCity.setText(address.getLocality());
        mAddressState.setText(address.getRegion());
        mAddressZip.setText(address.getPostalCode());
    }

    /**
     * Called from the submit button and again from the geocoder result. While a lookup is pending
     * it only shows progress, and the failure events restore the button text.
     */
    public void submitContact() {
        KeyboardUtils.hideSoftKeyboard(getActivity());
        mSubmitButton.showProgress();

        if (!mWaitingForGeocoder) {
            SFPaymentContact contact = buildContact();

            Intent intent = new Intent(getActivity(), PaymentContactManagerIntentService.class);
            // An existing contact is sent as an update and a new one as a create, each through the
            // same service.
            if (mContact != null) {
                intent.setAction("com.drabelor.action.UPDATE_CONTACT");
            } else {
                intent.setAction("com.drabelor.action.CREATE_CONTACT");
            }
            intent.putExtra("com.drabelor.extra.CONTACT", contact);
            getActivity().startService(intent);
        }
    }

    protected abstract void setContactName(String name);

    protected abstract SFPaymentContact buildContact();

    /**
     * When editing, the builder copies the existing contact so its id and other values carry over.
     * In both cases the address is rebuilt from the current fields.
     */
    protected SFPaymentContact.Builder getContactBuilder() {
        return mContact != null ? new SFPaymentContact.Builder(mContact).setAddress(buildAddress()) :
                new SFPaymentContact.Builder().setAddress(buildAddress());
    }

    /**
     * Takes the raw field text, so blank fields become empty strings rather than nulls.
     */
    private SFAddress buildAddress() {
        SFAddress.Builder addressBuilder = new SFAddress.Builder();
        addressBuilder.setStreetAddress(mAddress1.getText().toString());
        addressBuilder.setExtraAddress(mAddress2.getText().toString());
        addressBuilder.setLocality(mAddressCity.getText().toString());
        addressBuilder.setRegion(mAddressState.getText().toString());
        addressBuilder.setPostalCode(mAddressZip.getText().toString());

        return addressBuilder.build();
    }

    /**
     * Starts the delete in the service and posts ContactDeleted at once, without waiting for the
     * service result.
     */
    private void onDeleteContact() {
        Intent intent = new Intent(getActivity(), PaymentManagerIntentService.class);
        intent.setAction("com.drabelor.action.DELETE_CONTACT");
        intent.putExtra("com.drabelor.extra.CONTACT", mContact);
        getActivity().startService(intent);

        BusProvider.getInstance().post(new PaymentContactEvents.ContactDeleted(mContact));
    }

    /**
     * Starts the picker if permission is already held, shows the error if the permission is
     * silently denied, and otherwise asks for it; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void onPickContact() {
        if (PermissionUtils.hasReadContactsPermission(getContext())) {
            startPickContact();
        } else {
            if (PermissionUtils.isSilentlyDenied(getActivity(), Manifest.permission.READ_CONTACTS)) {
                showContactPermissionError();
            } else {
                requestPermissions(
                        new String[] {Manifest.permission.READ_CONTACTS},
                        CONTACTS_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Without a city, the formatted address is geocoded. Meanwhile the street field holds it and
     * the other fields are cleared, so the form stays invalid until the result fills them. With a
     * city, the fields are filled directly.
     */
    private void onPickAddress(SFSystemContactAddress address) {
        String city = address.getCity();
        if (TextUtils.isEmpty(city)) {
            String formattedAddress = address.getFormattedAddress();

            mGeocodingIndicator.setVisibility(View.VISIBLE);
            mGeocoderService.getFromLocationName(formattedAddress, mGeocoderResultListener);

            mAddress1.setText(formattedAddress);
            mAddress2.setText("");
            mAddressCity.setText("");
            mAddressState.setText("");
            mAddressZip.setText("");
        } else {
            String poBox = address.getPoBox();
            String street = address.getStreet();
            String state = address.getRegion();
            String zip = address.getPostCode();

            // When a PO box is present it takes the first address line and the street moves to the
            // second.
            if (TextUtils.isEmpty(poBox)) {
                mAddress1.setText(street);
            } else {
                mAddress1.setText(poBox);
                mAddress2.setText(street);
            }
            mAddressCity.setText(city);
            // Upper-casing with Locale.US turns "ca" into "CA" so it can match the abbreviation
            // list; an empty or null state is set unchanged.
            mAddressState.setText(!TextUtils.isEmpty(state) ? state.toUpperCase(Locale.US) : state);
            mAddressZip.setText(zip);
        }
    }

    private void startPickContact() {
        Intent intent = new Intent(getActivity(), PickContactActivity.class);
        // Asks the picker for contacts with postal addresses.
        intent.putExtra("com.drabelor.extra.PICK_POSTAL", true);
        startActivityForResult(intent, PICK_CONTACT);
    }

    private void showContactPermissionError() {
        // The silent-denial flag lets the error message differ between silently denied and other
        // denials.
        boolean isSilentlyDenied = PermissionUtils.isSilentlyDenied(
                getActivity(), Manifest.permission.READ_CONTACTS);

        PermissionUtils.makeContactPermissionError(
                getContext(), mErrorContainer, isSilentlyDenied).show();
    }
}
