/*
 * Shows a single-choice list of recurrence labels given by the caller, with one position
 * pre-checked. The tapped position is posted on the event bus as a PaymentRecurrenceSelectedEvent,
 * and the dialog then closes.
 */
package com.drabelor.ui.payments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentEvents;
import com.segment.analytics.Analytics;

public class PaymentRecurrenceDialogFragment extends DialogFragment {

    /**
     * The choices and the checked index are kept in the arguments, so the dialog can rebuild
     * itself after recreation. The index is a position in choices.
     */
    public static PaymentRecurrenceDialogFragment newInstance(String[] choices, int checked) {
        PaymentRecurrenceDialogFragment fragment = new PaymentRecurrenceDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("choices", choices);
        args.putInt("checked", checked);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Analytics.with(getActivity()).screen("","PaymentRecurrence");
        final Bundle args = getArguments();
        String[] choices = args.getStringArray("choices");
        int checked = args.getInt("checked");

        // The adapter supplies one-line rows from the app's own dropdown layout for the labels.
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_dropdown_item_1line);
        adapter.addAll(choices);

        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is posted before dismissing, so a tap on the second label
                        // posts 1; the receiver maps it back to its own choices array.
                        BusProvider.getInstance().post(new PaymentEvents.PaymentRecurrenceSelectedEvent(which));
                        dismiss();
                    }
                })
                .create();
    }
}
