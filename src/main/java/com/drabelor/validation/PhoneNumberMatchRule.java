/*
 * Strips every non-digit, then accepts ten digits, or eleven starting with 1. For example, "(555)
 * 123-4567" leaves 5551234567 and passes.
 */
package com.drabelor.validation;

public class PhoneNumberMatchRule extends Rule {

    public PhoneNumberMatchRule(int errorResource, Object... errorFormatArgs) {
        super(errorResource, errorFormatArgs);
    }

    @Override
    public boolean isValid(String data) {
        final String digitsOnly = getDigits(data);
        final int digitCount = digitsOnly.length();
        return (digitCount == 10 || (digitCount == 11 && digitsOnly.startsWith("1")));
    }

    private String getDigits(String data) {
        // \D matches any single non-digit character.
        return data.replaceAll("\\D", "");
    }
}
