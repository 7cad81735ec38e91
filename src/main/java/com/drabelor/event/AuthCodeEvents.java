/*
 * Defines two auth-code messages: one carrying the entered code as a CharSequence, and one with no
 * fields that stands for a resend request by its type alone.
 */
package com.drabelor.event;

public class AuthCodeEvents {

    public static class CodeEntered {

        private final CharSequence mAuthCode;

        public CodeEntered(CharSequence authCode) {
            this.mAuthCode = authCode;
        }

        public CharSequence getAuthCode() {
            return this.mAuthCode;
        }
    }

    public static class ResendCode {

        public ResendCode() {
            // nothing to hold
        }
    }
}
