/*
 * Shows a single-choice list dialog and reports the picked row to the fragment set as its target.
 * Callers create it with newInstance, then set a title and items, each either as a resource id or
 * as plain strings. All four values are written to the saved-state bundle, so a recreated fragment
 * rebuilds the same dialog. A tap sends RESULT_OK with the zero-based row under EXTRA_WHICH to the
 * target's onActivityResult. A cancel sends RESULT_CANCELED with no data.
 */
package com.drabelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.drabelor.R;

public class PickerAlertDialogFragment extends DialogFragment {

    private static final String PARAM_TITLE_RES_ID = "com.drabelor.extra.TITLE_RES_ID";
    private static final String PARAM_TITLE = "com.drabelor.extra.TITLE";
    private static final String PARAM_ITEMS_RES_ID = "com.drabelor.extra.ITEMS_RES_ID";
    private static final String PARAM_ITEMS = "com.drabelor.extra.ITEMS";

    public static final String EXTRA_WHICH = "com.drabelor.extra.WHICH";

    private String[] mItems;
    private String mTitle;
    /**
     * -1 means no resource id was given. Once an id is set, it wins over any string: calling
     * setTitle(R.string.x) and then setTitle("Hi") still shows the resource title.
     */
    private int mTitleResId = -1;
    private int mItemsResId = -1;

    public static PickerAlertDialogFragment newInstance() {
        return new PickerAlertDialogFragment();
    }

    public void setTitle(int titleResId) {
        mTitleResId = titleResId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setItems(int itemsResId) {
        mItemsResId = itemsResId;
    }

    public void setItems(String[] items) {
        mItems = items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is null on first creation. On re-creation, the restored values replace
        // whatever the setters stored.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(PARAM_TITLE);
            mItems = savedInstanceState.getStringArray(PARAM_ITEMS);
            mTitleResId = savedInstanceState.getInt(PARAM_TITLE_RES_ID);
            mItemsResId = savedInstanceState.getInt(PARAM_ITEMS_RES_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PARAM_TITLE, mTitle);
        outState.putStringArray(PARAM_ITEMS, mItems);
        outState.putInt(PARAM_TITLE_RES_ID, mTitleResId);
        outState.putInt(PARAM_ITEMS_RES_ID, mItemsResId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (mTitleResId != -1) {
            builder.setTitle(mTitleResId);
        } else {
            builder.setTitle(mTitle);
        }

        Context themedContext = getActivity();
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(themedContext, R.layout.simple_dropdown_item_1line);
        if (mItemsResId != -1) {
            // Replaces mItems with the resolved strings, so the later save stores the actual text
            // as well as the id.
            mItems = themedContext.getResources().getStringArray(mItemsResId);
        }
        // mItems goes straight to addAll, so one of the setItems overloads must have been called
        // before the dialog is built.
        adapter.addAll(mItems);
        builder.setAdapter(adapter, mOnClickListener);
        Dialog d = builder.create();
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        d.setOnCancelListener(mOnCancelListener);
        return d;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Routes fragment-level cancellation to the same listener, so the target receives
        // RESULT_CANCELED however the dialog is cancelled.
        mOnCancelListener.onCancel(dialog);
    }

    private final DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // getTargetFragment() is used without a null check, so a target fragment must be set
            // before the dialog is shown.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            dialog.dismiss();
        }
    };

    private final DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent result = new Intent();
            // which is the zero-based position of the tapped row in the item list.
            result.putExtra(EXTRA_WHICH, which);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
            dialog.dismiss();
        }
    };
}
