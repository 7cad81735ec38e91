/*
 * Models one push notification. A Builder reads the string extras of a delivered Bundle and
 * HTML-decodes the display texts. It classifies the message by matching the sf_url extra against
 * the static URI patterns, taking the last path segment as the data id where the pattern has one.
 * build() copies the builder's fields into an immutable instance, and equals and hashCode cover
 * all eleven fields. The Parcelable code writes the fields in a fixed order, and the CREATOR reads
 * them back in that same order through a fresh Builder, so the two lists must change together.
 */
package com.drabelor.data;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Class constructed from simple push notification message bundles. This is useful because it
 * provides a reasonable model for the data specified by the Simple server.
 */
public class SFPushMessage implements Parcelable {

  /**
   * Filled once by the static block below; match returns UriMatcher.NO_MATCH for any URI that fits
   * none of the four patterns.
   */
  private static final UriMatcher URI_MATCHER;

  private static final String AUTHORITY = "simple.com";

  /**
   * The four match codes only need to differ from each other and from UriMatcher.NO_MATCH, which
   * is -1; each selects one Type branch in Builder(Bundle).
   */
  private static final int TRANSACTION_UUID = 1;

  private static final int SUPPORT_CONVERSATION_UUID = 2;

  private static final int INSTANT_CONTACT_REQUEST_UUID = 3;

  private static final int INSTANT_NO_UUID = 4;

  static {
    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    // Each * matches exactly one path segment, so the path transactions/abc matches but
    // transactions/abc/def does not; the matched segment later becomes the data id.
    URI_MATCHER.addURI(AUTHORITY, "transactions/*", TRANSACTION_UUID);
    URI_MATCHER.addURI(AUTHORITY, "support/conversations/*", SUPPORT_CONVERSATION_UUID);
    URI_MATCHER.addURI(AUTHORITY, "instant/confirm/*", INSTANT_CONTACT_REQUEST_UUID);
    // The bare instant path has no id segment, which is why its branch in Builder(Bundle) sets no
    // data id.
    URI_MATCHER.addURI(AUTHORITY, "instant", INSTANT_NO_UUID);
  }

  /**
   * A simple builder for push messages.
   */
  public static class Builder {
    private String mUserId;
    private String mMessageTitle;
    private String mMessageTicker;
    private String mMessageText;
    private String mMessageBigText;
    private String mMessageGroupedText;
    private String mSenderId;
    private String mCollapseKey;
    private String mDataId;
    private Uri mDataUri;
    private Type mType = Type.UNKNOWN;

    public Builder() {}

    /**
     * A missing key makes getString return null. The plain setters store that null, while the text
     * setters skip it. The type is derived only from the URL, so without one it stays UNKNOWN.
     */
    public Builder(Bundle extras) {
      setUserId(extras.getString(EXTRA_USER_ID));
      setMessageTitle(extras.getString(EXTRA_TITLE));
      setMessageTicker(extras.getString(EXTRA_TICKER));
      setMessageText(extras.getString(EXTRA_MESSAGE));
      setMessageBigText(extras.getString(EXTRA_BIG_TEXT));
      setMessageGroupedText(extras.getString(EXTRA_GROUPED_TEXT));
      setSenderId(extras.getString(EXTRA_SENDER_ID));
      setCollapseKey(extras.getString(EXTRA_COLLAPSE_KEY));

      String sfUrl = extras.getString(EXTRA_URL);
      // An absent or empty URL leaves the data URI and data id null and the type UNKNOWN.
      if (!TextUtils.isEmpty(sfUrl)) {
        setDataUri(Uri.parse(sfUrl));
        // mDataUri must be set before this match, which reads it. Example: a URL whose authority
        // is AUTHORITY and whose path is support/conversations/42 matches code 2, giving
        // NOTIFY_SUPPORT_CONVERSATION with data id "42".
        switch (URI_MATCHER.match(mDataUri)) {
          case TRANSACTION_UUID:
            mType = Type.NOTIFY_TRANSACTION;
            setDataId(mDataUri.getLastPathSegment());
            break;
          case SUPPORT_CONVERSATION_UUID:
            mType = Type.NOTIFY_SUPPORT_CONVERSATION;
            setDataId(mDataUri.getLastPathSegment());
            break;
          case INSTANT_CONTACT_REQUEST_UUID:
            mType = Type.NOTIFY_INSTANT_CONTACT_REQUEST;
            setDataId(mDataUri.getLastPathSegment());
            break;
          // There is no id segment here, so the data id keeps its current value, which is null for
          // a builder made from a bundle.
          case INSTANT_NO_UUID:
            mType = Type.NOTIFY_INSTANT;
            break;
          // A URL that parses but fits no pattern is still kept as the data URI, with type
          // UNKNOWN.
          case UriMatcher.NO_MATCH:
          default:
            mType = Type.UNKNOWN;
        }
      }
    }

