/*
 * Defines the events for picking an amount: a changed amount, a final selection, a validation
 * error with its bounds, and a shortcut pick.
 */
package com.drabelor.event;

import android.support.annotation.NonNull;

import com.drabelor.util.SFAmount;

public class PickAmountEvents {

    public static class AmountChanged {

        private SFAmount mAmount;

        public AmountChanged(SFAmount amount) {
            // Stores what SFAmount.copy returns instead of the caller's reference; AmountSelected
            // does the same, while ShortcutAmountSelected keeps the argument itself.
            mAmount = SFAmount.copy(amount);
        }

        @NonNull
        public SFAmount getAmount() {
            return mAmount;
        }
    }

    public static class AmountSelected {

        private SFAmount mAmount;

        public AmountSelected(SFAmount amount) {
            mAmount = SFAmount.copy(amount);
        }

        @NonNull
        public SFAmount getAmount() {
            return mAmount;
        }
    }

    public static class AmountError {

        private CharSequence mErrorMessage;

        private SFAmount mAmount;

        private SFAmount mMinAmount;

        private SFAmount mMaxAmount;

        public AmountError(CharSequence errorMessage,
                SFAmount amount, SFAmount min, SFAmount max) {
            mErrorMessage = errorMessage;
            // A null amount or bound becomes SFAmount.getZero(), which keeps the @NonNull getters
            // from returning null; the error message gets no such default.
            mAmount = amount == null? SFAmount.getZero() : amount;
            mMinAmount = min == null? SFAmount.getZero() : min;
            mMaxAmount = max == null? SFAmount.getZero() : max;
        }

        public CharSequence getError() {
            return mErrorMessage;
        }

        @NonNull
        public SFAmount getAmount() {
            return mAmount;
        }

        @NonNull
        public SFAmount getMinAmount() {
            return mMinAmount;
        }

        @NonNull
        public SFAmount getMaxAmount() {
            return mMaxAmount;
        }

    }

    public static class ShortcutAmountSelected {

        private final SFAmount mAmount;

        public ShortcutAmountSelected(SFAmount amount) {
            mAmount = amount;
        }

        public SFAmount getAmount() {
            return mAmount;
        }

    }

}
