/*
 * Defines payload classes for instant transfers: remaining and maximum limit lookups, fetching one
 * transfer, and submitting a transfer. Each operation has a failure class that holds an int
 * response code, plus the request or id when there is one. Each has a success class that holds the
 * resulting SFInstantVelocityLimits or SFInstantTransfer. The classes share no state and need no
 * call order, and every value is set in a constructor and read through a getter.
 */
package com.drabelor.event;

import com.drabelor.data.SFInstantTransfer;
import com.drabelor.data.SFInstantTransferRequest;
import com.drabelor.data.SFInstantVelocityLimits;

public class InstantTransferEvents {

    private InstantTransferEvents() {
    }

    /**
     * The limits failures carry only the code, with no request or id, so a receiver learns which
     * lookup failed only from the class it gets.
     */
    public static class RemainingLimitsFailed {

        private final int mResponseCode;

        public RemainingLimitsFailed(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * mLimits is assigned once in the constructor and has no setter, so after construction it
     * stays as fixed as the final fields elsewhere.
     */
    public static class RemainingLimitsAvailable {

        private SFInstantVelocityLimits mLimits;

        public RemainingLimitsAvailable(SFInstantVelocityLimits limits) {
            mLimits = limits;
        }

        public SFInstantVelocityLimits getLimits() {
            return mLimits;
        }
    }

    public static class MaxLimitsFailed {

        private final int mResponseCode;

        public MaxLimitsFailed(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class MaxLimitsAvailable{
        private final SFInstantVelocityLimits mLimits;

        public MaxLimitsAvailable(SFInstantVelocityLimits limits) {
            mLimits = limits;
        }

        public SFInstantVelocityLimits getLimits() {
            return mLimits;
        }
    }

    public static class FetchTransferFailed {
        private final String mTransferId;
        private final int mResponseCode;

        public FetchTransferFailed(String transferId, int responseCode) {
            mTransferId = transferId;
            mResponseCode = responseCode;
        }

        public String getTransferId() {
            return mTransferId;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class FetchTransferCompleted {
        private final SFInstantTransfer mTransfer;

        public FetchTransferCompleted(SFInstantTransfer transfer) {
            mTransfer = transfer;
        }

        public SFInstantTransfer getTransfer() {
            return mTransfer;
        }
    }

    /**
     * Carries the submitted SFInstantTransferRequest, while TransferCompleted carries an
     * SFInstantTransfer, so receivers read different types on the two paths; mResponseCode
     * likewise has no setter after construction.
     */
    public static class TransferFailed {
        private final SFInstantTransferRequest mTransferRequest;
        private int mResponseCode;

        public TransferFailed(SFInstantTransferRequest transferRequest, int responseCode) {
            mTransferRequest = transferRequest;
            mResponseCode = responseCode;
        }

        public SFInstantTransferRequest getTransferRequest() {
            return mTransferRequest;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class TransferCompleted {

        private final SFInstantTransfer mTransfer;

        public TransferCompleted(SFInstantTransfer transfer) {
            mTransfer = transfer;
        }

        public SFInstantTransfer getTransfer() {
            return mTransfer;
        }
    }
}
