/*
 * Builds a fixed-text alert from one string resource, with an OK button that only dismisses. The
 * fragment carries no arguments, so newInstance just constructs it and each recreation shows the
 * same text.
 */
package com.drabelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drabelor.R;

/**
 * Explains why an account that is not yet mature can't deposit checks.
 */
public class DepositHoldDialogFragment extends DialogFragment {

    public static DepositHoldDialogFragment newInstance() {
        return new DepositHoldDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.deposit_hold_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
