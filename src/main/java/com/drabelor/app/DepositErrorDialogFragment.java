package com.drabelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drabelor.R;

/**
 * Shows why a check deposit failed. The message is kept in the arguments, so a recreated dialog
 * still shows it.
 */
public class DepositErrorDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "com.drabelor.extra.MESSAGE";

    public static DepositErrorDialogFragment newInstance() {
        DepositErrorDialogFragment fragment = new DepositErrorDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Call before show(). With no message the server's default failure text is shown.
     */
    public void setMessage(String message) {
        getArguments().putString(ARG_MESSAGE, message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(ARG_MESSAGE);
        return new AlertDialog.Builder(getActivity())
                .setMessage(message != null ? message : getString(R.string.rdc_default_failure_message))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
