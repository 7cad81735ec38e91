/*
 * Groups static nested message types about the user: face update, referral, verification, account
 * features and preferences, bank account, profile and auth tokens. Most requests are reported by a
 * Failed and a Completed type holding an int response code, and an Available type carries the
 * loaded object. The token request works differently: success carries the tokens themselves, and
 * failure carries a code and an exception. Constructors only store their arguments, and getters
 * return them unchanged.
 */
package com.drabelor.event;

import com.drabelor.data.SFAccountFeature;
import com.drabelor.data.SFAccountPreferences;
import com.drabelor.data.SFAuthTokens;
import com.drabelor.data.SFBankAccount;
import com.drabelor.data.SFUser;

import java.util.Map;

/**
 * Declares no constructor, so Java supplies a public no-argument one. The nested classes are
 * static and need no outer instance.
 */
public class UserEvents {

    public static class FaceUpdateFailed {
        private final int mResponseCode;

        public FaceUpdateFailed(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * Has no fields, so only its type tells receivers that the face update finished.
     */
    public static class FaceUpdateCompleted {

    }

    /**
     * Keeps the email the referral was for, so a receiver can report which address failed along
     * with the code.
     */
    public static class ReferralFailed {
        private final String mEmail;
        private final int mResponseCode;

        public ReferralFailed(String email, int responseCode) {
            mEmail = email;
            mResponseCode = responseCode;
        }

        public String getEmail() {
            return mEmail;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class ReferralSent {
        private final String mEmail;

        public ReferralSent(String email) {
            mEmail = email;
        }

        public String getEmail() {
            return mEmail;
        }
    }

    public static class UserVerifyRequestFailedEvent {
        private final int mResponseCode;

        public UserVerifyRequestFailedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class UserVerifyRequestCompletedEvent {
        private final int mResponseCode;

        public UserVerifyRequestCompletedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * A marker type with no data, separate from the verify request's completed and failed events.
     */
    public static class UserVerifySubmitted {

    }

    /**
     * Holds the username and passphrase exactly as passed, with no trimming or validation here.
     */
    public static class UserVerifyEvent {
        private final String mUsername;
        private final String mPassphrase;

        public UserVerifyEvent(String username, String passphrase) {
            mUsername = username;
            mPassphrase = passphrase;
        }

        public String getUsername() {
            return mUsername;
        }

        public String getPassphrase() {
            return mPassphrase;
        }
    }

    public static class AccountFeaturesRequestFailedEvent {

        private final int mResponseCode;

        public AccountFeaturesRequestFailedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class AccountFeaturesRequestCompletedEvent {

        private final int mResponseCode;

        public AccountFeaturesRequestCompletedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * The map, keyed by String, is stored by reference and is not copied.
     */
    public static class AccountFeaturesAvailableEvent {

        private final Map<String, SFAccountFeature> mAccountFeatures;

        public AccountFeaturesAvailableEvent(Map<String, SFAccountFeature> accountFeatures) {
            mAccountFeatures = accountFeatures;
        }

        public Map<String, SFAccountFeature> getAccountFeatures() {
            return mAccountFeatures;
        }

        /**
         * Looks the id up directly in the stored map. An id that is not present yields null, and a
         * null map passed at construction makes this call throw NullPointerException.
         */
        public SFAccountFeature getAccountFeature(String id) {
            return mAccountFeatures.get(id);
        }
    }

    public static class AccountPreferencesAvailableEvent {
        private final SFAccountPreferences mAccountPreferences;

        public AccountPreferencesAvailableEvent(SFAccountPreferences accountPreferences) {
            mAccountPreferences = accountPreferences;
        }

        public SFAccountPreferences getAccountPreferences() {
            return mAccountPreferences;
        }
    }

    public static class BankAccountRequestFailedEvent {

        /**
         * The constructor, the only way to build this event, replaces the -1 start value, so the
         * getter returns the code that was passed.
         */
        private int mResponseCode = -1;

        public BankAccountRequestFailedEvent(int responseCode) {

            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class BankAccountRequestCompletedEvent {

        /**
         * The same -1 start value, which the constructor argument likewise overwrites.
         */
        private int mResponseCode = -1;

        public BankAccountRequestCompletedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class BankAccountAvailableEvent {
        private final SFBankAccount mBankAccount;

        public BankAccountAvailableEvent(SFBankAccount bankAccount) {
            mBankAccount = bankAccount;
        }

        public SFBankAccount getBankAccount() {
            return mBankAccount;
        }
    }

    public static class UserRequestFailedEvent {

        private final int mResponseCode;

        public UserRequestFailedEvent(int responseCode) {

            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class UserRequestCompletedEvent {

        private final int mResponseCode;

        public UserRequestCompletedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * Holds the user object as given, so receivers get the same reference the sender passed.
     */
    public static class UserAvailableEvent {
        private final SFUser mUser;

        public UserAvailableEvent(SFUser user) {
            mUser = user;
        }

        public SFUser getUser() {
            return mUser;
        }
    }

    /**
     * Besides the code, this event keeps the Exception reported for the failure; nothing here
     * rejects null.
     */
    public static class AuthTokensRequestFailedEvent {
        private final int mResponseCode;
        private final Exception mException;

        public AuthTokensRequestFailedEvent(int responseCode, Exception e) {
            mResponseCode = responseCode;
            mException = e;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public Exception getException() {
            return mException;
        }
    }

    /**
     * Success carries the token object itself and no response code, unlike the other completed
     * events in this class.
     */
    public static class AuthTokensRequestCompletedEvent {
        private final SFAuthTokens mTokens;

        public AuthTokensRequestCompletedEvent(SFAuthTokens tokens) {
            mTokens = tokens;
        }

        public SFAuthTokens getTokens() {
            return mTokens;
        }
    }

}
