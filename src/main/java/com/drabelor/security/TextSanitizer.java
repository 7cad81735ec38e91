package com.drabelor.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSanitizer {

    private static final String DEFAULT_SSN_REPLACEMENT = "{Social Security Number}";
    private static final String DEFAULT_CC_REPLACEMENT = "{Credit Card Number}";

    /**
     * Three, two and four digits with at most one non-digit between groups, e.g. "123-45-6789" or
     * "123456789". The pattern is not anchored, so it also matches any nine digits inside a longer
     * run of digits.
     */
    public static final Pattern SSN_PATTERN = Pattern.compile("\\d{3}\\D?\\d{2}\\D?\\d{4}");
    /**
     * Groups of 4, 4, 4 and 3 or 4 digits with at most one non-digit between groups, e.g. "1234
     * 5678 9012 3456". Unseparated, that is 15 or 16 digits in a row.
     */
    public static final Pattern CC_PATTERN = Pattern.compile("\\d{4}\\D?\\d{4}\\D?\\d{4}\\D?\\d{3,4}");

    private TextSanitizer() {
        // added to guard against unintentional instantiation
    }

    /**
     * Removes any social security numbers from a String and replaces them with a custom String
     * @param sanitizing String to search for SSNs
     * @param replacement String to substitute for SSNs
     */
    public static String stripSocialSecurityNumbers(String sanitizing, String replacement) {
        // A null string throws NullPointerException.
        Matcher m = SSN_PATTERN.matcher(sanitizing);
        // In the replacement, "$" and "\" are read as group references and escapes, not as literal
        // text.
        return m.replaceAll(replacement);
    }

    /**
     * Removes any social security numbers from a String and replaces them with the default string
     * @param sanitizing String to search for SSNs
     */
    public static String stripSocialSecurityNumbers(String sanitizing) {
        return stripSocialSecurityNumbers(sanitizing, DEFAULT_SSN_REPLACEMENT);
    }

    /**
     * Removes any credit card numbers from a String and replaces them with a custom String
     * @param sanitizing String to search for credit card numbers
     * @param replacement String to substitute for credit card numbers
     */
    public static String stripCreditCardNumbers(String sanitizing, String replacement) {
        Matcher m = CC_PATTERN.matcher(sanitizing);
        // In the replacement, "$" and "\" are read as group references and escapes, not as literal
        // text.
        return m.replaceAll(replacement);
    }

    /**
     * Removes any credit card numbers from a String and replaces them with the default string
     * @param sanitizing String to search for credit card numbers
     */
    public static String stripCreditCardNumbers(String sanitizing) {
        return stripCreditCardNumbers(sanitizing, DEFAULT_CC_REPLACEMENT);
    }

    /**
     * Removes all social security numbers and credit card numbers from a String and replaces with
     * the default String
     * @param sanitizing String to search for social security and credit card numbers
     */
    public static String strip(String sanitizing) {
        // Card numbers first, so the SSN pattern cannot consume part of an unseparated card number
        sanitizing = stripCreditCardNumbers(sanitizing);
        return stripSocialSecurityNumbers(sanitizing);
    }

}
