/*
 * Holds a device contact as an immutable value: a display name, a contact Uri and sets of email,
 * phone and address entries. The nested Builder collects entries into hash sets, so entries that
 * are equal by their equals method collapse into one, and build copies those sets so later builder
 * calls leave built contacts unchanged. The list getters return new ArrayLists on each call, and
 * the Parcel code writes those lists and rebuilds the contact by feeding them back through the
 * Builder. The Data interface gives each entry a type, an optional label and display text.
 */
package com.drabelor.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SFSystemContact implements Parcelable {

    private final String mDisplayName;

    private final Uri mContactUri;

    /**
     * These are HashSets copied from the builder, so iteration order, and with it the order of the list
     * getters, is not insertion order.
     */
    private final Set<SFSystemContactEmail> mEmails;

    private final Set<SFSystemContactPhone> mPhoneNumbers;

    private final Set<SFSystemContactAddress> mAddresses;

    /**
     * Private SystemContact constructor. Use {@link Builder} to construct immutable SystemContact
     * instances.
     *
     * @param builder The {@link Builder} used to build this instance.
     */
    private SFSystemContact(Builder builder) {
        mDisplayName = builder.mDisplayName;
        mContactUri = builder.mContactUri;
        // Fresh copies keep this instance independent of its builder, which may keep adding
        // entries after build.
        mEmails = new HashSet<>(builder.mEmails);
        mPhoneNumbers = new HashSet<>(builder.mPhoneNumbers);
        mAddresses = new HashSet<>(builder.mAddresses);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getContactUri() {
        return mContactUri;
    }

    /**
     * A new list on each call, so edits to it do not reach the contact.
     */
    public ArrayList<SFSystemContactEmail> getEmails() {
        return new ArrayList<>(mEmails);
    }

    public ArrayList<SFSystemContactPhone> getPhoneNumbers() {
        return new ArrayList<>(mPhoneNumbers);
    }

    public ArrayList<SFSystemContactAddress> getAddresses() {
        return new ArrayList<>(mAddresses);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SFSystemContact)) return false;

        SFSystemContact rhs = (SFSystemContact) o;
        return new EqualsBuilder()
                .append(mDisplayName, rhs.mDisplayName)
                .append(mContactUri, rhs.mContactUri)
                .append(mEmails, rhs.mEmails)
                .append(mPhoneNumbers, rhs.mPhoneNumbers)
                .append(mAddresses, rhs.mAddresses)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // 13 is the starting value and 31 the multiplier, and HashCodeBuilder rejects even values;
        // the fields follow the same order as equals.
        return new HashCodeBuilder(13, 31)
                .append(mDisplayName)
                .append(mContactUri)
                .append(mEmails)
                .append(mPhoneNumbers)
                .append(mAddresses)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Each set is joined through its elements' toString, and String.format prints a null name
        // or Uri as the text null.
        return String.format("%s (%s): emails(%s) phones(%s) addresses(%s)",
                mDisplayName, mContactUri,
                StringUtils.join(mEmails, ", "),
                StringUtils.join(mPhoneNumbers, ", "),
                StringUtils.join(mAddresses, ", "));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDisplayName);
        dest.writeParcelable(mContactUri, 0);
        // The lists come from the set getters, so their order follows set iteration; the reader
        // must take them in this same order, emails, phones, addresses, each with its matching
        // CREATOR.
        dest.writeTypedList(this.getEmails());
        dest.writeTypedList(getPhoneNumbers());
        dest.writeTypedList(getAddresses());
    }

    public static final Creator<SFSystemContact> CREATOR = new Creator<SFSystemContact>() {
        public SFSystemContact createFromParcel(Parcel in) {
            // Rebuilds through the Builder, whose setters add each list into an empty set, so
            // duplicates collapse again and build makes fresh copies.
            return new SFSystemContact.Builder()
                    .setDisplayName(in.readString())
                    .setContactUri((Uri) in.readParcelable(Uri.class.getClassLoader()))
                    .setEmails(in.createTypedArrayList(SFSystemContactEmail.CREATOR))
                    .setPhoneNumbers(in.createTypedArrayList(SFSystemContactPhone.CREATOR))
                    .setAddresses(in.createTypedArrayList(SFSystemContactAddress.CREATOR))
                    .build();
        }

        public SFSystemContact[] newArray(int size) {
            return new SFSystemContact[size];
        }
    };

    public static class Builder {

        private String mDisplayName;
        private Uri mContactUri;
        /**
         * Hash sets drop an entry equal to one already held, so the element classes' equals and
         * hashCode decide what counts as a duplicate.
         */
        private Set<SFSystemContactEmail> mEmails = new HashSet<>();
        private Set<SFSystemContactPhone> mPhoneNumbers = new HashSet<>();
        private Set<SFSystemContactAddress> mAddresses = new HashSet<>();

        public Builder() {
        }

        public SFSystemContact build() {
            return new SFSystemContact(this);
        }

        public Builder setDisplayName(@Nullable String displayName) {
            mDisplayName = displayName;
            return this;
        }

        public Builder setContactUri(@Nullable Uri contactUri) {
            mContactUri = contactUri;
            return this;
        }

        /**
         * This adds to the entries already collected instead of replacing them, so calling it
         * twice keeps the items of both lists.
         */
        public Builder setEmails(@NonNull ArrayList<SFSystemContactEmail> items) {
            mEmails.addAll(items);
            return this;
        }

        public Builder setPhoneNumbers(@NonNull ArrayList<SFSystemContactPhone> items) {
            mPhoneNumbers.addAll(items);
            return this;
        }

        public Builder setAddresses(@NonNull ArrayList<SFSystemContactAddress> items) {
            mAddresses.addAll(items);
            return this;
        }
    }

    /**
     * Generic interface for defining info that is part of a {@link SFSystemContact}.
     */
    public static interface Data {
        public static enum Type {
            EMAIL,
            PHONE,
            ADDRESS
        }

        public static enum Label {
            CUSTOM,
            HOME,
            WORK,
            MOBILE,
            OTHER
        }

        @NonNull
        public Type getType();

        @Nullable
        public Label getLabel();

        @Nullable
        public String getCustomLabel();

        @Nullable
        public String getDisplayValue();
    }
}
