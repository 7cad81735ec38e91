/*
 * Single-choice dialog for picking the sort order of the goals list. The ordinal of the current
 * order is stored in the arguments and used as the checked row. A tap posts a
 * GoalSortSelectedEvent on the event bus with the enum value at the tapped index, then closes the
 * dialog.
 */
package com.drabelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.widget.GoalsListAdapter;

public class GoalSortDialogFragment extends DialogFragment {
    private static final String ARG_CHECKED = "com.drabelor.arg.CHECKED";

    public static GoalSortDialogFragment newInstance(GoalsListAdapter.SortOrder checked) {
        GoalSortDialogFragment dialog = new GoalSortDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(ARG_CHECKED, checked.ordinal());

        dialog.setArguments(arguments);

        return dialog;
    }

    private DialogInterface.OnClickListener mOnItemClickedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The tapped index maps straight into SortOrder.values(), so the entries in
            // goal_sort_items must follow the enum's declaration order.
            BusProvider.post(new GoalsEvents.GoalSortSelectedEvent(GoalsListAdapter.SortOrder.values()[which]));
            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument checks the first row.
        int checked = getArguments().getInt(ARG_CHECKED, 0);

        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(R.array.goal_sort_items, checked, mOnItemClickedListener)
                .create();
    }
}
