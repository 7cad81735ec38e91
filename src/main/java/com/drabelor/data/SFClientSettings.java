/*
 * Carries the server's client settings, a minimum app version string and a lockout URL, as an
 * immutable value. The value is built through its Builder from JSON, from a Parcel or by hand.
 * isLocked turns the dotted minimum version into an integer and compares it with the running
 * version code.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SFClientSettings implements Parcelable {

	public final static Parcelable.Creator<SFClientSettings> CREATOR = new Parcelable.Creator<SFClientSettings>() {
		public SFClientSettings createFromParcel(Parcel in) {
			// Reads the two strings in the order writeToParcel wrote them.
			SFClientSettings settings = (new Builder())
				.setMinVersion(in.readString())
				.setLockoutUrl(in.readString())
				.build();
			return settings;
		}

		public SFClientSettings[] newArray(int size) {
			return new SFClientSettings[size];
		}
	};

	private static final String JSON_KEY_MIN_VERSION = "min-version";
	private static final String JSON_KEY_LOCKOUT_URL = "lockout-url";

	private final String mMinVersion;
	private final String mLockoutUrl;

	private SFClientSettings(SFClientSettings.Builder builder) {
		mMinVersion = builder.mMinVersion;
		mLockoutUrl = builder.mLockoutUrl;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_KEY_MIN_VERSION, mMinVersion);
		json.put(JSON_KEY_LOCKOUT_URL, mLockoutUrl);
		return json;
	}

	public String getMinVersion() {
		return mMinVersion;
	}

	public String getLockoutUrl() {
		return mLockoutUrl;
	}

	public boolean isLocked(int currentVersion) {
		// Each of the first three dotted parts is padded to two digits and the parts are joined,
		// so "2.3.14" becomes "020314", parsed as 20314, and "1.5" becomes 105; parts past the
		// third are ignored. A part longer than two digits is appended whole. A non-numeric or
		// empty string makes Integer.valueOf throw NumberFormatException, and a null minimum
		// version throws NullPointerException.
		String[] unusedVersions = mMinVersion.split("\\.");
		StringBuilder usableVersions = new StringBuilder();

		for (int i = 0; i < Math.min(unusedVersions.length, 3); i++) {
			String unusedVersion = unusedVersions[i];
			if (unusedVersion.length() == 1) {
				unusedVersion = "0" + unusedVersion;
			}
			usableVersions.append(unusedVersion);
		}

		int minVersion = Integer.valueOf(usableVersions.toString());
		// Locked only when the required version is strictly greater, so an equal version passes.
		return minVersion > currentVersion;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "min-version: %s, lockout-url: %s", mMinVersion, mLockoutUrl);
	}

	@Override
    public boolean equals(Object rhs) {
		if (this == rhs) return true;
		if (!(rhs instanceof SFClientSettings)) return false;
		SFClientSettings other = (SFClientSettings) rhs;
		return new EqualsBuilder()
        	.append(mMinVersion, other.mMinVersion)
        	.append(mLockoutUrl, other.mLockoutUrl)
        	.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(13, 31)
        	.append(mMinVersion)
        	.append(mLockoutUrl)
        	.toHashCode();
	}

	/**
	 * Parcelable Implementation
	 */

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mMinVersion);
		out.writeString(mLockoutUrl);
	}

	public static class Builder {

		private String mMinVersion;
		private String mLockoutUrl;

		public Builder() {}

		public Builder(JSONObject json) throws JSONException {
			// getString throws JSONException when either key is absent; the keys match toJson, so
			// its output can be fed back here.
			mMinVersion = json.getString(JSON_KEY_MIN_VERSION);
			mLockoutUrl = json.getString(JSON_KEY_LOCKOUT_URL);
		}

		public SFClientSettings build() {
			return new SFClientSettings(this);
		}

		public Builder setMinVersion(String minVersion) {
			mMinVersion = minVersion;
			return this;
		}

		public Builder setLockoutUrl(String lockoutUrl) {
			mLockoutUrl = lockoutUrl;
			return this;
		}
	}
}
