/*
 * Holds an account's deposit limits: how many deposits and how much money remain for the day, and
 * the maximum for a single check. It is immutable once built and is filled from the server's JSON,
 * from a Parcel, or through Builder setters. The two amounts are SFAmount values parceled with
 * SFAmount's class loader.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelor.util.SFAmount;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFDepositVelocity implements Parcelable {

	public final static Parcelable.Creator<SFDepositVelocity> CREATOR = new Parcelable.Creator<SFDepositVelocity>() {
		public SFDepositVelocity createFromParcel(Parcel in) {
			SFDepositVelocity.Builder builder = new SFDepositVelocity.Builder();
			// Reads the count and the two amounts in the same order writeToParcel writes them; a
			// mismatch would shift every later field.
			builder.mRemainingDepositsPerDay = in.readInt();
			builder.mRemainingAmountPerDay = in.<SFAmount>readParcelable(SFAmount.class.getClassLoader());
			builder.mMaxAmountPerCheck = in.<SFAmount>readParcelable(SFAmount.class.getClassLoader());
			return builder.build();
		}

		public SFDepositVelocity[] newArray(int size) {
			return new SFDepositVelocity[size];
		}
	};

	private final int mRemainingDepositsPerDay;
	private final SFAmount mRemainingAmountPerDay;
	private final SFAmount mMaxAmountPerCheck;

	private SFDepositVelocity(SFDepositVelocity.Builder builder) {
		mRemainingDepositsPerDay = builder.mRemainingDepositsPerDay;
		mRemainingAmountPerDay = builder.mRemainingAmountPerDay;
		mMaxAmountPerCheck = builder.mMaxAmountPerCheck;
	}

	public int getRemainingDepositsPerDay() {
		return mRemainingDepositsPerDay;
	}

	public SFAmount getRemainingAmountPerDay() {
		return mRemainingAmountPerDay;
	}

	public SFAmount getMaxAmountPerCheck() {
		return mMaxAmountPerCheck;
	}

	@Override
	public String toString() {
		// The per-check maximum is printed first, followed by the remaining deposit count and then
		// the remaining amount.
		return String.format(
			"Max per check: %s, Remaining for today: %s or %s",
			mMaxAmountPerCheck, mRemainingDepositsPerDay, mRemainingAmountPerDay
		);
	}

	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) return true;
		if (!(rhs instanceof SFDepositVelocity)) return false;
		SFDepositVelocity other = (SFDepositVelocity) rhs;
		// All three limits take part, with the SFAmount fields compared through their own equals.
		return new EqualsBuilder()
        	.append(mRemainingDepositsPerDay, other.mRemainingDepositsPerDay)
        	.append(mRemainingAmountPerDay, other.mRemainingAmountPerDay)
        	.append(mMaxAmountPerCheck, other.mMaxAmountPerCheck)
        	.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(13, 31)
        	.append(mRemainingDepositsPerDay)
        	.append(mRemainingAmountPerDay)
        	.append(mMaxAmountPerCheck)
        	.toHashCode();
	}

	/**
	 * Parcelable Implementation
	 */

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mRemainingDepositsPerDay);
		// An amount left null by the Builder is written as a null Parcelable and read back as
		// null.
		out.writeParcelable(mRemainingAmountPerDay, 0);
		out.writeParcelable(mMaxAmountPerCheck, 0);
	}

	public static class Builder {

		/**
		 * The count stays 0 and both amounts stay null for any setter that is never called.
		 */
		private int mRemainingDepositsPerDay;
		private SFAmount mRemainingAmountPerDay;
		private SFAmount mMaxAmountPerCheck;

		public Builder() {}

		/**
		 * "remaining" and "daily_limit" are required and throw JSONException when absent, while
		 * "maxDeposits" and "maxAmount" fall back to 0. The remaining daily amount comes from "maxAmount"
		 * inside "remaining", but the per-check maximum comes from the top-level "daily_limit".
		 */
		public Builder(JSONObject json) throws JSONException {
			JSONObject remainingJson = json.getJSONObject("remaining");
			mRemainingDepositsPerDay = remainingJson.optInt("maxDeposits");
			mRemainingAmountPerDay = SFAmount.valueOf(remainingJson.optLong("maxAmount"));
			// getLong also accepts a numeric string, so "daily_limit": "5000" reads as 5000.
			mMaxAmountPerCheck = SFAmount.valueOf(json.getLong("daily_limit"));
		}

		public SFDepositVelocity build() {
			return new SFDepositVelocity(this);
		}

		public Builder setRemainingDepositsPerDay(int remainingDepositsPerDay) {
			mRemainingDepositsPerDay = remainingDepositsPerDay;
			return this;
		}

		public Builder setRemainingAmountPerDay(SFAmount remainingAmountPerDay) {
			mRemainingAmountPerDay = remainingAmountPerDay;
			return this;
		}

		public Builder setMaxAmountPerCheck(SFAmount maxAmountPerCheck) {
			mMaxAmountPerCheck = maxAmountPerCheck;
			return this;
		}
	}
}
