/*
 * Collects the card-related messages: a card map, and a request result that reuses
 * NetworkEvent.RequestCompleted. It also holds the entered card details and PIN, plus completed
 * and failed pairs for activate, block, unblock and PIN reset, each carrying only an int response
 * code. Only CardDetailsSelectedEvent checks its input; every other class stores what it is given.
 * The dismiss class has no fields, so it carries meaning by its type alone.
 */
package com.drabelor.event;

import com.drabelor.data.SFCard;

import java.util.Map;

public class CardEvents {

    public static class CardsAvailable {

        /**
         * Keys are Strings mapped to SFCard, and the map reference is stored as passed rather than
         * copied.
         */
        private final Map<String, SFCard> mCards;

        public CardsAvailable(Map<String, SFCard> cards) {
            this.mCards = cards;
        }

        public Map<String, SFCard> getCards() {
            return mCards;
        }
    }

    /**
     * Adds no state; the response code and success flag go straight to the
     * NetworkEvent.RequestCompleted constructor.
     */
    public static class CardsCompleted extends NetworkEvent.RequestCompleted {

        public CardsCompleted(int responseCode, boolean isSuccess) {
            super(responseCode, isSuccess);
        }
    }
    public static class CardDetailsSelectedEvent {
        private final int mExpirationMonth;
        private final int mExpirationYear;
        private final String mIndent;
        private final String mPin;

        /**
         * Stores all four values first, then validates in the order month, year, indent, pin. It
         * throws IllegalArgumentException at the first failure, so a bad month is reported even if
         * the PIN is also wrong.
         */
        public CardDetailsSelectedEvent(int expirationMonth, int expirationYear,
                                        String indent, String pin) {
            this.mExpirationMonth = expirationMonth;
            this.mExpirationYear = expirationYear;
            this.mIndent = indent;
            this.mPin = pin;

            // Basic input validation.
            if (mExpirationMonth < 1 || mExpirationMonth > 12) {
                throw new IllegalArgumentException(
                        String.format("invalid expirationMonth %d", expirationMonth));
            }
            // The year must have four digits, 1000 to 9999, so a two-digit year such as 25 is
            // rejected rather than read as a full year.
            if (mExpirationYear < 1000 || mExpirationYear > 9999) {
                throw new IllegalArgumentException(
                        String.format("invalid expirationYear %d", expirationYear));
            }
            // A null indent or pin is not checked first, so length() on it throws
            // NullPointerException instead of IllegalArgumentException. Both must be exactly 4
            // Java chars long, and nothing checks that they are digits.
            if (mIndent.length() != 4) {
                throw new IllegalArgumentException(
                        String.format("indent was length %d, expected length 4", indent.length()));
            }
            if (mPin.length() != 4) {
                throw new IllegalArgumentException(
                        String.format("pin was length %d, expected length 4", pin.length()));
            }
        }

        public int getExpirationMonth() {
            return mExpirationMonth;
        }

        public int getExpirationYear() {
            return mExpirationYear;
        }

        public String getIndent() {
            return mIndent;
        }

        public String getPin() {
            return mPin;
        }
    }

    public static class PinSelectedEvent {
        private final String mPin;

        /**
         * Unlike CardDetailsSelectedEvent, this class stores the PIN without any length or null
         * check.
         */
        public PinSelectedEvent(String pin) {
            mPin = pin;
        }

        public String getPin() {
            return mPin;
        }
    }

    /**
     * The activate, block, unblock and reset-PIN pairs below differ only in type; each carries
     * just the response code, so receivers tell the outcome apart by which class arrives.
     */
    public static class ActivateCardCompletedEvent {

        private final int mResponseCode;

        public ActivateCardCompletedEvent(int responseCode) {
            this.mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class ActivateCardFailedEvent {

        private final int mResponseCode;

        public ActivateCardFailedEvent(int responseCode) {
            this.mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class ActivateCardDismissEvent {

        public ActivateCardDismissEvent() {
            // nothing to hold
        }
    }

    public static class BlockCardCompletedEvent {

        private final int mResponseCode;

        public BlockCardCompletedEvent(int responseCode) {
            this.mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class BlockCardFailedEvent {

        private final int mResponseCode;

        public BlockCardFailedEvent(int responseCode) {
            this.mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class UnblockCardCompletedEvent {

        private final int mResponseCode;

        public UnblockCardCompletedEvent(int responseCode) {
            this.mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class UnblockCardFailedEvent {

        private final int mResponseCode;

        public UnblockCardFailedEvent(int responseCode) {
            this.mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class ResetPinCompletedEvent {

        private final int mResponseCode;

        public ResetPinCompletedEvent(int responseCode) {
            this.mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class ResetPinFailedEvent {

        private final int mResponseCode;

        public ResetPinFailedEvent(int responseCode) {
            this.mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }
}
