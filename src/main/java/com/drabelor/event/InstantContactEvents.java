/*
 * Groups the payload classes for instant-contact work: picking a contact or request, updating,
 * deleting, confirming, rejecting and approving contacts, sending and validating new requests,
 * fetching a single contact, and loading contact and request lists. Each failure class pairs its
 * subject with an int response code, and each completion class carries the subject alone. The list
 * events hand over keyed maps. Every value is set in a constructor and read back through getters
 * only. The classes share no state and need no call order: the producer builds an instance once
 * and consumers only read it.
 */
package com.drabelor.event;

import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFInstantContactRequest;

import java.util.Map;

public class InstantContactEvents {

    /**
     * Private, so the outer class serves only as a namespace; it is never instantiated and has no
     * members of its own, and every event is a public static nested class constructed directly.
     */
    private InstantContactEvents() {
    }

    /**
     * Stores the reference it is given without a null check, as do the other single-contact events
     * here, so getContact returns null if the creator passed null.
     */
    public static class ContactRequestSelected {
        private final SFInstantContact mContact;

        public ContactRequestSelected(SFInstantContact contact) {
            mContact = contact;
        }

        public SFInstantContact getContact() {
            return mContact;
        }
    }

    /**
     * Has the same shape as ContactRequestSelected; the two differ only by type, so a receiver
     * tells which kind of selection happened from the class it gets, not from any field.
     */
    public static class ContactSelected {
        private final SFInstantContact mContact;

        public ContactSelected(SFInstantContact contact) {
            mContact = contact;
        }

        public SFInstantContact getContact() {
            return mContact;
        }
    }
    /**
     * The failure events in this file pair the affected contact with an int code supplied by the
     * creator; the code is stored unchecked, so any int, including a negative sentinel, passes
     * through unchanged.
     */
    public static class UpdateFailed {
        private final SFInstantContact mContact;
        private final int mResponseCode;

        public UpdateFailed(SFInstantContact contact, int responseCode) {
            mContact = contact;
            mResponseCode = responseCode;
        }

