/*
 * Confirmation preference for signing out. The dialog title is cleared at construction, and only
 * the positive button starts the sign-out; other buttons do nothing here.
 */
package com.drabelor.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.drabelor.util.ActivityUtils;

/**
 * Preference that asks for confirmation and signs out when the positive button is pressed.
 */
public class SignOutDialogPreference extends DialogPreference {

    public SignOutDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(null);
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onClick(DialogInterface dialog, int which) {
        // The context is cast to Activity, so this preference must be hosted in an Activity or the
        // cast throws ClassCastException.
        Activity activity = (Activity) getContext();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                ActivityUtils.startSignOut(activity);
                break;
        }
    }

}
