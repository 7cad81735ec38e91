/*
 * Shows a dialog listing one kind of a contact's data (emails, phone numbers or addresses) and
 * posts a bus event for the item tapped. newInstance puts the contact and the Data.Type in the
 * arguments. onCreateDialog reads them, fills the adapter with the matching list and builds an
 * AlertDialog. The click listener reads the contact from the arguments again, casts the tapped
 * item according to the same type, posts the matching SystemContactEvents event and dismisses the
 * dialog.
 */
package com.drabelor.ui.pickers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drabelor.data.SFSystemContact;
import com.drabelor.data.SFSystemContact.Data;
import com.drabelor.data.SFSystemContactAddress;
import com.drabelor.data.SFSystemContactEmail;
import com.drabelor.data.SFSystemContactPhone;
import com.drabelor.event.BusProvider;
import com.drabelor.event.SystemContactEvents;
import com.drabelor.widget.PickContactDataListAdapter;
import com.squareup.otto.Bus;

import java.util.ArrayList;

public class PickContactDataDialogFragment extends DialogFragment {
    private static final String KEY_TYPE = "TYPE";
    private static final String KEY_CONTACT = "CONTACT";

    /**
     * Set in onCreateDialog and read by the click listener. Both switches use it, so each cast
     * matches the list the adapter was filled with.
     */
    private Data.Type mDataType;
    private PickContactDataListAdapter mAdapter;

    public static PickContactDataDialogFragment newInstance(SFSystemContact contact,
            Data.Type dataType) {
        PickContactDataDialogFragment fragment = new PickContactDataDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_CONTACT, contact);
        args.putSerializable(KEY_TYPE, dataType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        SFSystemContact contact = args.getParcelable(KEY_CONTACT);
        mDataType = (Data.Type)args.getSerializable(KEY_TYPE);
        ArrayList<Data> data = new ArrayList<Data>();

        // Any other type value makes this return a null dialog instead of building one.
        switch (mDataType) {
        case EMAIL:
            data.addAll(contact.getEmails());
            break;
        case PHONE:
            data.addAll(contact.getPhoneNumbers());
            break;
        case ADDRESS:
            data.addAll(contact.getAddresses());
            break;
        default:
            return null;
        }

        mAdapter = new PickContactDataListAdapter(getActivity(), data);
        return new AlertDialog.Builder(getActivity())
            .setAdapter(mAdapter, mOnItemClickListener)
            .create();
    }

    /**
     * which is the tapped position in the adapter's list, so getItem returns the matching Data
     * entry.
     */
    private DialogInterface.OnClickListener mOnItemClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Data data = mAdapter.getItem(which);

                    Bus bus = BusProvider.getInstance();
                    SFSystemContact contact = getArguments().getParcelable(KEY_CONTACT);
                    // Each cast holds only because the adapter was filled from the same mDataType
                    // branch; for example, PHONE lists contain only SFSystemContactPhone items.
                    switch (mDataType) {
                    case EMAIL:
                        bus.post(new SystemContactEvents.EmailSelected(
                                contact, (SFSystemContactEmail)data));
                        break;
                    case PHONE:
                        bus.post(new SystemContactEvents.PhoneSelected(
                                contact, (SFSystemContactPhone)data));
                        break;
                    case ADDRESS:
                        bus.post(new SystemContactEvents.AddressSelected(
                                contact, (SFSystemContactAddress)data));
                        break;
                    }

                    dialog.dismiss();
                }


            };
}
