/*
 * Describes whether an account is mature, along with when it was activated and when it matures, as
 * an immutable value built from JSON, a Parcel or the Builder setters. The JSON timestamps are
 * read as milliseconds since the epoch. The two dates travel through a Parcel as Serializable
 * objects.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFDepositMaturity implements Parcelable {

	public final static Parcelable.Creator<SFDepositMaturity> CREATOR = new Parcelable.Creator<SFDepositMaturity>() {
		public SFDepositMaturity createFromParcel(Parcel in) {
			// Fills the builder fields directly, in writeToParcel's order: the flag as an int,
			// then the activation and maturity dates.
			Builder builder = new Builder();
			builder.mIsMature = in.readInt() != 0;
			builder.mDateActivatedOn = (Date) in.readSerializable();
			builder.mDateMaturesOn = (Date) in.readSerializable();
			return builder.build();
		}

		public SFDepositMaturity[] newArray(int size) {
			return new SFDepositMaturity[size];
		}
	};

	private final boolean mIsMature;
	private final Date mDateActivatedOn;
	private final Date mDateMaturesOn;

	public SFDepositMaturity(Builder builder) {
		mIsMature = builder.mIsMature;
		mDateActivatedOn = builder.mDateActivatedOn;
		mDateMaturesOn = builder.mDateMaturesOn;
	}

	public boolean isMature() {
		return mIsMature;
	}

	public Date getDateActivatedOn() {
		// Returns a copy so a caller changing the Date cannot alter this object; throws
		// NullPointerException if the date was never set.
		return new Date(mDateActivatedOn.getTime());
	}

	public Date getDateMaturesOn() {
		return new Date(mDateMaturesOn.getTime());
	}

	@Override
	public String toString() {
		// The maturity date is shown only while the account is not yet mature; both dates print
		// through Date.toString.
		if (mIsMature) {
			return String.format("Account is mature, activated on %s", mDateActivatedOn);
		} else {
			return  String.format("Account activated on %s, matures on %s", mDateActivatedOn, mDateMaturesOn);
		}
	}

	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) return true;
		if (!(rhs instanceof SFDepositMaturity)) return false;
		SFDepositMaturity other = (SFDepositMaturity) rhs;
		return new EqualsBuilder()
    		.append(mIsMature, other.mIsMature)
    		.append(mDateActivatedOn, other.mDateActivatedOn)
    		.append(mDateMaturesOn, other.mDateMaturesOn)
    		.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(13, 31)
    		.append(mIsMature)
    		.append(mDateActivatedOn)
    		.append(mDateMaturesOn)
    		.toHashCode();
	}

	/**
	 * Parcelable Implementation
	 */

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mIsMature ? 1 : 0);
		out.writeSerializable(mDateActivatedOn);
		out.writeSerializable(mDateMaturesOn);
	}

	public static class Builder {

		private boolean mIsMature;
		private Date mDateActivatedOn;
		private Date mDateMaturesOn;

		public Builder() {}

		public Builder(JSONObject json) throws JSONException {
			mIsMature = json.getBoolean("is_mature");
			// Date takes milliseconds, so "activated_on": 0 gives the start of the epoch. All
			// three keys are required, and getBoolean or getLong throw JSONException when one is
			// missing.
			mDateActivatedOn = new Date(json.getLong("activated_on"));
			mDateMaturesOn = new Date(json.getLong("matures_on"));
		}

		public SFDepositMaturity build() {
			return new SFDepositMaturity(this);
		}

		public Builder setMature(boolean isMature) {
			mIsMature = isMature;
			return this;
		}

		public Builder setDateActivatedOn(Date date) {
			mDateActivatedOn = date;
			return this;
		}

		public Builder setDateMaturesOn(Date date) {
			mDateMaturesOn = date;
			return this;
		}
	}
}
