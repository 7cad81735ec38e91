/*
 * Holds network event payloads: an abstract base that pairs a response code with a success flag
 * for subclasses in other event groups, and a Connected event that carries the active NetworkInfo.
 */
package com.drabelor.event;

import android.net.NetworkInfo;

public class NetworkEvent {


    public static abstract class RequestCompleted {
        public static final int DEFAULT_RESPONSE_CODE = -1;
        /**
         * The constructor argument replaces this -1 initializer, so the constant applies only when
         * a subclass passes it explicitly.
         */
        private int mResponseCode = DEFAULT_RESPONSE_CODE;

        private boolean mIsSuccess;

        public RequestCompleted(int responseCode, boolean isSuccess) {
            mResponseCode = responseCode;
            mIsSuccess = isSuccess;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public boolean isSuccess() {
            return mIsSuccess;
        }

    }

    public static class Connected {
        private final NetworkInfo mActiveNetwork;

        public Connected(NetworkInfo activeNetwork) {
            mActiveNetwork = activeNetwork;
        }

        public NetworkInfo getActiveNetwork() {
            return mActiveNetwork;
        }
    }
}