        public SFInstantContact getContact() {
            return mContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * The success counterpart of UpdateFailed carries the contact alone, so success is signalled
     * by the type rather than by a code.
     */
    public static class UpdateCompleted {
        private final SFInstantContact mContact;

        public UpdateCompleted(SFInstantContact contact) {
            mContact = contact;
        }

        public SFInstantContact getContact() {
            return mContact;
        }
    }

    public static class DeleteFailed {
        private final SFInstantContact mContact;
        private final int mResponseCode;

        public DeleteFailed(SFInstantContact contact, int responseCode) {
            mContact = contact;
            mResponseCode = responseCode;
        }

        public SFInstantContact getContact() {
            return mContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class DeleteCompleted {
        private final SFInstantContact mContact;

        public DeleteCompleted(SFInstantContact contact) {
            mContact = contact;
        }

        public SFInstantContact getContact() {
            return mContact;
        }
    }

    public static class ConfirmRequestFailed {
        private final SFInstantContact mContact;
        private final int mResponseCode;

        public ConfirmRequestFailed(SFInstantContact contact, int responseCode) {
            mContact = contact;
            mResponseCode = responseCode;
        }

        public SFInstantContact getContact() {
            return mContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class ConfirmRequestCompleted {
        private final SFInstantContact mContact;

        public ConfirmRequestCompleted(SFInstantContact contact) {
            mContact = contact;
        }

        public SFInstantContact getContact() {
            return mContact;
        }
    }

    public static class RejectRequestFailed {
        private final SFInstantContact mContact;
        private final int mResponseCode;

        public RejectRequestFailed(SFInstantContact contact, int responseCode) {
            mContact = contact;
            mResponseCode = responseCode;
        }

        public SFInstantContact getContact() {
            return mContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class RejectRequestCompleted {
        private final SFInstantContact mContact;

        public RejectRequestCompleted(SFInstantContact contact) {
            mContact = contact;
        }

        public SFInstantContact getContact() {
            return mContact;
        }
    }

    public static class ApproveRequestFailed {
        private final SFInstantContact mContact;
        private final int mResponseCode;

        public ApproveRequestFailed(SFInstantContact contact, int responseCode) {
            mContact = contact;
            mResponseCode = responseCode;
        }

        public SFInstantContact getContact() {
            return mContact;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class ApproveRequestCompleted {
        private final SFInstantContact mContact;

        public ApproveRequestCompleted(SFInstantContact contact) {
            mContact = contact;
        }

        public SFInstantContact getContact() {
            return mContact;
        }
    }

    public static class ContactAvailable {
        private final SFInstantContact mContact;

        public ContactAvailable(SFInstantContact contact) {
            mContact = contact;
        }

        public SFInstantContact getContact() {
            return mContact;
        }
    }

    /**
     * Unlike the contact failures above, this carries the SFInstantContactRequest rather than an
     * SFInstantContact, so receivers must read request fields, not contact fields.
     */
    public static class NewRequestFailed {
        private final SFInstantContactRequest mContactRequest;
        private final int mResponseCode;

        public NewRequestFailed(SFInstantContactRequest contactRequest, int responseCode) {
            mContactRequest = contactRequest;
            mResponseCode = responseCode;
        }

        public SFInstantContactRequest getContactRequest() {
            return mContactRequest;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }


    public static class NewRequestCompleted {
        private final SFInstantContactRequest mContactRequest;

        public NewRequestCompleted(SFInstantContactRequest contactRequest) {
            mContactRequest = contactRequest;
        }

        public SFInstantContactRequest getContactRequest() {
            return mContactRequest;
        }
    }


    /**
     * Keeps the caller's map reference as is, with no copy or wrapper, so later changes to that
     * map by its owner show through getContactRequests, and a receiver that modifies a mutable map
     * changes the same map.
     */
    public static class ContactRequestsListAvailable {
        private final Map<String, SFInstantContact> mContactRequests;

        public ContactRequestsListAvailable(Map<String, SFInstantContact> contactRequests) {
            mContactRequests = contactRequests;
        }

        public Map<String, SFInstantContact> getContactRequests() {
            return mContactRequests;
        }
    }

    /**
     * Follows the same storage rule as ContactRequestsListAvailable: the keyed map is shared, not
     * copied, and the String key type is all the code fixes about the keys.
     */
    public static class ContactsListAvailable {
        private final Map<String, SFInstantContact> mContacts;

        public ContactsListAvailable(Map<String, SFInstantContact> contacts) {
            mContacts = contacts;
        }

        public Map<String, SFInstantContact> getContacts() {
            return mContacts;
        }
    }

    /**
     * Inherits the response code and success flag from NetworkEvent.RequestCompleted and adds
     * nothing, so receivers can tell this list request's completion from other request completions
     * only by its type.
     */
    public static class ContactRequestsRequestCompleted extends NetworkEvent.RequestCompleted {
        public ContactRequestsRequestCompleted(int responseCode, boolean isSuccess) {
            super(responseCode, isSuccess);
        }
    }

    public static class ContactsRequestCompleted extends NetworkEvent.RequestCompleted {
        public ContactsRequestCompleted(int responseCode, boolean isSuccess) {
            super(responseCode, isSuccess);
        }
    }

    /**
     * Carries only the id string, not a contact object, so a receiver matching the failure to a
     * contact has to look it up by that id.
     */
    public static class FetchFailed {
        private final String mContactId;
        private final int mResponseCode;

        public FetchFailed(String contactId, int responseCode) {
            mContactId = contactId;
            mResponseCode = responseCode;
        }

        public String getContactId() {
            return mContactId;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class FetchCompleted {
        private final SFInstantContact mContact;

        public FetchCompleted(SFInstantContact contact) {
            mContact = contact;
        }

        public SFInstantContact getContact() {
            return mContact;
        }
    }

    /**
     * The failure counterpart of ValidationCompleted holds just the request and the code, with no
     * validity flag or name.
     */
    public static class ValidationFailed{
        private final SFInstantContactRequest mContactRequest;
        private final int mResponseCode;

        public ValidationFailed(SFInstantContactRequest contactRequest, int responseCode) {
            mContactRequest = contactRequest;
            mResponseCode = responseCode;
        }

        public SFInstantContactRequest getContactRequest() {
            return mContactRequest;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * Completion does not imply a valid request, because isValid is a separate flag that a
     * receiver must check; name and responseCode are stored exactly as passed, with name null
     * whenever the creator supplies null.
     */
    public static class ValidationCompleted {
        private final SFInstantContactRequest mContactRequest;
        private final boolean mIsValid;
        private final String mName;
        private final int mResponseCode;

        public ValidationCompleted(SFInstantContactRequest contactRequest, boolean isValid, String name, int responseCode) {
            mContactRequest = contactRequest;
            mIsValid = isValid;
            mName = name;
            mResponseCode = responseCode;
        }

        public SFInstantContactRequest getContactRequest() {
            return mContactRequest;
        }

        public boolean isValid() {
            return mIsValid;
        }

        public String getName() {
            return mName;
        }


        public int getResponseCode() {
            return mResponseCode;
        }
    }
}
