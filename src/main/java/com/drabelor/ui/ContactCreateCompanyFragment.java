/*
 * Edits a company-type payment contact. It inflates its own layout with a header, company name,
 * nickname and account number, and the base class supplies the address fields, validation,
 * geocoding and submission. onCreateView must bind these views before the base onActivityCreated
 * runs, because that method calls setupForm and populateFields, which this class overrides. The
 * fragment is registered on the event bus only while resumed, and it marks its overrides of the
 * base handlers with @Subscribe so posted events reach the shared logic. buildContact tags the
 * contact as COMPANY and adds the three text fields to the base builder, which already carries the
 * address.
 */
package com.drabelor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentContactEvents;
import com.drabelor.event.SystemContactEvents;
import com.drabelor.validation.Field;
import com.drabelor.validation.Form;
import com.drabelor.validation.NotEmptyRule;
import com.squareup.otto.Subscribe;

public class ContactCreateCompanyFragment extends ContactCreateFragment {

  private TextView mHeaderView;
  private EditText mCompanyName;
  private EditText mNickname;
  private EditText mAccountNumber;

  public ContactCreateCompanyFragment() {
    // Empty constructor required for fragment subclasses.
  }

  public static ContactCreateCompanyFragment newInstance() {
    return new ContactCreateCompanyFragment();
  }

  /**
   * Passing a contact under ARG_CONTACT puts the fragment into edit mode, because the base
   * onActivityCreated reads it into the contact being edited.
   */
  public static ContactCreateCompanyFragment newInstance(SFPaymentContact contact) {
    ContactCreateCompanyFragment fragment = new ContactCreateCompanyFragment();

    Bundle args = new Bundle();
    args.putParcelable(ARG_CONTACT, contact);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.contact_create_company_fragment, container, false);

    mHeaderView = (TextView) view.findViewById(R.id.contact_header);
    mCompanyName = (EditText) view.findViewById(R.id.contact_company_name);
    mNickname = (EditText) view.findViewById(R.id.contact_nickname);
    mAccountNumber = (EditText) view.findViewById(R.id.contact_account_number);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // isEditing only turns true once super.onActivityCreated has read the argument, so this check
    // must follow the super call.
    if (isEditing()) {
      mHeaderView.setText(R.string.contact_header_edit_company);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering in onResume and unregistering in onPause limits event delivery to the time the
    // fragment is in the foreground.
    BusProvider.getInstance().register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(this);
  }

  @Override
  protected void setupForm() {
    // Called from the base onActivityCreated after onCreateView has bound mCompanyName. The
    // company name is the only extra required field, so nickname and account number may be left
    // empty.
    Form form = getForm();

    Field companyNameField = new Field(mCompanyName);
    companyNameField.addRule(new NotEmptyRule(R.string.contact_error_company_name));
    form.addField(companyNameField);

    super.setupForm();
  }

  @Subscribe
  @Override
  public void onContactsAvailable(PaymentContactEvents.ContactListAvailableEvent event) {
    super.onContactsAvailable(event);
  }

  @Subscribe
  @Override
  public void onContactCreated(PaymentContactEvents.ContactCreateRequestCompletedEvent event) {
    super.onContactCreated(event);
  }

  @Subscribe
  @Override
  public void onContactCreateFailed(PaymentContactEvents.ContactCreateRequestFailedEvent event) {
    super.onContactCreateFailed(event);
  }

  @Subscribe
  @Override
  public void onContactUpdateFailed(PaymentContactEvents.ContactUpdateRequestFailedEvent event) {
    super.onContactUpdateFailed(event);
  }

  @Subscribe
  @Override
  public void onAddressSelected(SystemContactEvents.AddressSelected event) {
    super.onAddressSelected(event);
  }

  @Override
  protected void setContactName(String name) {
    mCompanyName.setText(name);
  }

  @Override
  protected SFPaymentContact buildContact() {
    // getContactBuilder starts from the edited contact when there is one, so values not set here
    // carry over, and the address is already filled from the shared fields.
    return getContactBuilder()
        .setType(SFPaymentContact.Type.COMPANY)
        .setContactName(mCompanyName.getText().toString())
        .setNickname(mNickname.getText().toString())
        .setAccountNumber(mAccountNumber.getText().toString())
        .build();
  }

  @Override
  protected void populateFields(SFPaymentContact contact) {
    // The contact's full name fills the company field, and the super call then fills the address
    // fields.
    mCompanyName.setText(contact.getFullName());
    mNickname.setText(contact.getNickname());
    mAccountNumber.setText(contact.getAccountNumber());
    super.populateFields(contact);
  }
}
