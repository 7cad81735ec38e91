/*
 * A reusable fragment with a title, an optional subtitle, one text field and a submit button.
 * Pressing the button or the keyboard's Done action hides the soft keyboard and passes the text to
 * the registered OnSaveListener. The typed text is saved and restored across recreation.
 * Subclasses adjust the field in configureEditText and can hide the button or use it directly. The
 * setters use the views directly, so they only work after onCreateView has run.
 */
package com.drabelor.ui.pickers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.util.KeyboardUtils;

/**
 * Fragment used to pick a generic text value.
 */
public class PickTextFragment extends Fragment {
    /**
     * Bundle key for the typed text in saved state.
     */
    private static final String EXTRA_TEXT = "com.drabelor.extra.TEXT";

    private TextView mPrimaryHeaderTextView;
    private TextView mSecondaryHeaderTextView;
    private EditText mEditTextView;

    private Button mSubmitButton;

    private OnSaveListener mOnSaveListener;

    public static PickTextFragment newInstance() {
        return new PickTextFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pick_text_fragment, container, false);

        // Pick out the the header, edit text and button layouts
        mPrimaryHeaderTextView = (TextView)v.findViewById(R.id.primary_header);
        mSecondaryHeaderTextView = (TextView)v.findViewById(R.id.secondary_header);
        // The subtitle starts hidden and is shown only once setSubtitle gives it non-empty text.
        mSecondaryHeaderTextView.setVisibility(View.GONE);

        mEditTextView = (EditText)v.findViewById(R.id.edit_text);
        mEditTextView.setOnEditorActionListener(mOnEditorActionListener);

        // Initialize the click listener for the submit button.
        mSubmitButton = (Button)v.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(mOnClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The text is restored before configureEditText runs, so a subclass sees the restored
        // value.
        if (savedInstanceState != null) {
            mEditTextView.setText(savedInstanceState.getString(EXTRA_TEXT));
        }

        // Configure the EditText view by the implementing class.
        configureEditText(mEditTextView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The null check skips saving when the view was never created, since the field is only
        // assigned in onCreateView.
        if (mEditTextView != null) {
            outState.putString(EXTRA_TEXT, mEditTextView.getText().toString());
        }
    }

    public void setOnSaveListener(OnSaveListener listener) {
        mOnSaveListener = listener;
    }

    /**
     * Like the other view setters, this throws a NullPointerException if called before
     * onCreateView.
     */
    public void setTitle(CharSequence text) {
        mPrimaryHeaderTextView.setText(text);
    }

    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    public void setSubtitle(CharSequence text) {
        mSecondaryHeaderTextView.setText(text);
        // Null or empty text hides the subtitle again, and so does calling with an empty string
        // resource.
        mSecondaryHeaderTextView.setVisibility(
                TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setSubtitle(int resId) {
        setSubtitle(getString(resId));
    }

    public void setHint(CharSequence text) {
        mEditTextView.setHint(text);
    }

    public void setHint(int resId) {
        mEditTextView.setHint(resId);
    }

    public void setText(CharSequence text) {
        mEditTextView.setText(text);
    }

    public void setText(int resId) {
        mEditTextView.setText(resId);
    }

    /**
     * Returns the EditText's live Editable, not a copy, and returns null before the view exists.
     */
    public CharSequence getText() {
        return mEditTextView != null ? mEditTextView.getText() : null;
    }

    public void setButtonText(CharSequence text) {
        mSubmitButton.setText(text);
    }

    public void setButtonText(int resId) {
        setButtonText(getString(resId));
    }

    /**
     * Does nothing when no listener is set, and passes a String snapshot of the current text.
     */
    protected void onSave() {
        if (mOnSaveListener != null) {
            mOnSaveListener.onSave(mEditTextView.getText().toString());
        }
    }

    // function to allow customization of the edittext, should be overridden
    protected void configureEditText(@NonNull EditText view) {
        /* Default implementation does nothing */
    }

    protected void hideSubmitButton() {
        mSubmitButton.setVisibility(View.GONE);
    }

    protected Button getSubmitButton() {
        return mSubmitButton;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the submit button is handled; clicks from any other view are ignored.
            switch (v.getId()) {
            case R.id.submit_button:
                KeyboardUtils.hideSoftKeyboard(getActivity());
                onSave();
                break;
            }
        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only IME_ACTION_DONE saves. Other actions return false, so the editor's
                    // default handling still applies to them.
                    switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        KeyboardUtils.hideSoftKeyboard(getActivity());
                        onSave();
                        handled = true;
                        break;
                    }
                    return handled;
                }
    };

    /**
     * An interface used to report when the user saves a string.
     */
    public interface OnSaveListener {
        /**
         * Receives the String snapshot passed from onSave.
         */
        public void onSave(CharSequence text);
    }
}