    /**
     * Stored as given, null included, unlike the text setters below.
     */
    public Builder setUserId(String userId) {
      mUserId = userId;
      return this;
    }

    /**
     * A null or empty title is ignored, so any earlier value stays. Otherwise HTML entities are
     * decoded; for example, "Tom &amp; Jerry" becomes "Tom & Jerry". The four setters below follow
     * the same rule.
     */
    public Builder setMessageTitle(String title) {
      if (!TextUtils.isEmpty(title)) {
        mMessageTitle = StringEscapeUtils.unescapeHtml4(title);
      }
      return this;
    }

    public Builder setMessageTicker(String ticker) {
      if (!TextUtils.isEmpty(ticker)) {
        mMessageTicker = StringEscapeUtils.unescapeHtml4(ticker);
      }
      return this;
    }

    public Builder setMessageText(String text) {
      if (!TextUtils.isEmpty(text)) {
        mMessageText = StringEscapeUtils.unescapeHtml4(text);
      }
      return this;
    }

    public Builder setMessageBigText(String bigText) {
      if (!TextUtils.isEmpty(bigText)) {
        mMessageBigText = StringEscapeUtils.unescapeHtml4(bigText);
      }
      return this;
    }

    public Builder setMessageGroupedText(String groupedText) {
      if (!TextUtils.isEmpty(groupedText)) {
        mMessageGroupedText = StringEscapeUtils.unescapeHtml4(groupedText);
      }
      return this;
    }

    /**
     * Sender id, collapse key, data id and data URI are stored raw, with no empty check or HTML
     * decoding.
     */
    public Builder setSenderId(String senderId) {
      mSenderId = senderId;
      return this;
    }

    public Builder setCollapseKey(String collapseKey) {
      mCollapseKey = collapseKey;
      return this;
    }

    public Builder setDataId(String id) {
      mDataId = id;
      return this;
    }

    public Builder setDataUri(Uri uri) {
      mDataUri = uri;
      return this;
    }

    /**
     * Replaces any type derived from the URL; the type is not checked against the data URI, so
     * callers set both as they need.
     */
    public Builder setType(Type type) {
      mType = type;
      return this;
    }

    /**
     * Each call makes a new message from the builder's current values, so one builder can produce
     * several messages.
     */
    public SFPushMessage build() {
      return new SFPushMessage(this);
    }
  }

  /**
   * An enumeration of the event types supported by simple.com mobile applications.
   */
  public enum Type {
    UNKNOWN,
    NOTIFY_TRANSACTION,
    NOTIFY_SUPPORT_CONVERSATION,
    NOTIFY_INSTANT_CONTACT_REQUEST,
    NOTIFY_INSTANT
  }

  /**
   * Extras keys used by the data bundle mapping.
   */
  private static final String EXTRA_COLLAPSE_KEY = "collapse_key";

  private static final String EXTRA_SENDER_ID = "from";

  private static final String EXTRA_USER_ID = "user_id";

  private static final String EXTRA_TITLE = "sf_title";

  private static final String EXTRA_TICKER = "sf_ticker";

  private static final String EXTRA_MESSAGE = "message";

  private static final String EXTRA_BIG_TEXT = "sf_big_text";

  private static final String EXTRA_GROUPED_TEXT = "sf_grouped_text";

  private static final String EXTRA_URL = "sf_url";

  /**
   * Private fields.
   */
  private final String mUserId;

  private final String mMessageTitle;

  private final String mMessageTicker;

  private final String mMessageText;

  private final String mMessageBigText;

  private final String mMessageGroupedText;

  private final String mSenderId;

  private final String mCollapseKey;

  private final String mDataId;

  private final Uri mDataUri;

  private final Type mType;

  /**
   * Private constructor to enforce builder usage.
   * @param builder The builder providing data for this instance.
   */
  private SFPushMessage(Builder builder) {
    mUserId = builder.mUserId;
    mMessageTitle = builder.mMessageTitle;
    mMessageTicker = builder.mMessageTicker;
    mMessageText = builder.mMessageText;
    mMessageBigText = builder.mMessageBigText;
    mMessageGroupedText = builder.mMessageGroupedText;
    mSenderId = builder.mSenderId;
    mCollapseKey = builder.mCollapseKey;
    mDataId = builder.mDataId;
    mDataUri = builder.mDataUri;
    mType = builder.mType;
  }

  /**
   * Gets the message body as the string representation of this object.
   * @return The message body.
   */
  @Override
  public String toString() {
    // Null when the bundle had no non-empty message text.
    return mMessageText;
  }

