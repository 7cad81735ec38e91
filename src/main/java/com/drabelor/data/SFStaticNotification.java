/*
 * Holds a notification read from a JSON object with a required id, level, subject and body, plus
 * optional platforms and timestamps. The Builder parses or receives these values, and build()
 * copies them into an immutable instance with its own copy of the platforms array. compareTo
 * orders instances by level, most important first, then by newest modified time. equals and
 * hashCode use all seven fields and compare the platforms array element by element. The Parcelable
 * code writes and reads those fields in matching order.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple notification object.
 */
public class SFStaticNotification implements Parcelable, Comparable<SFStaticNotification> {

  /**
   * Notification levels, in increasing order of importance.
   */
  public enum Level {
    /**
     * Declaration order matters: compareTo uses ordinal order, so INFO < WARNING < CRITICAL. JSON
     * level names must equal these names after upper-casing.
     */
    INFO,

    WARNING,

    CRITICAL
  } // enum Level


  /**
   * A simple builder for the static notification object.  This is valuable because it allows us to
   * provide optional data without having a bunch of unknown-order constructors.
   */
  public static class Builder {
    private String mId;

    private String[] mPlatforms;

    private Level mLevel;

    private String mSubject;

    private String mBody;

    private long mDismissed;

    private long mModified;

    public Builder() {}

    /**
     * getString throws JSONException when id, level, subject or body is missing; platforms,
     * when_dismissed and when_modified are optional.
     */
    public Builder(JSONObject json) throws JSONException {
      setId(json.getString("id"));
      JSONArray platforms = json.optJSONArray("platforms");
      if (platforms != null) {
        String[] platformsList = new String[platforms.length()];
        // Copies the JSON array into a String[] of the same length and order.
        for (int i = 0; i < platforms.length(); i++) {
          platformsList[i] = platforms.getString(i);
        }
        setPlatforms(platformsList);
      }
      String level = json.getString("level");
      // Locale.US keeps upper-casing the same in every device locale; for example "warning"
      // becomes WARNING. A name outside the enum makes valueOf throw IllegalArgumentException.
      setLevel(Level.valueOf(level.toUpperCase(Locale.US)));
      setSubject(json.getString("subject"));
      setBody(json.getString("body"));
      // An absent timestamp becomes 0, which also makes it the oldest value in compareTo.
      setDismissed(json.optLong("when_dismissed", 0));
      setModified(json.optLong("when_modified", 0));
    }

    public SFStaticNotification build() {
      return new SFStaticNotification(this);
    }

    public Builder setId(String id) {
      mId = id;
      return this;
    }

    /**
     * The array is stored without copying; build() makes the copy, so later changes to the passed
     * array do not reach built notifications.
     */
    public Builder setPlatforms(String[] platforms) {
      mPlatforms = platforms;
      return this;
    }

    public Builder setLevel(Level level) {
      mLevel = level;
      return this;
    }

    public Builder setSubject(String subject) {
      mSubject = subject;
      return this;
    }

    public Builder setBody(String body) {
      mBody = body;
      return this;
    }

    public Builder setDismissed(long dismissed) {
      mDismissed = dismissed;
      return this;
    }

    public Builder setModified(long modified) {
      mModified = modified;
      return this;
    }
  }

  /**
   * Private fields.
   */
  private final String mId;

  private final String[] mPlatforms;

  private final Level mLevel;

  private final String mSubject;

  private final String mBody;

  private final long mDismissed;

  private final long mModified;

  private SFStaticNotification(Builder builder) {
    mId = builder.mId;
    // Platforms are optional in the JSON, so the builder may not have any.
    mPlatforms = builder.mPlatforms == null
        ? null
        : Arrays.copyOf(builder.mPlatforms, builder.mPlatforms.length);
    mLevel = builder.mLevel;
    mSubject = builder.mSubject;
    mBody = builder.mBody;
    mDismissed = builder.mDismissed;
    mModified = builder.mModified;
  }

  public String getId() {
    return mId;
  }

  public String[] getPlatforms() {
    return mPlatforms;
  }

  public Level getLevel() {
    return mLevel;
  }

  public String getSubject() {
    return mSubject;
  }

  public String getBody() {
    return mBody;
  }

  public long getDismissed() {
    return mDismissed;
  }

  public long getModified() {
    return mModified;
  }

  @Override
  public boolean equals(Object other) {
    boolean eq;

    if (this == other) {
      eq = true;
    } else if (!(other instanceof SFStaticNotification)) {
      eq = false;
    } else {
      SFStaticNotification rhs = (SFStaticNotification) other;
      // EqualsBuilder compares the platforms arrays element by element, so equal contents in
      // distinct arrays match, and two null arrays match too.
      eq = new EqualsBuilder()
          .append(mId, rhs.mId)
          .append(mPlatforms, rhs.mPlatforms)
          .append(mLevel, rhs.mLevel)
          .append(mSubject, rhs.mSubject)
          .append(mBody, rhs.mBody)
          .append(mDismissed, rhs.mDismissed)
          .append(mModified, rhs.mModified)
          .isEquals();
    }

    return eq;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields as equals, including the array contents, so equal notifications hash
    // alike.
    return new HashCodeBuilder(13, 31)
        .append(mId)
        .append(mPlatforms)
        .append(mLevel)
        .append(mSubject)
        .append(mBody)
        .append(mDismissed)
        .append(mModified)
        .toHashCode();
  }

  /**
   * Implementation of Comparable to determine first priority level in descending order, then
   * latest first if priorities match.
   * @param another The other instance to compare against.
   * @return <0 if more important, >0 if less important.
   */
  @Override
  public int compareTo(@NonNull SFStaticNotification another) {
    // Negation reverses the enum's natural order so more important levels sort first; for example,
    // CRITICAL against INFO gives -(2 - 0) = -2.
    int compare = -mLevel.compareTo(another.mLevel);

    if (compare == 0) {
      // On a level tie the later modified time sorts first; for example, 500 against 300 gives -1.
      // Comparing instead of subtracting the longs cannot overflow.
      if (mModified > another.mModified) {
        compare = -1;
      } else if (mModified < another.mModified) {
        compare = 1;
      } else {
        // The same level and modified time give 0 even when other fields differ, so this ordering
        // does not match equals.
        compare = 0;
      }
    }

    return compare;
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
    dest.writeString(mId);
    // writeStringArray accepts a null array, and createStringArray in CREATOR returns null for it,
    // so absent platforms stay absent.
    dest.writeStringArray(mPlatforms);
    // Level is a Serializable enum, read back with readSerializable.
    dest.writeSerializable(mLevel);
    dest.writeString(mSubject);
    dest.writeString(mBody);
    dest.writeLong(mDismissed);
    dest.writeLong(mModified);
  }

  public static final Parcelable.Creator<SFStaticNotification> CREATOR
      = new Parcelable.Creator<SFStaticNotification>() {
    @Override
    public SFStaticNotification createFromParcel(Parcel source) {
      // Reads in the same order writeToParcel wrote, and build() then copies the platforms array
      // again.
      return new Builder()
          .setId(source.readString())
          .setPlatforms(source.createStringArray())
          .setLevel((Level) source.readSerializable())
          .setSubject(source.readString())
          .setBody(source.readString())
          .setDismissed(source.readLong())
          .setModified(source.readLong())
          .build();
    }

    @Override
    public SFStaticNotification[] newArray(int size) {
      return new SFStaticNotification[size];
    }
  };
}
