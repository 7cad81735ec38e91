/*
 * Base for validation rules: subclasses implement isValid on a field's text, while the stored
 * string resource id and format args let Field build the error message.
 */
package com.drabelor.validation;

public abstract class Rule {
    private int mErrorResource;
    /**
     * Held as passed in; a call with no format args gives an empty array.
     */
    private Object[] mErrorFormatArgs;

    public Rule(int errorResource, Object... errorFormatArgs) {
        mErrorResource = errorResource;
        mErrorFormatArgs = errorFormatArgs;
    }

    public int getErrorResource() {
        return mErrorResource;
    }

    public Object[] getErrorFormatArgs() {
        return mErrorFormatArgs;
    }

    public abstract boolean isValid(String data);
}
