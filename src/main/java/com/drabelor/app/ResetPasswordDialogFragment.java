/*
 * Builds an alert whose message fills the support number into the passphrase-reset text, with a
 * Call button and a Cancel button. Call goes through CustomerSupportUtils.call, and Cancel has no
 * listener, so it only dismisses. The flow matches the support-call dialog and differs only in
 * wording.
 */
package com.drabelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drabelor.R;
import com.drabelor.util.CustomerSupportUtils;

/**
 * Tells how to reset a forgotten passphrase: support resets it, so the dialog offers the call.
 */
public class ResetPasswordDialogFragment extends DialogFragment {

    public static ResetPasswordDialogFragment newInstance() {
        return new ResetPasswordDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.reset_passphrase_message, getString(R.string.tel_support)))
                .setPositiveButton(R.string.btn_text_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is fetched at tap time and passed with false, the same
                        // arguments the other support-call dialog uses.
                        CustomerSupportUtils.call(getActivity(), false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
