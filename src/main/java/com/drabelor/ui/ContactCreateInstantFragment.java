/*
 * Collects an email address and phone number for an instant contact request and sends them to
 * InstantTransferManagerIntentService in two steps. The user can type the values or pick a system
 * contact: the picker activity returns a contact, and each field is filled directly or chosen in a
 * dialog whose choice arrives as a bus event. Submitting runs the local Form rules and then starts
 * a validate action. The service's results come back as Otto events, received only between
 * onResume and onPause. A valid result starts the create action with the returned name, and a
 * created result sets RESULT_OK and finishes the host activity.
 */
package com.drabelor.ui;

import static android.Manifest.permission.READ_CONTACTS;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.data.SFInstantContactRequest;
import com.drabelor.data.SFSystemContact;
import com.drabelor.data.SFSystemContactEmail;
import com.drabelor.data.SFSystemContactPhone;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.event.SystemContactEvents;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.ui.pickers.PickContactActivity;
import com.drabelor.ui.pickers.PickContactDataDialogFragment;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.KeyboardUtils;
import com.drabelor.util.PermissionUtils;
import com.drabelor.validation.EmailMatchRule;
import com.drabelor.validation.Field;
import com.drabelor.validation.Form;
import com.drabelor.validation.PhoneNumberMatchRule;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ContactCreateInstantFragment extends Fragment {
	/**
	 * Request codes that tie permission and activity results back to the call that started them.
	 */
	private static final int CONTACTS_PERMISSION_REQUEST_CODE = 0;
	private static final int PICK_CONTACT = 1;

	/**
	 * Child indexes of the submit ViewAnimator: the label is shown at index 0 and the progress
	 * view at index 1.
	 */
	private static final int CHILD_BUTTON = 0;
	private static final int CHILD_PROGRESS = 1;

	private CoordinatorLayout mErrorContainer;
	private EditText mEmail;
	private EditText mPhone;
	private TextView mSubmitLabel;
	private Button mPickContactButton;
	private ViewAnimator mSubmitButton;
	private Zapper mErrorZapper;

	private Form mForm;
	private String mContactName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_create_instant_fragment, container, false);

		TextView primaryHeader = (TextView) v.findViewById(R.id.primary_header);
		primaryHeader.setText(R.string.instant_contact_request_header);

		mEmail  = (EditText) v.findViewById(R.id.contact_email);
		mPhone = (EditText) v.findViewById(R.id.contact_phone);

		mPickContactButton = (Button) v.findViewById(R.id.pick_contact);

		mSubmitButton = (ViewAnimator) v.findViewById(R.id.submit_button);
		mSubmitLabel = (TextView) v.findViewById(R.id.button_label);

		mErrorContainer = (CoordinatorLayout) v.findViewById(R.id.error_container);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The Zapper needs the host activity, so it is built here rather than in onCreateView.
		mErrorZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();

		mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// The email and phone fields each get one match rule, and mForm.isValid() must pass before
		// any request reaches the service.
		mForm = new Form(getActivity());
		Field field = new Field(mEmail);
		field.addRule(new EmailMatchRule(R.string.contact_error_email));
		mForm.addField(field);

		field = new Field(mPhone);
		field.addRule(new PhoneNumberMatchRule(R.string.contact_error_phone));
		mForm.addField(field);

		mPickContactButton.setOnClickListener(mOnClickListener);
		mSubmitButton.setOnClickListener(mOnClickListener);
		mSubmitLabel.setText(R.string.btn_text_send);
		// Starts in the idle state, with the label shown and the button clickable.
		setLoading(false);

		// Cancelled is the default result until onContactCreated replaces it with RESULT_OK, so
		// leaving the screen any other way reports a cancel.
		getActivity().setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick, or any other request code, leaves the fields untouched.
		if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
			SFSystemContact contact = data.getParcelableExtra("com.drabelor.extra.CONTACT");
			if(contact != null){
				pickContactEmail(contact);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CONTACTS_PERMISSION_REQUEST_CODE:
			PermissionUtils.setResults(getContext(), permissions, grantResults);

			// Grant state is read back after setResults records the callback, so the picker opens
			// only once the permission is actually held.
			if (PermissionUtils.hasReadContactsPermission(getContext())) {
				startPickContact();
			} else {
				showContactPermissionError();
			}
			break;
		}
	}

	@Subscribe
	public void onContactValidated(InstantContactEvents.ValidationCompleted validationCompleted) {
		// On success the loading state stays on, because the create request follows straight away
		// and its own completion or failure event clears it.
		if (validationCompleted.isValid()) {
			submitContactRequest(validationCompleted.getName(), validationCompleted.getContactRequest());
		} else {
			setLoading(false);
			showErrorMessage(validationCompleted.getResponseCode());
		}
	}

	@Subscribe
	public void onContactValidateFailure(InstantContactEvents.ValidationFailed validationFailed) {
		setLoading(false);
		showErrorMessage(validationFailed.getResponseCode());
	}

	@Subscribe
	public void onContactCreated(InstantContactEvents.NewRequestCompleted created) {
		// Set result indicating that contact has been successfully created.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	@Subscribe
	public void onContactFailure(InstantContactEvents.NewRequestFailed failed) {
		setLoading(false);
		showErrorMessage(failed.getResponseCode());
	}

	@Subscribe
	public void onEmailSelected(SystemContactEvents.EmailSelected emailSelected) {
		mEmail.setText(emailSelected.getEmail().getEmailAddress());
		pickContactPhone(emailSelected.getContact());
	}

	@Subscribe
	public void onPhoneSelected(SystemContactEvents.PhoneSelected phoneSelected) {
		// The picked number is formatted for display only; cleanPhoneNumber strips the formatting
		// again at submit time.
		mPhone.setText(PhoneNumberUtils.formatNumber(phoneSelected.getPhone().getPhoneNumber()));
	}

	private void pickContactEmail(SFSystemContact contact){
		if (contact != null){
			List<SFSystemContactEmail> emails = contact.getEmails();
			// With no emails the field is cleared, with one it is filled and the phone step runs
			// at once, and with several a dialog opens and the phone step waits for the
			// EmailSelected event.
			if (emails.size() == 0) {
				mEmail.setText("");
				pickContactPhone(contact);
			} else if (emails.size() == 1) {
				mEmail.setText(emails.get(0).getEmailAddress());
				pickContactPhone(contact);
			} else {
				PickContactDataDialogFragment dialog = PickContactDataDialogFragment.newInstance(contact, SFSystemContact.Data.Type.EMAIL);
				dialog.show(getFragmentManager(), "dialog");
			}
		}
	}

	private void pickContactPhone(SFSystemContact contact){
		if(contact != null) {
			List<SFSystemContactPhone> phones = contact.getPhoneNumbers();
			// Same three-way choice as the email step, except that a dialog choice comes back as
			// PhoneSelected and nothing follows it.
			if (phones.size() == 0) {
				mPhone.setText("");
			} else if (phones.size() == 1) {
				mPhone.setText(PhoneNumberUtils.formatNumber(phones.get(0).getPhoneNumber()));
			} else {
				PickContactDataDialogFragment dialog = PickContactDataDialogFragment.newInstance(contact, SFSystemContact.Data.Type.PHONE);
				dialog.show(getFragmentManager(), "dialog");
			}
		}
	}

	private void validateContactRequest() {
		// Loading is set first, which makes the button unclickable, so repeated taps cannot start
		// a second validation while this one is pending.
		setLoading(true);

		// The email is sent as typed; only the phone is reduced to digits.
		SFInstantContactRequest contactRequest = new SFInstantContactRequest.Builder()
			.setEmail(mEmail.getText().toString())
			.setPhone(cleanPhoneNumber(mPhone.getText().toString()))
			.build();

		Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
		intent.setAction("com.drabelor.action.VALIDATE_CONTACT_REQUEST");
		intent.putExtra("com.drabelor.extra.CONTACT_REQUEST", contactRequest);

		getActivity().startService(intent);
	}

	private void submitContactRequest(String contactName, SFInstantContactRequest contactRequest) {
		// Rebuilds the validated request with the name taken from the validation event, so the
		// create action gets the server-checked values plus the name.
		contactRequest = new SFInstantContactRequest.Builder(contactRequest)
			.setName(contactName)
			.build();

		Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
		intent.setAction("com.drabelor.action.CREATE_CONTACT");
		intent.putExtra("com.drabelor.extra.CONTACT_REQUEST", contactRequest);

		getActivity().startService(intent);
	}

	private void setLoading(boolean loading) {
		if (loading) {
			mSubmitButton.setClickable(false);
			mSubmitButton.setDisplayedChild(CHILD_PROGRESS);
		} else {
			mSubmitButton.setClickable(true);
			mSubmitButton.setDisplayedChild(CHILD_BUTTON);
		}
	}

	/**
	 * Maps a response code to a message: 404 gives not-found, 409 gives conflict, -1 gives the
	 * network error, and any other code gives the unexpected-response text.
	 */
	private void showErrorMessage(int responseCode) {
		switch(responseCode) {
			case 404:
				mErrorZapper.zap(getString(R.string.contact_error_not_found));
				break;
			case 409:
				mErrorZapper.zap(getString(R.string.contact_error_conflict));
				break;
			case -1:
				mErrorZapper.zap(getString(R.string.error_network));
				break;
			default:
				mErrorZapper.zap(getString(R.string.error_unexpected_response));
				break;
		}
	}

	// Keeps only digits and drops the leading digit of 11-digit numbers.
	private String cleanPhoneNumber(String phone) {
		// For example "+1 (222) 333-4444" becomes "12223334444", which has 11 digits and becomes
		// "2223334444"; a 10-digit input passes through unchanged.
		String cleanNumber = phone.replaceAll("\\D","");
		if (cleanNumber.length() == 11) {
			cleanNumber = cleanNumber.substring(1,cleanNumber.length());
		}
		return cleanNumber;
	}

	private void onPickContact() {
		// Request the contacts permission first if it has not been granted.
		if (CompatibilityUtils.isAtLeast(Build.VERSION_CODES.M)) {
			int readCheck = getActivity().checkSelfPermission(READ_CONTACTS);
			if (readCheck != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
					new String[]{READ_CONTACTS},
					CONTACTS_PERMISSION_REQUEST_CODE);
			} else {
				startPickContact();
			}
		} else {
			startPickContact();
		}
	}

	private void startPickContact() {
		Intent pickContactIntent = new Intent(getActivity(), PickContactActivity.class);
		// Both extras ask the picker for email and phone data, which pickContactEmail and
		// pickContactPhone then read from the returned contact.
		pickContactIntent.putExtra("com.drabelor.extra.PICK_EMAIL", true);
		pickContactIntent.putExtra("com.drabelor.extra.PICK_PHONE", true);
		startActivityForResult(pickContactIntent, PICK_CONTACT);
	}

	/**
	 * One listener serves both buttons and chooses the action by view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.submit_button:
				// If a field fails its rule, nothing is sent and the loading state is left
				// unchanged.
				if (mForm.isValid()) {
					KeyboardUtils.hideSoftKeyboard(getActivity());

					validateContactRequest();
				}
				break;
			case R.id.pick_contact:
				onPickContact();
				break;
			}
		}
	};

	private void showContactPermissionError() {
		// Whether the error offers a way to settings depends on PermissionUtils.isSilentlyDenied
		// for READ_CONTACTS.
		boolean showSettings = PermissionUtils.isSilentlyDenied(getActivity(), READ_CONTACTS);
		PermissionUtils.makeContactPermissionError(
			getContext(), mErrorContainer, showSettings).show();
	}
}
