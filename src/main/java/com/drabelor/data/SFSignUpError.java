package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object for dealing with application-specific, organized sign up errors.
 */
public class SFSignUpError implements Parcelable {

  /**
   * Known error key types.
   */
  public static final String INVALID_USERNAME = "invalidUsername";

  public static final String DUPLICATE_USERNAME = "duplicateUsername";

  public static final String DUPLICATE_EMAIL = "duplicateEmail";

  public static final String INVALID_EMAIL = "invalidEmail";

  public static final String INVALID_PASSPHRASE = "invalidPassphrase";

  /**
   * A builder for specifying optional parts of the sign up error without having a ton of
   * constructors.
   */
  public static class Builder {
    private String mErrorKey;
    private String mMessage;

    public Builder() {}

    /**
     * getString throws JSONException when "error_key" or "message" is absent, so both keys are
     * required in the JSON.
     */
    public Builder(JSONObject json) throws JSONException {
      setErrorKey(json.getString("error_key"));
      setMessage(json.getString("message"));
    }

    public Builder setErrorKey(String errorKey) {
      mErrorKey = errorKey;
      return this;
    }

    public Builder setMessage(String message) {
      mMessage = message;
      return this;
    }

    /**
     * Builders may leave either field null, because nothing here checks for missing values.
     */
    public SFSignUpError build() {
      return new SFSignUpError(this);
    }
  }

  /**
   * The error key specifying what kind of error happened.
   */
  private final String mErrorKey;

  /**
   * The message to display for this particular sign up error.
   */
  private final String mMessage;

  /**
   * Private constructor only building from the specified builder.
   * @param builder The builder describing the error.
   */
  private SFSignUpError(Builder builder) {
    mErrorKey = builder.mErrorKey;
    mMessage = builder.mMessage;
  }

  public String getErrorKey() {
    return mErrorKey;
  }

  public String getMessage() {
    return mMessage;
  }

  @Override
  public String toString() {
    // May return null when the error was built without a message.
    return getMessage();
  }

  @Override
  public boolean equals(Object o) {
    boolean result;

    if (this == o) {
      result = true;
    } else if (!(o instanceof SFSignUpError)) {
      result = false;
    } else {
      SFSignUpError rhs = (SFSignUpError) o;
      // Compares the same two fields that hashCode uses.
      result = new EqualsBuilder()
          .append(mErrorKey, rhs.mErrorKey)
          .append(mMessage, rhs.mMessage)
          .isEquals();
    }

    return result;
  }

  @Override
  public int hashCode() {
    // HashCodeBuilder requires both numbers to be odd and non-zero.
    return new HashCodeBuilder(37, 51)
        .append(mErrorKey)
        .append(mMessage)
        .toHashCode();
  }

  //
  // Parcelable methods.
  //
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in createFromParcel.
    dest.writeString(mErrorKey);
    dest.writeString(mMessage);
  }

  public static final Parcelable.Creator<SFSignUpError> CREATOR
      = new Parcelable.Creator<SFSignUpError>() {
    @Override
    public SFSignUpError createFromParcel(Parcel source) {
      // Reads the fields in the same order writeToParcel wrote them.
      return new Builder()
          .setErrorKey(source.readString())
          .setMessage(source.readString())
          .build();
    }

    @Override
    public SFSignUpError[] newArray(int size) {
      return new SFSignUpError[size];
    }
  };
}
