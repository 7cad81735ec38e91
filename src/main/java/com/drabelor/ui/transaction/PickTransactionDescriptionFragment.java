/*
 * Fills the shared text picker with a transaction's description. setTransaction loads the title,
 * hint, current description, raw description as subtitle, and button label. The watcher added in
 * configureEditText keeps the submit button enabled only while the field holds non-whitespace
 * text.
 */
package com.drabelor.ui.transaction;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

import com.drabelor.R;
import com.drabelor.data.SFTransaction;
import com.drabelor.ui.pickers.PickTextFragment;

public class PickTransactionDescriptionFragment extends PickTextFragment {

    public void setTransaction(SFTransaction transaction) {
        setTitle(R.string.pick_description_title);
        setHint(R.string.pick_description_hint);
        setText(transaction.getDescription());
        setSubtitle(transaction.getRawDescription());
        setButtonText(R.string.btn_text_save);

        // Sets the initial button state from the stored description; after that, afterTextChanged
        // updates it on every edit.
        getSubmitButton().setEnabled(transaction.hasDescription());
    }

    @Override
    protected void configureEditText(@NonNull EditText view) {
        // getDimension already returns pixels, so the size unit must be COMPLEX_UNIT_PX rather
        // than the default sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.text_size_xxxlarge));
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        view.addTextChangedListener(mEmptyDescriptionTextWatcher);
    }

    private final TextWatcher mEmptyDescriptionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Enable the submit button if and only if the description text field contains a non-empty/non-whitespace value
            getSubmitButton().setEnabled(TextUtils.getTrimmedLength(s) != 0);
        }
    };
}
