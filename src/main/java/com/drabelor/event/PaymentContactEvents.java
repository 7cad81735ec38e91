package com.drabelor.event;

import com.drabelor.data.SFPaymentContact;

import java.util.Map;

/**
 * Holds the contact event types as nested classes. The private constructor keeps the holder itself
 * from being created.
 */
public class PaymentContactEvents {

    private PaymentContactEvents() {
    }

    /**
     * This event is sent when the list of contacts is available.
     */
    public static class ContactListAvailableEvent {

        /**
         * The map is kept by reference, not copied, so later changes made by the sender show
         * through getContacts.
         */
        private final Map<String, SFPaymentContact> mContacts;

        public ContactListAvailableEvent(Map<String, SFPaymentContact> contacts) {
            mContacts = contacts;
        }

        public Map<String, SFPaymentContact> getContacts() {
            return mContacts;
        }

    }

    /**
     * This event is sent when a contact is submitted
     */
    public static class ContactSubmitted {
    }

    /**
     * This event is sent when a contact is selected
     */
    public static class ContactSelected {

        private final SFPaymentContact mContact;

        public ContactSelected(SFPaymentContact  contact) {
            mContact = contact;
        }

        public SFPaymentContact getContact() {
            return mContact;
        }

    }

    /**
     * This event is sent when a payment contact is updated
     */
    public static class PaymentContactUpdatedEvent {

        /**
         * This field is not final, but only the constructor assigns it, so the contact is fixed
         * once the event is built.
         */
        private SFPaymentContact mPaymentContact;

        public PaymentContactUpdatedEvent(SFPaymentContact paymentContact) {
            mPaymentContact = paymentContact;
        }

        public SFPaymentContact getPaymentContact() {
            return mPaymentContact;
        }

    }

    /**
     * This event is sent when new payment contact request to create a local
     * payment contact is completed
     */
    public static class ContactCreateRequestCompletedEvent {

        /**
         * Carries both the local and the remote contact. The constructor stores the code and both
         * contacts exactly as passed, with no null checks.
         */
        private int mResponseCode = -1;
        private SFPaymentContact mLocalContact;
        private SFPaymentContact mRemoteContact;

        /**
         * The argument order is code, local, remote. Both contacts share a type, so swapping them
         * still compiles.
         */
        public ContactCreateRequestCompletedEvent(int responseCode,
                                                  SFPaymentContact localContact,
                                                  SFPaymentContact remoteContact) {
            mResponseCode = responseCode;
            mLocalContact = localContact;
            mRemoteContact = remoteContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public SFPaymentContact getLocalContact() {
            return mLocalContact;
        }

        public SFPaymentContact getRemoteContact() {
            return mRemoteContact;
        }

    }

    /**
     * This event is sent when new payment contact request to create a local
     * payment contact fails
     */
    public static class ContactCreateRequestFailedEvent {

        /**
         * Unlike the completed event, only one contact travels with the failure.
         */
        private int mResponseCode = -1;
        private SFPaymentContact mPaymentContact;

        public ContactCreateRequestFailedEvent(
                int responseCode,
                SFPaymentContact paymentContact) {
            mResponseCode = responseCode;
            mPaymentContact = paymentContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public SFPaymentContact getPaymentContact() {
            return mPaymentContact;
        }

    }

    /**
     * This event is sent when the payment contact list request completes
     */
    public static class ContactListRequestCompleteEvent {

        /**
         * The list request events carry only a code. The contact map travels separately in
         * ContactListAvailableEvent.
         */
        private int mResponseCode = -1;

        public ContactListRequestCompleteEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

    }

    /**
     * This event is sent when new payment contact list request fails
     */
    public static class ContactListRequestFailedEvent {

        private int mResponseCode = -1;

        public ContactListRequestFailedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

    }

    /**
     * This event is sent when a payment contact update request completes
     */
    public static class ContactUpdateRequestCompletedEvent {

        private int mResponseCode = -1;
        private SFPaymentContact mPaymentContact;

        public ContactUpdateRequestCompletedEvent(int responseCode, SFPaymentContact paymentContact) {
            mResponseCode = responseCode;
            mPaymentContact = paymentContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public SFPaymentContact getPaymentContact() {
            return mPaymentContact;
        }

    }

    /**
     * This event is sent when a payment contact update request fails
     */
    public static class ContactUpdateRequestFailedEvent {

        private int mResponseCode = -1;
        private SFPaymentContact mPaymentContact;

        public ContactUpdateRequestFailedEvent(int responseCode, SFPaymentContact paymentContact) {
            mResponseCode = responseCode;
            mPaymentContact = paymentContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public SFPaymentContact getPaymentContact() {
            return mPaymentContact;
        }

    }

    /**
     * This event is sent when payment contact delete request completes
     */
    public static class ContactDeleteRequestCompletedEvent {

        /**
         * Both fields are final here, unlike the request events above, so neither can change after
         * construction.
         */
        private final SFPaymentContact mContact;

        private final int mResponseCode;

        /**
         * The contact comes first and the code second, the reverse of the other events in this
         * file.
         */
        public ContactDeleteRequestCompletedEvent(SFPaymentContact contact, int responseCode) {
            mContact = contact;
            mResponseCode = responseCode;
        }

        public SFPaymentContact getContact() {
            return mContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

    }

    /**
     * This event is sent when payment contact has been deleted
     */
    public static class ContactDeleted {

        /**
         * Carries only the contact, with no response code.
         */
        private final SFPaymentContact mContact;

        public ContactDeleted(SFPaymentContact contact) {
            mContact = contact;
        }

        public SFPaymentContact getContact() {
            return mContact;
        }

    }

    /**
     * This event is sent when payment contact delete request fails
     */
    public static class ContactDeleteRequestFailedEvent {

        /**
         * Holds only the code. No contact travels with this failure, so receivers cannot tell from
         * the event which delete failed.
         */
        private int mResponseCode = -1;

        public ContactDeleteRequestFailedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

    }

}
