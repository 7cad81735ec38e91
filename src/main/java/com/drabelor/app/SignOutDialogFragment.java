/*
 * Builds a confirmation alert whose message is a string resource id chosen by the caller and kept
 * in the fragment arguments. The sign-out button passes the hosting activity to
 * ActivityUtils.startSignOut, and Cancel only dismisses.
 */
package com.drabelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drabelor.R;
import com.drabelor.util.ActivityUtils;

/**
 * Asks before signing out, with a message that says why the caller offers it.
 */
public class SignOutDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE_RES = "com.drabelor.extra.MESSAGE_RES";

    /**
     * Putting the resource id in the arguments rather than a field lets the framework restore it
     * when it recreates the fragment, for example after rotation.
     */
    public static SignOutDialogFragment newInstance(int messageRes) {
        SignOutDialogFragment fragment = new SignOutDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_RES, messageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when the key is absent, and only newInstance sets it, so create
        // the fragment through newInstance.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_MESSAGE_RES))
                .setPositiveButton(R.string.menu_title_sign_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityUtils.startSignOut(getActivity());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
