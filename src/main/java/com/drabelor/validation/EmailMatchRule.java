/*
 * Accepts non-whitespace text on both sides of an @ and no whitespace anywhere, so "a@b" passes.
 */
package com.drabelor.validation;

public class EmailMatchRule extends MatchRule {

    private static final String EMAIL_REGEX = "^\\S+@\\S+$";

    public EmailMatchRule(int errorResource, Object... errorFormatArgs) {
        super(EMAIL_REGEX, errorResource, errorFormatArgs);
    }
}
