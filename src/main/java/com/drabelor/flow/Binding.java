/*
 * Pairs two @BoundField keys. Syringe.inject copies the controller field keyed by the source into
 * the fragment field keyed by the target, and Syringe.extract copies it back the other way.
 * Instances are immutable and compare by both strings, so the binding lists inside Step compare by
 * content.
 */
package com.drabelor.flow;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class Binding implements Parcelable {
    private final String mSource;
    private final String mTarget;

    public Binding(@NonNull String source, @NonNull String target) {
        mSource = source;
        mTarget = target;
    }

    public String getSource() {
        return mSource;
    }

    public String getTarget() {
        return mTarget;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Binding)) return false;

        Binding rhs = (Binding) o;
        return new EqualsBuilder()
                .append(mSource, rhs.mSource)
                .append(mTarget, rhs.mTarget)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two strings that equals compares, so equal bindings share a hash.
        return new HashCodeBuilder(13, 31)
                .append(mSource)
                .append(mTarget)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The source is written before the target, and createFromParcel reads them back in this
        // same order, so the two must change together.
        dest.writeString(mSource);
        dest.writeString(mTarget);
    }

    public static final Creator<Binding> CREATOR = new Creator<Binding>() {
        @Override
        public Binding createFromParcel(Parcel source) {
            String sourceBinding = source.readString();
            String targetBinding = source.readString();
            return new Binding(sourceBinding, targetBinding);
        }

        @Override
        public Binding[] newArray(int size) {
            return new Binding[size];
        }
    };
}
