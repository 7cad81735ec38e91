package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.text.WordUtils;

/**
 * A valuable piece of data referenced to a particular support conversation.
 */
public class SFSupportAttachment implements Parcelable {

  /**
   * The enumeration of valid attachment types.
   */
  public enum Type {

    /**
     * Support conversations about transactions.
     */
    TRANSACTION,

    /**
     * Support conversations about payments.
     */
    PAYMENT,

    /**
     * Support conversations about transfers.
     */
    TRANSFER,

    /**
     * Support conversations about verifying Apple Pay activation.
     */
    APPLE_PAY_VERIFY;

    /**
     * Returns the normalized string version of this type.
     */
    @Override
    public String toString() {
      // Lowercases with Locale.US and capitalizes only after whitespace. For example, TRANSACTION
      // becomes "Transaction" and APPLE_PAY_VERIFY becomes "Apple_pay_verify".
      return WordUtils.capitalize(name().toLowerCase(Locale.US));
    }
  }

  /**
   * A builder for updating parts of the attachment for specific types using specific functions.
   */
  public static class Builder {
    private String mId;

    private String mTitle;

    private Type mType;

    public Builder() {}

    public Builder(SFTransaction transaction) {
      mId = transaction.getId();
      mTitle = transaction.getDescription();
      mType = Type.TRANSACTION;
    }

    public Builder(SFPayment payment) {
      mId = payment.getId();
      mType = Type.PAYMENT;
    }

    public Builder(SFLinkedAccountTransfer transfer) {
      mId = transfer.getId();
      mType = Type.TRANSFER;
    }

    public SFSupportAttachment build() {
      return new SFSupportAttachment(this);
    }

    public Builder setId(String id) {
      mId = id;
      return this;
    }

    public Builder setTitle(String title) {
      mTitle = title;
      return this;
    }

    public Builder setType(Type type) {
      mType = type;
      return this;
    }
  }

  /**
   * Identifier for the attached data, to specify exactly what the attachment is and to
   * identify that particular attachment.
   */
  private final String mId;

  /**
   * Title representing the data, optional for some attachment types (eg, payments).
   */
  private final String mTitle;

  /**
   * Valuable data type for distinguishing attachments between their types.
   */
  private final Type mType;

  /**
   * private constructor to use builders like most of the data class models.
   * @param builder The builder using for setting up this attachment.
   */
  private SFSupportAttachment(Builder builder) {
    mId = builder.mId;
    mTitle = builder.mTitle;
    mType = builder.mType;
  }

  @Override
  public boolean equals(Object other) {
    boolean eq;

    if (this == other) {
      eq = true;
    } else if (!(other instanceof SFSupportAttachment)) {
      eq = false;
    } else {
      SFSupportAttachment rhs = (SFSupportAttachment) other;
      eq = new EqualsBuilder()
          .append(mId, rhs.mId)
          .append(mTitle, rhs.mTitle)
          .append(mType, rhs.mType)
          .isEquals();
    }

    return eq;
  }

  @Override
  public int hashCode() {
    // HashCodeBuilder requires both numbers to be odd and non-zero. Its fields match those
    // compared in equals.
    return new HashCodeBuilder(3, 31)
        .append(mId)
        .append(mTitle)
        .append(mType)
        .toHashCode();
  }

  /**
   * Gets the ID for this support conversation attachment.
   * @return The unique ID for this attachment.
   */
  public String getId() {
    return mId;
  }

  /**
   * Gets the title describing the data this attachment refers to, if any.
   * @return The title describing this attachment.
   */
  @Nullable
  public String getTitle() {
    return mTitle;
  }

  /**
   * Gets the type for this attachment, identifying the type of conversation it starts.
   * @return The enumerated type of attachment to properly resume a conversation.
   */
  public Type getType() {
    return mType;
  }

  //
  // Parcelable.
  //

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in createFromParcel.
    dest.writeString(mId);
    dest.writeString(mTitle);
    dest.writeSerializable(mType);
  }

  public static final Parcelable.Creator<SFSupportAttachment> CREATOR
      = new Parcelable.Creator<SFSupportAttachment>() {
    @Override
    public SFSupportAttachment createFromParcel(Parcel source) {
      // Assigns the builder fields directly rather than through the setters. The creator can reach
      // them because it is nested in the same outer class.
      Builder builder = new Builder();
      builder.mId = source.readString();
      builder.mTitle = source.readString();
      // A null type was serialized as null and reads back as null.
      builder.mType = (Type) source.readSerializable();
      return builder.build();
    }

    @Override
    public SFSupportAttachment[] newArray(int size) {
      return new SFSupportAttachment[size];
    }
  };
}
