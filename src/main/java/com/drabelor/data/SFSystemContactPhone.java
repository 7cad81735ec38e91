/*
 * Holds one phone number of a contact as an immutable value, with a label and optional custom
 * label text. Values are set on the nested Builder, whose build passes it to the private
 * constructor, where a missing label becomes OTHER. aliasSystemLabel turns an Android Phone type
 * int into a label, folding the platform's many phone types into five labels. equals, hashCode and
 * the parcel write and read all use the same three fields in the same order.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SFSystemContactPhone implements Parcelable, SFSystemContact.Data {

    // Data
    // ----------

    private final String mPhoneNumber;
    private final SFSystemContact.Data.Label mLabel;
    private final String mCustomLabel;

    // Construction
    // ----------

    /** @see android.provider.ContactsContract.CommonDataKinds.Phone */
    static public SFSystemContact.Data.Label aliasSystemLabel(int systemType) {
        // Only HOME, MOBILE, WORK and CUSTOM get their own branch; other Phone types, such as
        // Phone.TYPE_FAX_WORK or Phone.TYPE_PAGER, go to the default, which shares the TYPE_OTHER
        // block and returns OTHER.
        SFSystemContact.Data.Label alias;
        switch (systemType) {
            case Phone.TYPE_HOME: {
                alias = SFSystemContact.Data.Label.HOME;
                break;
            }

            case Phone.TYPE_MOBILE: {
                alias = SFSystemContact.Data.Label.MOBILE;
                break;
            }

            case Phone.TYPE_WORK: {
                alias = SFSystemContact.Data.Label.WORK;
                break;
            }

            case Phone.TYPE_CUSTOM: {
                alias = SFSystemContact.Data.Label.CUSTOM;
                break;
            }

            default:
            case Phone.TYPE_OTHER: {
                alias = SFSystemContact.Data.Label.OTHER;
                break;
            }
        }
        return alias;
    }

    private SFSystemContactPhone(Builder builder) {
        mPhoneNumber = builder.mPhoneNumber;
        // A null Builder label becomes OTHER, which keeps mLabel non-null for toString.
        mLabel = (builder.mLabel == null ? SFSystemContact.Data.Label.OTHER : builder.mLabel);
        mCustomLabel = builder.mCustomLabel;
    }

    // SFSystemContact.Data
    // ----------

    @Override
    public SFSystemContact.Data.Type getType() {
        return SFSystemContact.Data.Type.PHONE;
    }

    @Override
    public String getDisplayValue() {
        // The number is shown exactly as stored; nothing here formats or normalises it.
        return mPhoneNumber;
    }

    // Data Fields
    // ----------

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public SFSystemContact.Data.Label getLabel() {
        return mLabel;
    }

    @Override
    public String getCustomLabel() {
        return mCustomLabel;
    }

    // Equality
    // ----------

    @Override
    public boolean equals(Object o) {
        boolean equals;
        if (this == o) {
            equals = true;
        } else if (!(o instanceof SFSystemContactPhone)) {
            equals = false;
        } else {
            SFSystemContactPhone rhs = (SFSystemContactPhone) o;
            // Compares number, label and custom label null-safely; the number text is compared as
            // is, so "+1 555" and "1555" count as different.
            equals = new EqualsBuilder()
                    .append(mPhoneNumber, rhs.mPhoneNumber)
                    .append(mLabel, rhs.mLabel)
                    .append(mCustomLabel, rhs.mCustomLabel)
                    .isEquals();
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes the fields that equals compares, in the same order, with the odd seeds
        // HashCodeBuilder requires.
        return new HashCodeBuilder(13, 31)
                .append(mPhoneNumber)
                .append(mLabel)
                .append(mCustomLabel)
                .toHashCode();
    }

    // Object
    // ----------

    @Override
    public String toString() {
        return String.format("%s/%s", mLabel.name(), mPhoneNumber);
    }

    // Parcelable
    // ----------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads these fields back in this same order; the label crosses as a
        // Serializable enum.
        dest.writeString(mPhoneNumber);
        dest.writeSerializable(mLabel);
        dest.writeString(mCustomLabel);
    }

    static public final Creator<SFSystemContactPhone> CREATOR =
            new Creator<SFSystemContactPhone>() {
                @Override
                public SFSystemContactPhone createFromParcel(Parcel source) {
                    // Rebuilding through the Builder applies the OTHER default again if the
                    // parcelled label was null.
                    return new Builder()
                            .setPhoneNumber(source.readString())
                            .setLabel((Label) source.readSerializable())
                            .setCustomLabel(source.readString())
                            .build();
                }

                @Override
                public SFSystemContactPhone[] newArray(int size) {
                    return new SFSystemContactPhone[size];
                }
            };

    // Helpers
    // ----------

    public static class Builder {
        private String mPhoneNumber;
        private SFSystemContact.Data.Label mLabel;
        private String mCustomLabel;

        /**
         * Each call returns a new instance from the current Builder values.
         */
        public SFSystemContactPhone build() {
            return new SFSystemContactPhone(this);
        }

        public Builder setPhoneNumber(String phoneNumber) {
            mPhoneNumber = phoneNumber;
            return this;
        }

        public Builder setLabel(SFSystemContact.Data.Label label) {
            mLabel = label;
            return this;
        }

        public Builder setCustomLabel(String customLabel) {
            mCustomLabel = customLabel;
            return this;
        }
    }
}
