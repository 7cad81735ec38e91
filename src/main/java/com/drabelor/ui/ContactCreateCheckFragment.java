/*
 * Form for a check-type contact, built as a PERSON with a full name and a nickname. It fills in
 * the hooks ContactCreateFragment uses (setupForm, setContactName, buildContact and
 * populateFields). It also re-declares the bus handlers with @Subscribe so they are delivered
 * while the fragment is resumed. newInstance(contact) passes an existing contact as an argument
 * for editing.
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
import com.drabelor.validation.NotEmptyRule;
import com.squareup.otto.Subscribe;

public class ContactCreateCheckFragment extends ContactCreateFragment {
    private TextView mHeaderView;
    private EditText mFullName;
    private EditText mNickname;

    public static ContactCreateCheckFragment newInstance() {
        return new ContactCreateCheckFragment();
    }

    public static ContactCreateCheckFragment newInstance(SFPaymentContact contact) {
        ContactCreateCheckFragment fragment = new ContactCreateCheckFragment();
        Bundle args = new Bundle();

        // The contact is handed over through fragment arguments, so it is restored with the
        // fragment on recreation.
        args.putParcelable("com.drabelor.arg.CONTACT", contact);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_create_check_fragment, container, false);

        mHeaderView = (TextView) v.findViewById(R.id.contact_header);
        mFullName = (EditText) v.findViewById(R.id.contact_fullname);
        mNickname = (EditText) v.findViewById(R.id.contact_nickname);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the heading changes when editing; the field values come through populateFields.
        if (isEditing()) {
            mHeaderView.setText(R.string.contact_header_edit_check);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so events arriving while paused are not delivered here.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void setupForm() {
        // Full name must not be empty; its rule is added before the base setup, placing it in the
        // form ahead of anything the base adds. The nickname has no rule and may be blank.
        Field fullName = new Field(mFullName);
        fullName.addRule(new NotEmptyRule(R.string.contact_error_full_name));
        getForm().addField(fullName);

        super.setupForm();
    }

    @Override
    @Subscribe
    public void onContactsAvailable(PaymentContactEvents.ContactListAvailableEvent event) {
        // Otto looks up @Subscribe methods on the registered object's own class, so each handler
        // is overridden here with the annotation and forwards to the base class.
        super.onContactsAvailable(event);
    }

    @Override
    @Subscribe
    public void onContactCreated(PaymentContactEvents.ContactCreateRequestCompletedEvent event) {
        super.onContactCreated(event);
    }

    @Override
    @Subscribe
    public void onContactCreateFailed(PaymentContactEvents.ContactCreateRequestFailedEvent event) {
        super.onContactCreateFailed(event);
    }

    @Override
    @Subscribe
    public void onContactUpdateFailed(PaymentContactEvents.ContactUpdateRequestFailedEvent event) {
        super.onContactUpdateFailed(event);
    }

    @Override
    @Subscribe
    public void onAddressSelected(SystemContactEvents.AddressSelected event) {
        super.onAddressSelected(event);
    }

    @Override
    protected void setContactName(String name) {
        mFullName.setText(name);
    }

    @Override
    protected SFPaymentContact buildContact() {
        // Reads the current text straight from the fields, so a blank nickname is passed as an
        // empty string.
        return getContactBuilder()
                .setType(SFPaymentContact.Type.PERSON)
                .setContactName(mFullName.getText().toString())
                .setNickname(mNickname.getText().toString())
                .build();
    }

    @Override
    protected void populateFields(SFPaymentContact contact) {
        // The fields are filled before the base populate runs.
        mFullName.setText(contact.getFullName());
        mNickname.setText(contact.getNickname());

        super.populateFields(contact);
    }
}
