/*
 * Reports the outcome of an image processing step as a success flag plus the destination Uri,
 * inside an outer class that the private constructor keeps from being instantiated.
 */
package com.drabelor.event;

import android.net.Uri;

public class ImageEvents {

    private ImageEvents() {}

    public static class ImageProcessCompleted {

        private boolean mIsSuccess;
        public Uri mDestinationUri;

        public ImageProcessCompleted(boolean isSuccess, final Uri destinationUri) {
            this.mIsSuccess = isSuccess;
            this.mDestinationUri = destinationUri;
        }

        public boolean isSuccess() {
            return this.mIsSuccess;
        }

        public Uri getDestinationUri() {
            return mDestinationUri;
        }
    }
}
