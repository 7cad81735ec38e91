/*
 * Shows the support_actions string array as a list and runs the action at the tapped position.
 * Positions 0, 1 and 2 start a support message, a support call, and ManageCardActivity; any other
 * position only dismisses. The two-argument newInstance stores a subject and attachment as
 * arguments so the message starts with them. The no-argument form leaves the arguments null, so
 * the plain message overload is used.
 */
package com.drabelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.drabelor.R;
import com.drabelor.data.SFSupportAttachment;
import com.drabelor.ui.card.ManageCardActivity;
import com.drabelor.util.CustomerSupportUtils;

/**
 * Displays the list of customer support actions.
 */
public class SupportActionsDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE_SUBJECT = "com.drabelor.extra.MESSAGE_SUBJECT";
    private static final String ARG_MESSAGE_ATTACHMENT = "com.drabelor.extra.MESSAGE_ATTACHMENT";

    public static SupportActionsDialogFragment newInstance (String messageSubject, SFSupportAttachment messageAttachment) {
        SupportActionsDialogFragment fragment = new SupportActionsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE_SUBJECT, messageSubject);
        args.putParcelable(ARG_MESSAGE_ATTACHMENT, messageAttachment);
        fragment.setArguments(args);
        return fragment;
    }
    
    public static SupportActionsDialogFragment newInstance () {
        return new SupportActionsDialogFragment();
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Context themedContext = getActivity();
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(themedContext, R.layout.simple_dropdown_item_1line);
        // The order of entries in R.array.support_actions must match the case numbers in
        // mOnClickListener, because rows are dispatched by position only.
        adapter.addAll(themedContext.getResources().getStringArray(R.array.support_actions));
        builder.setAdapter(adapter, mOnClickListener);
        Dialog d = builder.create();
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    private final DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // Arguments are null only when the no-argument newInstance was used, since
                    // that factory never calls setArguments.
                    if (getArguments() != null) {
                        final String messageSubject = getArguments().getString(ARG_MESSAGE_SUBJECT);
                        final SFSupportAttachment messageAttachment = getArguments().getParcelable(ARG_MESSAGE_ATTACHMENT);
                        CustomerSupportUtils.message(getActivity(), messageSubject, messageAttachment);
                    } else {
                        CustomerSupportUtils.message(getActivity());
                    }
                    break;
                case 1:
                    CustomerSupportUtils.call(getActivity(), false);
                    break;
                case 2:
                    getActivity().startActivity(new Intent(getActivity(), ManageCardActivity.class));
                    break;
            }
            // Runs after every branch, including positions with no matching case, so any tap
            // closes the dialog.
            dialog.dismiss();
        }
    };
}
