/*
 * Wraps the number of pending deposits as an immutable value. It is created through its Builder
 * from a JSON object's "pending" field, from a Parcel, or by setting the count directly.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFDepositCounts implements Parcelable {

	public final static Parcelable.Creator<SFDepositCounts> CREATOR = new Parcelable.Creator<SFDepositCounts>() {
		public SFDepositCounts createFromParcel(Parcel in) {
			// The single int read here is the one writeToParcel writes.
			SFDepositCounts counts = (new Builder())
				.setPending(in.readInt())
				.build();
			return counts;
		}

		public SFDepositCounts[] newArray(int size) {
			return new SFDepositCounts[size];
		}
	};

	private final int mPending;

	private SFDepositCounts(SFDepositCounts.Builder builder) {
		mPending = builder.mPending;
	}

	public int getPending() {
		return mPending;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d pending deposits", mPending);
	}

	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) return true;
		if (!(rhs instanceof SFDepositCounts)) return false;
		SFDepositCounts other = (SFDepositCounts) rhs;
		// Equality and the hash both rest on the pending count alone.
		return new EqualsBuilder()
			.append(mPending, other.mPending)
			.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(13, 31)
			.append(mPending)
			.toHashCode();
	}

	/**
	 * Parcelable Implementation
	 */

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mPending);
	}

	public static class Builder {

		/**
		 * Stays 0 when setPending is never called.
		 */
		private int mPending;

		public Builder() {}

		public Builder(JSONObject json) throws JSONException {
			// "pending" is required; getInt throws JSONException when it is missing or cannot be
			// coerced to an int.
			setPending(json.getInt("pending"));
		}

		public SFDepositCounts build() {
			return new SFDepositCounts(this);
		}

		public Builder setPending(int pending) {
			mPending = pending;
			return this;
		}
	}
}