  /**
   * Tests for equality across all fields of this push message.
   * @param other The other object which may be equal to this instance.
   * @return True if the other instance is equal to this or if it is a clone of this.
   */
  @Override
  public boolean equals(Object other) {
    boolean eq;

    // The reference check short-circuits identical objects; the instanceof test also rejects null.
    if (this == other) {
      eq = true;
    } else if (!(other instanceof SFPushMessage)) {
      eq = false;
    } else {
      SFPushMessage rhs = (SFPushMessage) other;
      // Null fields compare equal to null, and the data URI is compared with its own equals.
      eq = new EqualsBuilder()
          .append(mUserId, rhs.mUserId)
          .append(mMessageTitle, rhs.mMessageTitle)
          .append(mMessageTicker, rhs.mMessageTicker)
          .append(mMessageText, rhs.mMessageText)
          .append(mMessageBigText, rhs.mMessageBigText)
          .append(mMessageGroupedText, rhs.mMessageGroupedText)
          .append(mSenderId, rhs.mSenderId)
          .append(mCollapseKey, rhs.mCollapseKey)
          .append(mDataId, rhs.mDataId)
          .append(mDataUri, rhs.mDataUri)
          .append(mType, rhs.mType)
          .isEquals();
    }

    return eq;
  }

  /**
   * Creates a hash code value that can be used with {@link #equals(Object)} to identify
   * identical push messages based on all fields in this class.
   * @return A hash code value.
   */
  @Override
  public int hashCode() {
    // HashCodeBuilder requires odd non-zero seeds, which 13 and 31 are. It hashes the same fields
    // as equals, so equal messages hash alike.
    return new HashCodeBuilder(13, 31)
        .append(mUserId)
        .append(mMessageTitle)
        .append(mMessageTicker)
        .append(mMessageText)
        .append(mMessageBigText)
        .append(mMessageGroupedText)
        .append(mSenderId)
        .append(mCollapseKey)
        .append(mDataId)
        .append(mDataUri)
        .append(mType)
        .toHashCode();
  }

  public String getUserId() {
    return mUserId;
  }

  public String getMessageTitle() {
    return mMessageTitle;
  }

  public String getMessageTicker() {
    return mMessageTicker;
  }

  public String getMessageText() {
    return mMessageText;
  }

  public String getMessageBigText() {
    return mMessageBigText;
  }

  public String getMessageGroupedText() {
    return mMessageGroupedText;
  }

  public String getSenderId() {
    return mSenderId;
  }

  public String getCollapseKey() {
    return mCollapseKey;
  }

  public String getDataId() {
    return mDataId;
  }

  /**
   * True for transaction, support-conversation and contact-request URLs read from a bundle, or
   * after setDataId with a non-null value; false for the bare instant URL.
   */
  public boolean hasDataId() {
    return mDataId != null;
  }

  public Uri getDataUri() {
    return mDataUri;
  }

  /**
   * True whenever the bundle had a non-empty URL, even one that matched no pattern.
   */
  public boolean hasDataUri() {
    return mDataUri != null;
  }

  public Type getType() {
    return mType;
  }

  //
  // Parcelable implementation
  //
  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order is the parcel format. CREATOR reads the same eleven values in this exact
    // order, so any change here must be mirrored there.
    dest.writeString(mUserId);
    dest.writeString(mMessageTitle);
    dest.writeString(mMessageTicker);
    dest.writeString(mMessageText);
    dest.writeString(mMessageBigText);
    dest.writeString(mMessageGroupedText);
    dest.writeString(mSenderId);
    dest.writeString(mCollapseKey);
    dest.writeString(mDataId);
    // writeParcelable records a null marker when there is no URI, so a message without a URL comes
    // back with a null URI.
    dest.writeParcelable(mDataUri, 0);
    // Enums are Serializable, so the type travels as a serialized object and is read back with
    // readSerializable.
    dest.writeSerializable(mType);
  }

  public static final Creator<SFPushMessage> CREATOR = new Creator<SFPushMessage>() {
    @Override
    public SFPushMessage createFromParcel(Parcel source) {
      // Reading goes through the public setters, so the five text fields pass through the same
      // empty check and HTML decoding as in Builder(Bundle).
      Builder builder = new Builder();
      builder.setUserId(source.readString());
      builder.setMessageTitle(source.readString());
      builder.setMessageTicker(source.readString());
      builder.setMessageText(source.readString());
      builder.setMessageBigText(source.readString());
      builder.setMessageGroupedText(source.readString());
      builder.setSenderId(source.readString());
      builder.setCollapseKey(source.readString());
      builder.setDataId(source.readString());
      // Uri's class loader lets readParcelable locate the Uri creator.
      builder.setDataUri((Uri) source.readParcelable(Uri.class.getClassLoader()));
      builder.setType((Type) source.readSerializable());
      return builder.build();
    }

    @Override
    public SFPushMessage[] newArray(int size) {
      // Only allocates the array; every slot starts null.
      return new SFPushMessage[size];
    }
  };
}
