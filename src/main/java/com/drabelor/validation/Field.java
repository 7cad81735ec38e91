/*
 * Binds an EditText to an ordered set of rules. validate runs them in insertion order against the
 * current text, stops at the first failure and formats that rule's string resource with its format
 * args.
 */
package com.drabelor.validation;

import android.widget.EditText;

import java.util.LinkedHashSet;
import java.util.Set;

public class Field {
    private EditText mEditText;
    /**
     * LinkedHashSet keeps insertion order and ignores the same rule instance added twice.
     */
    private Set<Rule> mRules;

    public Field(EditText editText) {
        mEditText = editText;
        mRules = new LinkedHashSet<Rule>();
    }

    public void addRule(Rule rule) {
        mRules.add(rule);
    }

    public ValidationResult validate() {
        for (Rule r : mRules) {
            if (!r.isValid(mEditText.getText().toString())) {
                String error = mEditText.getContext().getString(r.getErrorResource(), r.getErrorFormatArgs());
                return new ValidationResult(false, error);
            }
        }
        // A null message marks success.
        return new ValidationResult(true, null);
    }

    public EditText getEditText() {
        return mEditText;
    }
}
