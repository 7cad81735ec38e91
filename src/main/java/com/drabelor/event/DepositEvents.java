/*
 * Defines the deposit messages: an upload success with amount and message, an upload error text, a
 * pending check deposit, and holders for velocity, maturity and count data. A velocity check for
 * an amount reports either a failure with a response code, or a completed result with a validity
 * flag and a list of error strings. Apart from that error list, each holder keeps the references
 * it is given.
 */
package com.drabelor.event;

import com.drabelor.data.SFCheckDeposit;
import com.drabelor.data.SFDepositCounts;
import com.drabelor.data.SFDepositMaturity;
import com.drabelor.data.SFDepositVelocity;
import com.drabelor.util.SFAmount;

import java.util.ArrayList;
import java.util.List;

public class DepositEvents {

    /**
     * Event fired to signal that the deposit has completed uploading.
     */
    public static class UploadCompleted {
        /** Amount of the deposit. */
        private final SFAmount mAmount;

        /** Success message. */
        private final String mMessage;

        /**
         * Constructor for UploadCompleted.
         *
         * @param amount       the amount of the deposit.
         * @param successMessage success message.
         */
        public UploadCompleted(SFAmount amount, String successMessage) {
            // Neither argument is checked, so a missing amount or message reaches receivers as
            // null.
            this.mAmount = amount;
            this.mMessage = successMessage;
        }

        public SFAmount getAmount() {
            return mAmount;
        }

        public String getSuccessMessage() {
            return mMessage;
        }
    }

    /**
     * Event fired to signal that an upload error has occurred.
     */
    public static class UploadError {
        /** Error message. */
        private final String mError;

        /**
         * Constructor for UploadError.
         *
         * @param error the error message.
         */
        public UploadError(String error) {
            this.mError = error;
        }

        public String getErrorMessage() {
            return mError;
        }
    }

    /**
     * Event carrying a pending check deposit.
     */
    public static class PendingDepositAvailableEvent {
        private final SFCheckDeposit mCheckDeposit;

        public PendingDepositAvailableEvent(SFCheckDeposit checkDeposit) {
            this.mCheckDeposit = checkDeposit;
        }

        public SFCheckDeposit getCheckDeposit() {
            return mCheckDeposit;
        }
    }

    public static class VelocityForAmountRequestFailed {

        private int mResponseCode = -1;

        public VelocityForAmountRequestFailed(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class VelocityForAmountRequestCompleted {
        /**
         * Uses its own ArrayList, so the event keeps a copy of the error elements and later
         * changes to the caller's list do not reach it.
         */
        private final List<String> mErrors = new ArrayList<>();

        private final boolean mIsValid;

        /**
         * The errors argument must not be null, because addAll on null throws
         * NullPointerException; an empty list leaves mErrors empty. Validity comes only from the
         * flag, never from whether the errors list is empty.
         */
        public VelocityForAmountRequestCompleted(boolean isValid, List<String> errors) {
            mIsValid = isValid;
            mErrors.addAll(errors);
        }

        public boolean isValid() {
            return mIsValid;
        }

        /**
         * Returns the internal list itself, so a receiver that edits it changes what other holders
         * of the same event see.
         */
        public List<String> getErrors() {
            return mErrors;
        }

    }

    /**
     * Each of the three holders below wraps one data object unchanged and adds no validation.
     */
    public static class VelocityAvailableEvent {
        private final SFDepositVelocity mDepositVelocity;

        public VelocityAvailableEvent(SFDepositVelocity depositVelocity) {
            this.mDepositVelocity = depositVelocity;
        }

        public SFDepositVelocity getDepositVelocity() {
            return mDepositVelocity;
        }
    }

    public static class MaturityAvailableEvent {
        private final SFDepositMaturity mDepositMaturity;

        public MaturityAvailableEvent(SFDepositMaturity depositMaturity) {
            this.mDepositMaturity = depositMaturity;
        }

        public SFDepositMaturity getDepositMaturity() {
            return mDepositMaturity;
        }
    }

    public static class CountsAvailableEvent {
        private final SFDepositCounts mDepositCounts;

        public CountsAvailableEvent(SFDepositCounts depositCounts) {
            this.mDepositCounts = depositCounts;
        }

        public SFDepositCounts getDepositCounts() {
            return mDepositCounts;
        }
    }
}
