/*
 * Base dialog fragment that keeps its message in the fragment arguments, either as text or as a
 * string resource id, so the message is restored along with the fragment. Subclasses read it
 * through getMessage.
 */
package com.drabelor.app;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;

/**
 * A DialogFragment that has a textual Message component.
 */
public abstract class AbstractDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_ID = "message_id";

    /**
     * Sets the message of this dialog.
     */
    public void setMessage(CharSequence message) {
        // Existing arguments are reused so that other keys already stored there survive.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_MESSAGE, message);
        setArguments(args);
    }

    /**
     * Sets the message of this dialog by string resource.
     */
    public void setMessage(@StringRes int resId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_MESSAGE_ID, resId);
        setArguments(args);
    }

    protected CharSequence getMessage() {
        Bundle args = getArguments();
        // Literal text wins when both keys are present, and null is returned when neither is set.
        // The arguments must exist, which means a setMessage variant was called first.
        if (args.containsKey(ARG_MESSAGE)) {
            return args.getCharSequence(ARG_MESSAGE);
        } else if (args.containsKey(ARG_MESSAGE_ID)) {
            return getString(args.getInt(ARG_MESSAGE_ID));
        }

        return null;
    }
}
