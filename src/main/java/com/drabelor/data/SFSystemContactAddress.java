/*
 * Holds one postal address of a contact as an immutable value: a formatted address, a label with
 * optional custom label text, and the separate parts such as street, city, region, post code and
 * country. Instances come only from the nested Builder, whose build passes itself to the private
 * constructor; the constructor copies every field and replaces a null label with OTHER.
 * aliasSystemLabel turns an Android StructuredPostal type int into a label that can be given to
 * the Builder. equals, hashCode and the parcel write and read all cover the same ten fields, and
 * the parcel read feeds them back through the Builder in the order they were written.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Acts as the ADDRESS kind of SFSystemContact.Data and uses the formatted address as its display
 * value; the separate parts are extra and are never joined into that value.
 */
public class SFSystemContactAddress implements Parcelable, SFSystemContact.Data {

    // Data
    // ----------

    private final String mFormattedAddress;
    /**
     * Never null after construction, because the constructor swaps a null Builder label for OTHER;
     * toString relies on this.
     */
    private final SFSystemContact.Data.Label mLabel;
    /**
     * Stored and compared whatever the label is; nothing here ties it to the CUSTOM label.
     */
    private final String mCustomLabel;
    /**
     * The separate parts are kept exactly as given, with no check against mFormattedAddress, and
     * any of them may be null.
     */
    private final String mStreet;
    private final String mPoBox;
    private final String mNeighborhood;
    private final String mCity;
    private final String mRegion;
    private final String mPostCode;
    private final String mCountry;

    // Construction
    // ----------

    /** @see android.provider.ContactsContract.CommonDataKinds.StructuredPostal */
    public static SFSystemContact.Data.Label aliasSystemLabel(int systemType) {
        SFSystemContact.Data.Label alias;
        // Maps the four StructuredPostal types one to one; any other int, including values that
        // match no platform constant, reaches the default, so the result is never null.
        switch (systemType) {
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK: {
                alias = SFSystemContact.Data.Label.WORK;
                break;
            }

            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME: {
                alias = SFSystemContact.Data.Label.HOME;
                break;
            }

            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM: {
                alias = SFSystemContact.Data.Label.CUSTOM;
                break;
            }

            // The default shares the TYPE_OTHER block, so an unknown type such as 99 yields OTHER.
            default:
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER: {
                alias = SFSystemContact.Data.Label.OTHER;
                break;
            }
        }
        return alias;
    }

    private SFSystemContactAddress(Builder builder) {
        mFormattedAddress = builder.mFormattedAddress;
        // Example: a Builder with no setLabel call, or with setLabel(null), gives OTHER, so
        // getLabel and toString never see null.
        mLabel = (builder.mLabel == null ? SFSystemContact.Data.Label.OTHER : builder.mLabel);
        mCustomLabel = builder.mCustomLabel;
        mStreet = builder.mStreet;
        mPoBox = builder.mPoBox;
        mNeighborhood = builder.mNeighborhood;
        mCity = builder.mCity;
        mRegion = builder.mRegion;
        mPostCode = builder.mPostCode;
        mCountry = builder.mCountry;
    }

    // SFSystemContact.Data
    // ----------

    @Override
    public SFSystemContact.Data.Type getType() {
        return SFSystemContact.Data.Type.ADDRESS;
    }

    @Override
    public String getDisplayValue() {
        // Only the formatted string is shown, so an address built from parts alone, with no
        // formatted address, has a null display value.
        return mFormattedAddress;
    }

    // Data Fields
    // ----------

    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    @Override
    public SFSystemContact.Data.Label getLabel() {
        return mLabel;
    }

