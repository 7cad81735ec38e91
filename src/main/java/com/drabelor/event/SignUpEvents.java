/*
 * Defines the sign-up events. An invite token step either fails with a response code or completes
 * with the token. A sign-up either completes with the invitation, user and auth tokens or fails
 * with a response code and a list of errors.
 */
package com.drabelor.event;

import android.support.annotation.NonNull;

import com.drabelor.data.SFAuthTokens;
import com.drabelor.data.SFSignUpError;
import com.drabelor.data.SFUser;
import com.drabelor.data.SFUserInvitation;

import java.util.List;

public class SignUpEvents {

    /**
     * Private so the outer class is only a namespace for the nested events.
     */
    private SignUpEvents() {
    }

    public static class InviteTokenFailed {

        private int mResponseCode = -1;

        public InviteTokenFailed(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

    }

    public static class InviteTokenCompleted {

        private final String mInviteToken;

        public InviteTokenCompleted(@NonNull String token) {
            mInviteToken = token;
        }

        @NonNull
        public String getToken() {
            return mInviteToken;
        }

    }

    public static class SignUpCompleted {

        private final SFUserInvitation mUserInvitation;

        private final SFUser mUser;

        private final SFAuthTokens mAuth;

        public SignUpCompleted(
                @NonNull SFUserInvitation userInvitation,
                @NonNull SFUser user,
                @NonNull SFAuthTokens auth) {
            mUserInvitation = userInvitation;
            mUser = user;
            mAuth = auth;
        }

        @NonNull
        public SFUserInvitation getUserInvitation() {
            return mUserInvitation;
        }

        @NonNull
        public SFUser getUser() {
            return mUser;
        }

        @NonNull
        public SFAuthTokens getAuth() {
            return mAuth;
        }

    }

    public static class SignUpFailed {

        private int mResponseCode = -1;

        private List<SFSignUpError> mErrorMessages;

        /**
         * The error list is stored as passed, with no copy and no null check, so
         * getErrorMessages() returns that same list, possibly null.
         */
        public SignUpFailed(int responseCode, List<SFSignUpError> errorMessages) {
            mResponseCode = responseCode;
            mErrorMessages = errorMessages;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<SFSignUpError> getErrorMessages() {
            return mErrorMessages;
        }

    }

}
