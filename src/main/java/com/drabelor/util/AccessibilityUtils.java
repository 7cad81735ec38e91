package com.drabelor.util;

/**
 * Helpers for what screen readers say.
 */
public class AccessibilityUtils {

    private AccessibilityUtils() {
    }

    /**
     * Puts the separator between every two characters, so "1234" with " " becomes "1 2 3 4" and a
     * screen reader speaks a number digit by digit.
     */
    public static String interleave(String s, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }
}
