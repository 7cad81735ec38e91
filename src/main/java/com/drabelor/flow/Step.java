/*
 * Describes one screen of a flow: the fragment class to instantiate, its arguments, a tag for
 * lookup, whether the step ends the flow, and the bindings that move data between controller and
 * fragment. Steps are created through Step.withFragment and the Builder. They are parcelable so
 * that a controller's stack can be saved. Equality decides how controllers locate the current step
 * in their lists.
 */
package com.drabelor.flow;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Step implements Parcelable {

    private final Class<? extends Fragment> mFragmentClass;
    private final Bundle mFragmentArgs;
    private final String mTag;
    private final boolean mIsFinal;
    private final ArrayList<Binding> mBindings;

    public static Builder withFragment(@NonNull String tag,
                                       @NonNull Class<? extends Fragment> fragmentClass) {
        return new Builder(tag, fragmentClass);
    }

    private Step(Builder builder) {
        mFragmentClass = builder.mFragmentClass;
        mFragmentArgs = builder.mFragmentArgs;
        mTag = builder.mTag;
        mIsFinal = builder.mIsFinal;
        // Copied so that further bind() calls on the same builder do not change steps already
        // built.
        mBindings = new ArrayList<>(builder.mBindings);
    }

    @NonNull Class<? extends Fragment> getFragmentClass() {
        return mFragmentClass;
    }

    @Nullable Bundle getFragmentArgs() {
        return mFragmentArgs;
    }

    @NonNull public String getTag() {
        return mTag;
    }

    boolean isFinal() {
        return mIsFinal;
    }

    List<Binding> getBindings() {
        return mBindings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Step)) return false;

        Step rhs = (Step) o;
        // Fragment args are left out, so two steps that differ only in args are equal, and
        // List.indexOf finds whichever of them comes first.
        return new EqualsBuilder()
                .append(mTag, rhs.mTag)
                .append(mFragmentClass, rhs.mFragmentClass)
                .append(mIsFinal, rhs.mIsFinal)
                .append(mBindings, rhs.mBindings)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mTag)
                .append(mFragmentClass)
                .append(mIsFinal)
                .append(mBindings)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Example: tag "address" with fragment class AddressFragment gives "address
        // <AddressFragment>"; an empty tag gives just "<AddressFragment>".
        return (!TextUtils.isEmpty(mTag) ? mTag + " " : "")
                + "<" + mFragmentClass.getSimpleName() + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTag);
        // The Class object is written as a Serializable, and createFromParcel reads the fields
        // back in exactly this order.
        dest.writeSerializable(mFragmentClass);
        dest.writeBundle(mFragmentArgs);
        dest.writeInt(mIsFinal ? 1 : 0);
        dest.writeTypedList(mBindings);
    }

    public static final Creator<Step> CREATOR = new Creator<Step>() {
        @Override
        public Step createFromParcel(Parcel source) {
            String tag = source.readString();
            Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) source.readSerializable();
            // Rebuilt through the builder so that the constructor's copying of bindings also
            // applies to parcelled steps. The builder's fields are set directly because Builder is
            // a nested class.
            Builder builder = Step.withFragment(tag, fragmentClass);
            builder.mFragmentArgs = source.readBundle();
            builder.mIsFinal = source.readInt() == 1;
            // Fills the builder's empty list with bindings recreated by Binding.CREATOR.
            source.readTypedList(builder.mBindings, Binding.CREATOR);
            return builder.build();
        }

        @Override
        public Step[] newArray(int size) {
            return new Step[size];
        }
    };

    public static class Builder {

        private Class<? extends Fragment> mFragmentClass;
        private Bundle mFragmentArgs;
        private String mTag;
        private boolean mIsFinal;
        /**
         * Starts empty; each bind() call appends, and duplicates are kept.
         */
        private List<Binding> mBindings;

        /** Use {@link Step#withFragment} for instantiation */
        private Builder(@NonNull String tag,
                        @NonNull Class<? extends Fragment> fragmentClass) {
            mTag = tag;
            mFragmentClass = fragmentClass;
            mBindings = new ArrayList<>();
        }

        public Builder args(@NonNull Bundle args) {
            // Args stay null unless set here, in which case Fragment.instantiate receives null.
            mFragmentArgs = args;
            return this;
        }

        public Builder isFinal() {
            mIsFinal = true;
            return this;
        }

        public Builder bind(@NonNull String sourceKey, @NonNull String targetKey) {
            mBindings.add(new Binding(sourceKey, targetKey));
            return this;
        }

        @NonNull public Step build() {
            return new Step(this);
        }
    }
}
