/*
 * Holds payload classes for linked-account work: choosing an amount, an account or a transfer
 * schedule; creating, confirming, updating and deleting accounts; submitting and updating
 * transfers; and loading the account list. Failures pair their subject, an SFLinkedAccount or
 * SFLinkedAccountTransfer, with an int response code, while completions carry the subject alone.
 * Several events bundle more than one value, such as an account with a transfer, or inbound with
 * outbound schedules. The instances share no state; each value is fixed at construction and read
 * through getters.
 */
package com.drabelor.event;

import com.drabelor.data.SFLinkedAccount;
import com.drabelor.data.SFLinkedAccountTransfer;
import com.drabelor.data.SFTransferSchedule;
import com.drabelor.http.SFTransferSchedulesResponse;
import com.drabelor.util.SFAmount;

import java.util.Map;

public class LinkedAccountEvents {

    /**
     * Keeps the outer class a pure namespace; only its nested classes are ever constructed.
     */
    private LinkedAccountEvents() {
    }

    /**
     * Selection events carry one value and no code; the SFAmount reference is kept as passed, null
     * included.
     */
    public static class AmountSelected {
        private final SFAmount mAmount;

        public AmountSelected(SFAmount amount){
            mAmount = amount;
        }

        public SFAmount getAmount() {
            return mAmount;
        }
    }

    /**
     * Follows the same pattern as AmountSelected, for an SFLinkedAccount; nothing ties it to an
     * earlier AmountSelected, so any pairing of the two is up to the receiver.
     */
    public static class AccountSelected {
        private final SFLinkedAccount mLinkedAccount;

        public AccountSelected(SFLinkedAccount linkedAccount) {
            mLinkedAccount = linkedAccount;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }
    }

    /**
     * Transfer update and transfer submission each have their own failed/completed pair, and both
     * failure types hold the SFLinkedAccountTransfer and an unchecked code, so the class, not a
     * field, says which operation failed.
     */
    public static class TransferUpdateFailed {
        private final SFLinkedAccountTransfer mTransfer;
        private final int mResponseCode;

        public TransferUpdateFailed(SFLinkedAccountTransfer transfer, int responseCode) {
            mTransfer = transfer;
            mResponseCode = responseCode;
        }


