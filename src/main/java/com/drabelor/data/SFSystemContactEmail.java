/*
 * Holds one email address of a contact as an immutable value, with a label and optional custom
 * label text. The nested Builder collects the three fields and hands itself to the private
 * constructor, which puts OTHER in place of a missing label. aliasSystemLabel converts an Android
 * Email type int into a label. equals, hashCode and the parcel round trip each cover the same
 * three fields, and the parcel read goes back through the Builder in the order written.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SFSystemContactEmail implements Parcelable, SFSystemContact.Data {

    // Data
    // ----------

    private final String mEmailAddress;
    private final SFSystemContact.Data.Label mLabel;
    private final String mCustomLabel;

    // Construction
    // ----------

    /** @see android.provider.ContactsContract.CommonDataKinds.Email */
    static public SFSystemContact.Data.Label aliasSystemLabel(int systemType) {
        // WORK, HOME, MOBILE and CUSTOM map directly; every other int, whether a known constant or
        // not, reaches the default placed on the TYPE_OTHER branch, so the result is OTHER rather
        // than null.
        SFSystemContact.Data.Label alias;
        switch (systemType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK: {
                alias = SFSystemContact.Data.Label.WORK;
                break;
            }

            case ContactsContract.CommonDataKinds.Email.TYPE_HOME: {
                alias = SFSystemContact.Data.Label.HOME;
                break;
            }

            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE: {
                alias = SFSystemContact.Data.Label.MOBILE;
                break;
            }

            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM: {
                alias = SFSystemContact.Data.Label.CUSTOM;
                break;
            }

            default:
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER: {
                alias = SFSystemContact.Data.Label.OTHER;
                break;
            }
        }
        return alias;
    }

    private SFSystemContactEmail(Builder builder) {
        mEmailAddress = builder.mEmailAddress;
        // A Builder without setLabel, or with setLabel(null), yields OTHER, so the mLabel.name()
        // call in toString never meets null.
        mLabel = (builder.mLabel == null ? SFSystemContact.Data.Label.OTHER : builder.mLabel);
        mCustomLabel = builder.mCustomLabel;
    }

    // SFSystemContact.Data
    // ----------

    @Override
    public SFSystemContact.Data.Type getType() {
        return SFSystemContact.Data.Type.EMAIL;
    }

    @Override
    public String getDisplayValue() {
        // The display value is the address string exactly as given, with no trimming or checks.
        return mEmailAddress;
    }

    // Data Fields
    // ----------

    public String getEmailAddress() {
        return mEmailAddress;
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
        } else if (!(o instanceof SFSystemContactEmail)) {
            equals = false;
        } else {
            SFSystemContactEmail rhs = (SFSystemContactEmail) o;
            // Compares address, label and custom label null-safely; a different custom label text
            // alone makes two otherwise identical emails unequal.
            equals = new EqualsBuilder()
                    .append(mEmailAddress, rhs.mEmailAddress)
                    .append(mLabel, rhs.mLabel)
                    .append(mCustomLabel, rhs.mCustomLabel)
                    .isEquals();
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal emails share a hash; the seeds 13 and 31
        // meet HashCodeBuilder's rule that both be odd.
        return new HashCodeBuilder(13, 31)
                .append(mEmailAddress)
                .append(mLabel)
                .append(mCustomLabel)
                .toHashCode();
    }

    // Object
    // ----------

    @Override
    public String toString() {
        return String.format("%s/%s", mLabel.name(), mEmailAddress);
    }

    // Parcelable
    // ----------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel: address, then label as a Serializable, then
        // custom label.
        dest.writeString(mEmailAddress);
        dest.writeSerializable(mLabel);
        dest.writeString(mCustomLabel);
    }

    static public final Creator<SFSystemContactEmail> CREATOR =
            new Creator<SFSystemContactEmail>() {
                @Override
                public SFSystemContactEmail createFromParcel(Parcel source) {
                    // Reads back in the write order and rebuilds through the Builder, so the label
                    // default applies again.
                    return new Builder()
                            .setEmailAddress(source.readString())
                            .setLabel((Label) source.readSerializable())
                            .setCustomLabel(source.readString())
                            .build();
                }

                @Override
                public SFSystemContactEmail[] newArray(int size) {
                    return new SFSystemContactEmail[size];
                }
            };

    // Helpers
    // ----------

    public static class Builder {
        private String mEmailAddress;
        private SFSystemContact.Data.Label mLabel;
        private String mCustomLabel;

        /**
         * Returns a new instance on each call, built from the current Builder values.
         */
        public SFSystemContactEmail build() {
            return new SFSystemContactEmail(this);
        }

        public Builder setEmailAddress(String emailAddress) {
            mEmailAddress = emailAddress;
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
