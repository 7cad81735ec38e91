/*
 * Builds a two-button alert whose message fills the support number resource into the call prompt.
 * The Call button hands off to CustomerSupportUtils.call with the hosting activity, and Cancel has
 * no listener, so it only dismisses.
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
 * Asks before dialing customer support.
 */
public class CallSupportDialogFragment extends DialogFragment {

    public static CallSupportDialogFragment newInstance() {
        return new CallSupportDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.call_support_message, getString(R.string.tel_support)))
                .setPositiveButton(R.string.btn_text_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity() is read when the button is tapped, not when the dialog is
                        // built, so the call uses whichever activity hosts the fragment at that
                        // moment.
                        CustomerSupportUtils.call(getActivity(), false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
