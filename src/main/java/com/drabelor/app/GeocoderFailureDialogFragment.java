/*
 * Builds a one-button alert from a fixed error string after an address lookup finds nothing. The
 * fragment takes no arguments and OK only dismisses, so callers just show a fresh instance.
 */
package com.drabelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drabelor.R;

/**
 * Says that the address could not be found on the map.
 */
public class GeocoderFailureDialogFragment extends DialogFragment {

    public static GeocoderFailureDialogFragment newInstance() {
        return new GeocoderFailureDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.error_no_geocoder_result)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