    @Override
    public String getCustomLabel() {
        return mCustomLabel;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getPoBox() {
        return mPoBox;
    }

    public String getNeighborhood() {
        return mNeighborhood;
    }

    public String getCity() {
        return mCity;
    }

    public String getRegion() {
        return mRegion;
    }

    public String getPostCode() {
        return mPostCode;
    }

    public String getCountry() {
        return mCountry;
    }

    // Equality
    // ----------

    @Override
    public boolean equals(Object o) {
        boolean equals;
        if (this == o) {
            equals = true;
        } else if (!(o instanceof SFSystemContactAddress)) {
            equals = false;
        } else {
            SFSystemContactAddress rhs = (SFSystemContactAddress) o;
            // Compares all ten fields with null-safe equality; two addresses are equal only if
            // every part matches, a null matching only a null.
            equals = new EqualsBuilder()
                    .append(mFormattedAddress, rhs.mFormattedAddress)
                    .append(mLabel, rhs.mLabel)
                    .append(mCustomLabel, rhs.mCustomLabel)
                    .append(mStreet, rhs.mStreet)
                    .append(mPoBox, rhs.mPoBox)
                    .append(mNeighborhood, rhs.mNeighborhood)
                    .append(mCity, rhs.mCity)
                    .append(mRegion, rhs.mRegion)
                    .append(mPostCode, rhs.mPostCode)
                    .append(mCountry, rhs.mCountry)
                    .isEquals();
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal addresses always share a hash;
        // HashCodeBuilder requires both seeds to be odd, which 13 and 31 are.
        return new HashCodeBuilder(13, 31)
                .append(mFormattedAddress)
                .append(mLabel)
                .append(mCustomLabel)
                .append(mStreet)
                .append(mPoBox)
                .append(mNeighborhood)
                .append(mCity)
                .append(mRegion)
                .append(mPostCode)
                .append(mCountry)
                .toHashCode();
    }

    // Object
    // ----------

    @Override
    public String toString() {
        // Example: label HOME with formatted address "1 Main St" gives "HOME/1 Main St"; a null
        // address prints as "null".
        return String.format("%s/%s", mLabel.name(), mFormattedAddress);
    }

    // Parcelable
    // ----------

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is a contract with createFromParcel: formatted address, label, custom
        // label, then street through country. Changing one side without the other shifts every
        // later field.
        dest.writeString(mFormattedAddress);
        // The label crosses as a Serializable enum rather than as a string, and createFromParcel
        // casts it back to Label.
        dest.writeSerializable(mLabel);
        dest.writeString(mCustomLabel);
        dest.writeString(mStreet);
        dest.writeString(mPoBox);
        dest.writeString(mNeighborhood);
        dest.writeString(mCity);
        dest.writeString(mRegion);
        dest.writeString(mPostCode);
        dest.writeString(mCountry);
    }

    public static final Creator<SFSystemContactAddress> CREATOR =
            new Creator<SFSystemContactAddress>() {
                @Override
                public SFSystemContactAddress createFromParcel(Parcel source) {
                    // Rebuilds through the Builder so the null-label default also applies to
                    // parcelled data; each read matches one write in writeToParcel, in the same
                    // order.
                    return new Builder()
                            .setFormattedAddress(source.readString())
                            .setLabel((Label) source.readSerializable())
                            .setCustomLabel(source.readString())
                            .setStreet(source.readString())
                            .setPoBox(source.readString())
                            .setNeighborhood(source.readString())
                            .setCity(source.readString())
                            .setRegion(source.readString())
                            .setPostCode(source.readString())
                            .setCountry(source.readString())
                            .build();
                }

                @Override
                public SFSystemContactAddress[] newArray(int size) {
                    // Makes an empty array of the given size for the parcel framework to fill.
                    return new SFSystemContactAddress[size];
                }
            };

    // Helpers
    // ----------

    public static class Builder {
        /**
         * Builder fields start null and hold whatever the setters last set; build may be called
         * with any subset of them set.
         */
        private String mFormattedAddress;
        private SFSystemContact.Data.Label mLabel;
        private String mCustomLabel;
        private String mStreet;
        private String mPoBox;
        private String mNeighborhood;
        private String mCity;
        private String mRegion;
        private String mPostCode;
        private String mCountry;

        /**
         * Each call builds a new instance from the current Builder values, so one Builder can
         * produce several addresses.
         */
        public SFSystemContactAddress build() {
            return new SFSystemContactAddress(this);
        }

        public Builder setFormattedAddress(String formattedAddress) {
            mFormattedAddress = formattedAddress;
            return this;
        }

        /**
         * null is accepted here; the constructor then stores OTHER.
         */
        public Builder setLabel(SFSystemContact.Data.Label label) {
            mLabel = label;
            return this;
        }

        public Builder setCustomLabel(String customLabel) {
            mCustomLabel = customLabel;
            return this;
        }

        public Builder setStreet(String street) {
            mStreet = street;
            return this;
        }

        public Builder setPoBox(String poBox) {
            mPoBox = poBox;
            return this;
        }

        public Builder setNeighborhood(String neighborhood) {
            mNeighborhood = neighborhood;
            return this;
        }

        public Builder setCity(String city) {
            mCity = city;
            return this;
        }

        public Builder setRegion(String region) {
            mRegion = region;
            return this;
        }

        public Builder setPostCode(String postCode) {
            mPostCode = postCode;
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }
    }
}
