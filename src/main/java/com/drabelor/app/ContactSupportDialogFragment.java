/*
 * Builds a one-button alert whose message fills the support number resource into the contact text.
 * OK has no listener, so it only dismisses and nothing is dialed from here.
 */
package com.drabelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drabelor.R;

/**
 * Shows the support number where no dialer can call it.
 */
public class ContactSupportDialogFragment extends DialogFragment {

    /**
     * Takes no arguments, since the whole message comes from string resources when the dialog is
     * created.
     */
    public static ContactSupportDialogFragment newInstance() {
        return new ContactSupportDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.contact_support_message, getString(R.string.tel_support)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
