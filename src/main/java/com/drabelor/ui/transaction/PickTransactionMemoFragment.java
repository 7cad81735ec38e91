/*
 * Fills the shared text picker with a transaction's memo. setTransaction loads the title, hint,
 * memo text from getMemoSpannable, and button label. configureEditText applies the memo color,
 * size and multi-line input, and adds a watcher that passes the live text to
 * SFTransaction.setMemoSpannable after every edit. The submit button's enabled state is not
 * touched here.
 */
package com.drabelor.ui.transaction;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

import com.drabelor.R;
import com.drabelor.data.SFTransaction;
import com.drabelor.ui.pickers.PickTextFragment;
import com.drabelor.util.ThemeUtils;

public class PickTransactionMemoFragment extends PickTextFragment {

    public void setTransaction(SFTransaction transaction) {
        setTitle(R.string.pick_memo_title);
        setHint(R.string.pick_memo_hint);
        setText(transaction.getMemoSpannable(getActivity()));
        setButtonText(R.string.btn_text_save);
    }

    @Override
    protected void configureEditText(@NonNull EditText view) {
        // The color is resolved from the current theme's textColorMemo attribute rather than a
        // fixed color.
        view.setTextColor(ThemeUtils.getColor(getActivity(), R.attr.textColorMemo));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.text_size_large));
        // MULTI_LINE lets the memo span several lines; CAP_SENTENCES capitalizes each sentence
        // start.
        view.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        view.addTextChangedListener(mMemoTextWatcher);
    }

    private TextWatcher mMemoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Receives the Editable itself, so whatever setMemoSpannable does applies to the
            // field's text in place after each change.
            SFTransaction.setMemoSpannable(getActivity(), s);
        }
    };
}
