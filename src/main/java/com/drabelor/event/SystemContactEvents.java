/*
 * Defines four static nested value types. Three pair a picked system contact with one address,
 * phone or email taken from it, and the fourth pairs a display name with a contact Uri. Each
 * stores its constructor arguments in final fields and returns them through getters, with no
 * checks, so null arguments reach whoever reads them unchanged.
 */
package com.drabelor.event;

import android.net.Uri;

import com.drabelor.data.SFSystemContact;
import com.drabelor.data.SFSystemContactAddress;
import com.drabelor.data.SFSystemContactEmail;
import com.drabelor.data.SFSystemContactPhone;

public class SystemContactEvents {

    /**
     * Private and empty, so the outer class cannot be instantiated and serves only as a namespace
     * for the nested types.
     */
    private SystemContactEvents() {

    }

    /**
     * Both references are kept exactly as given and are not copied.
     */
    public static class AddressSelected {
        private final SFSystemContact mContact;
        private final SFSystemContactAddress mAddress;

        public AddressSelected(SFSystemContact contact, SFSystemContactAddress address) {
            mContact = contact;
            mAddress = address;
        }

        public SFSystemContact getContact() {
            return mContact;
        }

        public SFSystemContactAddress getAddress() {
            return mAddress;
        }
    }

    public static class PhoneSelected {
        private final SFSystemContact mContact;
        private final SFSystemContactPhone mPhone;

        public PhoneSelected(SFSystemContact contact, SFSystemContactPhone phone) {
            mContact = contact;
            mPhone = phone;
        }

        public SFSystemContact getContact() {
            return mContact;
        }

        public SFSystemContactPhone getPhone() {
            return mPhone;
        }
    }

    public static class EmailSelected {
        private final SFSystemContact mContact;
        private final SFSystemContactEmail mEmail;

        public EmailSelected(SFSystemContact contact, SFSystemContactEmail email) {
            mContact = contact;
            mEmail = email;
        }

        public SFSystemContact getContact() {
            return mContact;
        }

        public SFSystemContactEmail getEmail() {
            return mEmail;
        }
    }

    /**
     * Unlike the other three, this type carries no contact object, only a display name and a Uri.
     */
    public static class ContactSelected {
        private final String mDisplayName;
        private final Uri mContactUri;

        public ContactSelected(String displayName, Uri contactUri) {
            mDisplayName = displayName;
            mContactUri = contactUri;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public Uri getContactUri() {
            return mContactUri;
        }
    }

}
