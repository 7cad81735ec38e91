/*
 * Uses String.matches, which needs the regular expression to match the whole text, so \d+ accepts
 * 123 but rejects 12a.
 */
package com.drabelor.validation;

public class MatchRule extends Rule {

    private String mRegexp;

    public MatchRule(String regexp, int errorResource, Object... errorFormatArgs) {
        super(errorResource, errorFormatArgs);
        mRegexp = regexp;
    }

    @Override
    public boolean isValid(String data) {
        return data.matches(mRegexp);
    }
}
