/*
 * Immutable outcome of validating one field: a validity flag plus an error message, which Field
 * leaves null on success.
 */
package com.drabelor.validation;

public class ValidationResult {
    private final boolean mIsValid;
    private final String mErrorMessage;

    public ValidationResult(boolean isValid, String errorMessage) {
        mIsValid = isValid;
        mErrorMessage = errorMessage;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
