package com.drabelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.drabelor.R;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;

/**
 * Confirms hiding the app's thumbnail in recent apps. A framework DialogFragment, since its
 * target is the PreferenceFragment of the settings screen; on confirm it stores the setting and
 * reports RESULT_OK to that target.
 */
public class HideThumbnailDialogFragment extends DialogFragment {

    public static HideThumbnailDialogFragment newInstance() {
        return new HideThumbnailDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.hide_thumbnail_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Session session = SessionManager.getSession(getActivity());
                        if (session != null) {
                            session.getSessionPreferences().setRecentAppsThumbnailEnabled(false);
                        }
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
