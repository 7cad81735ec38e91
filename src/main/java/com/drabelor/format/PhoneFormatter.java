/*
 * Strips every non-digit from a phone string and splits the digits into groups of 3, 3 and the
 * rest. It then fills either a human pattern, such as (555) 123-4567, or a machine pattern, such
 * as 555-123-4567.
 */
package com.drabelor.format;

import java.text.MessageFormat;

public class PhoneFormatter {
    private static final MessageFormat FORMAT_HUMAN = new MessageFormat("({0}) {1}-{2}");

    private static final MessageFormat FORMAT_MACHINE = new MessageFormat("{0}-{1}-{2}");

    private PhoneFormatter() {

    }

    public static String formatForHumans(String phone) {
        String[] components = getComponents(phone);
        return FORMAT_HUMAN.format(components);
    }

    public static String formatForMachines(String phone) {
        String[] components = getComponents(phone);
        return FORMAT_MACHINE.format(components);
    }

    /**
     * With fewer than six digits a substring call throws, and that is rethrown as
     * IllegalArgumentException. Extra digits stay in the last group, so 15551234567 splits into
     * 155, 512 and 34567.
     */
    private static String[] getComponents(String phone) {
        String digits = getDigits(phone);
        try {
            return new String[] {digits.substring(0, 3), digits.substring(3, 6), digits.substring(6)};
        } catch (StringIndexOutOfBoundsException exception) {
            throw new IllegalArgumentException(String.format("Invalid phone number: %s", phone), exception);
        }
    }

    private static String getDigits(String value) {
        return value.replaceAll("\\D+", "");
    }
}