        public SFLinkedAccountTransfer getTransfer() {
            return mTransfer;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * Success of an update carries only the transfer reference given to the constructor, with no
     * response code.
     */
    public static class TransferUpdateCompleted {
        private final SFLinkedAccountTransfer mTransfer;


        public TransferUpdateCompleted(SFLinkedAccountTransfer transfer) {
            mTransfer = transfer;
        }

        public SFLinkedAccountTransfer getTransfer() {
            return mTransfer;
        }
    }

    public static class TransferFailed {
        private final SFLinkedAccountTransfer mTransfer;
        private final int mResponseCode;

        public TransferFailed(SFLinkedAccountTransfer transfer, int responseCode) {
            mTransfer = transfer;
            mResponseCode = responseCode;
        }

        public SFLinkedAccountTransfer getTransfer() {
            return mTransfer;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class TransferCompleted {
        private final SFLinkedAccountTransfer mTransfer;

        public TransferCompleted(SFLinkedAccountTransfer transfer) {
            mTransfer = transfer;
        }

        public SFLinkedAccountTransfer getTransfer() {
            return mTransfer;
        }
    }

    /**
     * This class and SelectedTransferScheduleAvailableEvent each hold a single SFTransferSchedule
     * field; only the type separates a selection from the availability of a selected schedule.
     */
    public static class TransferScheduleSelectedEvent{

        private final SFTransferSchedule mTransferSchedule;

        public TransferScheduleSelectedEvent(SFTransferSchedule transferSchedule){
            mTransferSchedule = transferSchedule;
        }

        public SFTransferSchedule getTransferSchedule(){
            return mTransferSchedule;
        }
    }

    public static class SelectedTransferScheduleAvailableEvent {
        private final SFTransferSchedule mTransferSchedule;

        public SelectedTransferScheduleAvailableEvent(SFTransferSchedule transferSchedule) {
            mTransferSchedule = transferSchedule;
        }

        public SFTransferSchedule getTransferSchedule() {
            return mTransferSchedule;
        }
    }

    /**
     * Keeps the inbound and outbound responses as separate fields in constructor order, so
     * swapping the arguments swaps what the two getters return; either may be null, since neither
     * is checked.
     */
    public static class TransferSchedulesAvailableEvent {
        private final SFTransferSchedulesResponse mInboundSchedules;
        private final SFTransferSchedulesResponse mOutboundSchedules;

        public TransferSchedulesAvailableEvent(SFTransferSchedulesResponse inboundSchedules, SFTransferSchedulesResponse outboundSchedules) {
            mInboundSchedules = inboundSchedules;
            mOutboundSchedules = outboundSchedules;
        }

        public SFTransferSchedulesResponse getInboundSchedules() {
            return mInboundSchedules;
        }

        public SFTransferSchedulesResponse getOutboundSchedules() {
            return mOutboundSchedules;
        }
    }

    /**
     * Pairs an account with a transfer in one event, so a receiver gets both without a lookup; the
     * code does not check that the two belong together.
     */
    public static class TransferAvailable {
        private final SFLinkedAccount mLinkedAccount;
        private final SFLinkedAccountTransfer mLinkedAccountTransfer;

        public TransferAvailable(SFLinkedAccount account, SFLinkedAccountTransfer transfer) {
            mLinkedAccount = account;
            mLinkedAccountTransfer = transfer;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }

        public SFLinkedAccountTransfer getLinkedAccountTransfer() {
            return mLinkedAccountTransfer;
        }
    }

    /**
     * Announces a single account; it has no code or success flag, so it reports no outcome beyond
     * the account itself.
     */
    public static class LinkedAccountAvailableEvent {
        private final SFLinkedAccount mLinkedAccount;

        public LinkedAccountAvailableEvent(SFLinkedAccount linkedAccount) {
            mLinkedAccount = linkedAccount;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }
    }

    /**
     * The account failures, from delete through create, share this layout: the account plus an
     * unchecked int code.
     */
    public static class AccountDeleteFailed {
        private final SFLinkedAccount mLinkedAccount;
        private final int mResponseCode;

        public AccountDeleteFailed(SFLinkedAccount linkedAccount, int responseCode) {
            mLinkedAccount = linkedAccount;
            mResponseCode = responseCode;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class AccountDeleteCompleted {
        private final SFLinkedAccount mLinkedAccount;

        public AccountDeleteCompleted(SFLinkedAccount linkedAccount) {
            mLinkedAccount = linkedAccount;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }
    }

    public static class AccountUpdateFailed {
        private final SFLinkedAccount mLinkedAccount;
        private final int mResponseCode;

        public AccountUpdateFailed(SFLinkedAccount linkedAccount, int responseCode) {
            mLinkedAccount = linkedAccount;
            mResponseCode = responseCode;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class AccountUpdateCompleted {
        private final SFLinkedAccount mLinkedAccount;

        public AccountUpdateCompleted(SFLinkedAccount linkedAccount) {
            mLinkedAccount = linkedAccount;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }
    }

    public static class AccountConfirmFailed {
        private final SFLinkedAccount mLinkedAccount;
        private final int mResponseCode;

        public AccountConfirmFailed(SFLinkedAccount linkedAccount, int responseCode) {
            mLinkedAccount = linkedAccount;
            mResponseCode = responseCode;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class AccountConfirmCompleted {
        private final SFLinkedAccount mLinkedAccount;

        public AccountConfirmCompleted(SFLinkedAccount linkedAccount) {
            mLinkedAccount = linkedAccount;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }
    }

    public static class AccountCreateFailed {
        private final SFLinkedAccount mLinkedAccount;
        private final int mResponseCode;

        public AccountCreateFailed(SFLinkedAccount linkedAccount, int responseCode) {
            mLinkedAccount = linkedAccount;
            mResponseCode = responseCode;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class AccountCreateCompleted {
        private final SFLinkedAccount mLinkedAccount;

        public AccountCreateCompleted(SFLinkedAccount linkedAccount) {
            mLinkedAccount = linkedAccount;
        }

        public SFLinkedAccount getLinkedAccount() {
            return mLinkedAccount;
        }
    }

    /**
     * Unlike the contact list completions, this does not extend NetworkEvent.RequestCompleted and
     * has no success flag; its failure partner holds the same single field, so only the type marks
     * the outcome.
     */
    public static class LinkedAccountListRequestCompleteEvent {
        private final int mResponseCode;

        public LinkedAccountListRequestCompleteEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }



    /**
     * Holds only the code; among these events, only LinkedAccountListAvailableEvent carries the
     * account map.
     */
    public static class LinkedAccountListRequestFailedEvent {
        private final int mResponseCode;

        public LinkedAccountListRequestFailedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }



    /**
     * All three maps are stored as given, without copies, so the owner's later changes are visible
     * to receivers; transfers and scheduled transfers are maps of the same value type, kept apart
     * only by the argument position they were passed in.
     */
    public static class LinkedAccountListAvailableEvent {
        private final Map<String, SFLinkedAccount> mLinkedAccounts;
        private final Map<String, SFLinkedAccountTransfer> mLinkedAccountTransfers;
        private final Map<String, SFLinkedAccountTransfer> mScheduledLinkedAccountTransfers;


        public LinkedAccountListAvailableEvent(Map<String, SFLinkedAccount> accounts,
                                               Map<String, SFLinkedAccountTransfer> transfers,
                                               Map<String, SFLinkedAccountTransfer> scheduledTransfers) {
            mLinkedAccounts = accounts;
            mLinkedAccountTransfers = transfers;
            mScheduledLinkedAccountTransfers = scheduledTransfers;
        }

        public Map<String, SFLinkedAccount> getLinkedAccounts() {
            return mLinkedAccounts;
        }

        public Map<String, SFLinkedAccountTransfer> getLinkedAccountTransfers() {
            return mLinkedAccountTransfers;
        }

        /**
         * Returns the third constructor argument, scheduledTransfers.
         */
        public Map<String, SFLinkedAccountTransfer> getScheduledAccountTransfers() {
            return mScheduledLinkedAccountTransfers;
        }
    }

}
