/*
 * Rejects null, empty and whitespace-only text, since getTrimmedLength ignores leading and
 * trailing whitespace: "  " fails while " a " passes.
 */
package com.drabelor.validation;

import android.text.TextUtils;

public class NotEmptyRule extends Rule {

    public NotEmptyRule(int errorResource, Object... errorFormatArgs) {
        super(errorResource, errorFormatArgs);
    }

    @Override
    public boolean isValid(String data) {
        return !TextUtils.isEmpty(data) && TextUtils.getTrimmedLength(data) > 0;
    }
}
