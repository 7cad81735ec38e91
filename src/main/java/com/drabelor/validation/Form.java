/*
 * Groups fields in insertion order. isValid validates each in turn, and at the first invalid field
 * it passes that message to a Zapper built from the zap_error layout, focuses and selects the
 * field's text, and returns false without checking later fields.
 */
package com.drabelor.validation;

import android.app.Activity;
import android.widget.EditText;

import com.drabelor.R;
import com.drabelor.widget.Zapper;

import java.util.LinkedHashSet;
import java.util.Set;

public class Form {
    private Set<Field> mFields;
    private Zapper mZapper;

    public Form(Activity activity) {
        mFields = new LinkedHashSet<Field>();
        mZapper = new Zapper.Builder(activity, R.layout.zap_error).build();
    }

    public void addField(Field field) {
        mFields.add(field);
    }

    public boolean isValid() {
        for(Field f : mFields) {
            ValidationResult result = f.validate();
            if (!result.isValid()) {
                triggerError(f.getEditText(), result.getErrorMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first failing field's message is passed on per isValid call.
     */
    private void triggerError(EditText editText, String msg) {
        mZapper.zap(msg);
        editText.requestFocus();
        editText.selectAll();
    }
}
