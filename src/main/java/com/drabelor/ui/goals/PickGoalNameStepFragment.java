/*
 * Gets the goal name using the shared text-picker screen. Title, subtitle and button text come
 * from the arguments, falling back to default resources. The edit field is a single line with a
 * Done action and is prefilled from mName. On save, empty text shows an error; otherwise the name
 * is stored and StepCompleted and NextStepRequested are posted in that order.
 */
package com.drabelor.ui.goals;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;
import com.drabelor.ui.pickers.PickTextFragment;
import com.drabelor.widget.Zapper;

public class PickGoalNameStepFragment extends PickTextFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_BUTTON_TEXT = "button-text";
    public static final String KEY_NAME = "name";
    public static final String ARG_SUBTITLE = "subtitle";

    private static final int DEFAULT_TITLE_RES = R.string.goals_name_header;
    private static final int DEFAULT_BUTTON_TEXT_RES = R.string.btn_text_save;

    /**
     * Goal name under the name key; it prefills the field and changes only when a non-empty save
     * is made.
     */
    @BoundField(KEY_NAME) private String mName;
    private Zapper mZapper;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String title, subTitle, buttonText;
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE, getString(DEFAULT_TITLE_RES));
            subTitle = args.getString(ARG_SUBTITLE);
            buttonText = args.getString(ARG_BUTTON_TEXT, getString(DEFAULT_BUTTON_TEXT_RES));
        } else {
            title = getString(DEFAULT_TITLE_RES);
            subTitle = null;
            buttonText = getString(DEFAULT_BUTTON_TEXT_RES);
        }

        setTitle(title);
        setSubtitle(subTitle);
        // The button text defaults to the generic save label when no argument is given.
        setButtonText(buttonText);

        setHint(R.string.goal_name_hint);
        setOnSaveListener(mOnSaveListener);
        setText(mName);
        // A new Zapper is built on each onActivityCreated; the save listener uses it to show the
        // empty-name error.
        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();
    }

    @Override
    protected void configureEditText(@NonNull EditText view) {
        view.setSingleLine(true);
        view.setMaxLines(1);
        // IME_ACTION_DONE gives the keyboard a Done action instead of a newline key, matching the
        // single-line field.
        view.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private OnSaveListener mOnSaveListener = new OnSaveListener() {
        @Override
        public void onSave(CharSequence text) {
            // TextUtils.isEmpty is true for null or zero length only, so whitespace such as a
            // single space passes and is saved as the name.
            if (TextUtils.isEmpty(text)) {
                mZapper.zap(R.string.goals_error_name);
            } else {
                // mName is set before the posts, so handlers of StepCompleted see the new name.
                mName = text.toString();
                BusProvider.post(new FlowEvents.StepCompleted(PickGoalNameStepFragment.this));
                BusProvider.post(new FlowEvents.NextStepRequested());
            }
        }
    };
}
