/*
 * Holds one check deposit in progress: the front and rear image bytes, capture location, amount,
 * upload flag and the server's success or error text. Images stay as raw encoded bytes. They are
 * decoded into reduced thumbnails only when first asked for, using the options set in the
 * constructor, and replacing an image drops its cached thumbnail. writeToParcel and CREATOR carry
 * the fields across process boundaries and must handle them in exactly the same order, while
 * toJson sends only location and amount.
 */
package com.drabelor.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.drabelor.util.SFAmount;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFCheckDeposit implements Parcelable {

	/**
	 * Lower and upper deposit bounds, as SFAmount values built from raw longs.
	 */
	public static final SFAmount MIN_DEPOSIT_AMOUNT = SFAmount.valueOf(100L);
	public static final SFAmount MAX_DEPOSIT_AMOUNT = SFAmount.valueOf(30000000L);

	public static final Parcelable.Creator<SFCheckDeposit> CREATOR = new Parcelable.Creator<SFCheckDeposit>() {
		public SFCheckDeposit createFromParcel(Parcel in) {
			// Starts from the no-arg constructor so the thumbnail options get their defaults;
			// thumbnails are not parceled and are decoded again on demand. Reads follow
			// writeToParcel's order: two strings, an int flag, two doubles, two byte arrays, then
			// the amount.
			SFCheckDeposit deposit = new SFCheckDeposit();
			deposit.setSuccessMessage(in.readString());
			deposit.setErrorMessage(in.readString());
			deposit.setIsUploaded(in.readInt() != 0);
			deposit.setLatitude(in.readDouble());
			deposit.setLongitude(in.readDouble());
			deposit.setCheckFront(in.createByteArray());
			deposit.setCheckRear(in.createByteArray());
			deposit.setAmount(in.<SFAmount>readParcelable(SFAmount.class.getClassLoader()));
			return deposit;
	    }

		public SFCheckDeposit[] newArray(int size) {
			return new SFCheckDeposit[size];
		}
	};

	private double mLatitude = 0;
	private double mLongitude = 0;
	/**
	 * Empty arrays rather than null, so hasCheckFront and hasCheckRear report false before any
	 * image is set.
	 */
	private byte[] mCheckFront = new byte[0];
	private byte[] mCheckRear = new byte[0];
	private BitmapFactory.Options mThumbnailOptions;
	private Bitmap mCheckFrontThumbnail;
	private Bitmap mCheckRearThumbnail;
	private String mSuccessMessage;
	private String mErrorMessage;
	private boolean mIsUploaded = false;
	private SFAmount mAmount = SFAmount.getZero();

	public SFCheckDeposit() {
		mThumbnailOptions = new BitmapFactory.Options();
		// Decodes at a quarter of each side, so a 2000x1600 photo becomes a 500x400 thumbnail, and
		// RGB_565 stores two bytes per pixel instead of four.
		mThumbnailOptions.inSampleSize = 4;
		mThumbnailOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mThumbnailOptions.inDither = true;
	}

	public org.json.JSONObject toJson() throws org.json.JSONException {
		org.json.JSONObject json = new org.json.JSONObject();
		json.put("latitude", getLatitude());
		json.put("longitude", getLongitude());
		// Images and messages are left out; only location and the amount's long value are sent.
		json.put("amount", getAmount().getLong());
		return json;
	}

	public double getLatitude() { return mLatitude; }
	public double getLongitude() { return mLongitude; }
	public byte[] getCheckFront() { return mCheckFront; }
	public byte[] getCheckRear() { return mCheckRear; }
	public BitmapFactory.Options getThumbnailOptions() { return mThumbnailOptions; }
	public Bitmap getCheckFrontThumbnail() {
		// Checked once without the lock and again inside it so only the first caller decodes. If
		// decoding yields null, as for an empty or unreadable array, the work repeats on each
		// call.
		if (mCheckFrontThumbnail == null && mCheckFront != null) {
			synchronized (this) {
				if (mCheckFrontThumbnail == null && mCheckFront != null) {
					mCheckFrontThumbnail = BitmapFactory.decodeByteArray(mCheckFront, 0, mCheckFront.length, mThumbnailOptions);
				}
			}
		}
		return mCheckFrontThumbnail;
	}
	public Bitmap getCheckRearThumbnail() {
		if (mCheckRearThumbnail == null && mCheckRear != null) {
			synchronized (this) {
				if (mCheckRearThumbnail == null && mCheckRear != null) {
					mCheckRearThumbnail = BitmapFactory.decodeByteArray(mCheckRear, 0, mCheckRear.length, mThumbnailOptions);
				}
			}
		}
		return mCheckRearThumbnail;
	}
	public boolean hasCheckFront() { return mCheckFront != null && mCheckFront.length > 0; }
	public boolean hasCheckRear() { return mCheckRear != null && mCheckRear.length > 0; }
	public String getSuccessMessage() { return mSuccessMessage; }
	public String getErrorMessage() { return mErrorMessage; }
	public boolean hasSuccessMessage() { return !TextUtils.isEmpty(mSuccessMessage); }
	public boolean hasErrorMessage() { return !TextUtils.isEmpty(mErrorMessage); }
	public boolean isUploaded() { return mIsUploaded; }
	public SFAmount getAmount() { return mAmount; }

	public void setSuccessMessage(String message) { mSuccessMessage = message; }
	public void setErrorMessage(String message) { mErrorMessage = message; }
	public void setIsUploaded(boolean isUploaded) { mIsUploaded = isUploaded; }
	public void setLatitude(double lat) { mLatitude = lat; }
	public void setLongitude(double lng) { mLongitude = lng; }
	public void setThumbnailOptions(BitmapFactory.Options opts) { mThumbnailOptions = opts; }
	/**
	 * Clearing the cached thumbnail makes the next getCheckFrontThumbnail call decode the new
	 * bytes instead of returning the old image.
	 */
	public void setCheckFront(byte[] data) { mCheckFront = data; mCheckFrontThumbnail = null; }
	public void setCheckRear(byte[] data) { mCheckRear = data; mCheckRearThumbnail = null; }
	public void setAmount(SFAmount amount) { mAmount = amount; }

	@Override
    public boolean equals(Object rhs) {
		if (this == rhs) return true;
		if (!(rhs instanceof SFCheckDeposit)) return false;
		SFCheckDeposit other = (SFCheckDeposit) rhs;
		// Thumbnails and options are left out, so two deposits with the same bytes match even if
		// only one has decoded its images; EqualsBuilder compares the byte arrays by content.
		return new EqualsBuilder()
	           .append(mSuccessMessage, other.mSuccessMessage)
	           .append(mErrorMessage, other.mErrorMessage)
	           .append(mIsUploaded, other.mIsUploaded)
	           .append(mLatitude, other.mLatitude)
	           .append(mLongitude, other.mLongitude)
	           .append(mCheckFront, other.mCheckFront)
	           .append(mCheckRear, other.mCheckRear)
	           .append(mAmount, other.mAmount)
	           .isEquals();
    }

	@Override
	public int hashCode() {
		// Uses the same fields as equals, with arrays hashed by content, so equal deposits hash
		// alike.
		return new HashCodeBuilder(13, 31)
		.append(mSuccessMessage)
		.append(mErrorMessage)
		.append(mIsUploaded)
		.append(mLatitude)
		.append(mLongitude)
		.append(mCheckFront)
		.append(mCheckRear)
		.append(mAmount)
		.toHashCode();
	}

	/**
	 * Parcelable Implementation
	 */

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mSuccessMessage);
		out.writeString(mErrorMessage);
		out.writeInt(mIsUploaded ? 1 : 0);
		out.writeDouble(mLatitude);
		out.writeDouble(mLongitude);
		// Each byte array is written with its length, which lets createByteArray rebuild it at the
		// right size.
		out.writeByteArray(mCheckFront);
		out.writeByteArray(mCheckRear);
		out.writeParcelable(mAmount, 0);
	}
}
