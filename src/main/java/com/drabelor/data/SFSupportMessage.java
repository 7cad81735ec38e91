package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.drabelor.util.SFLog;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable model object for holding information on a message sent in a support conversation.
 */
public class SFSupportMessage implements Parcelable {

    @NonNull private final String mId;

    @NonNull private final String mConversationId;

    @Nullable private final String mBody;

    @Nullable private final String mAuthor;

    @Nullable private final String mUserAgent;

    private final boolean mIsRead;

    /**
     * Getters return copies of both dates, so callers cannot change them through this instance.
     */
    @NonNull private final Date mCreatedAt;

    @NonNull private final Date mUpdatedAt;

    @Nullable private final SFSupportAttachment mAttachment;

    /**
     * Creates an instance of {@link SFSupportMessage} from the {@link Builder}.
     *
     * @param builder The {@link Builder} that constructs the {@link SFSupportMessage}.
     */
    private SFSupportMessage(Builder builder) {
        mId = builder.mId;
        mConversationId = builder.mConversationId;
        mBody = builder.mBody;
        mAuthor = builder.mAuthor;
        mUserAgent = builder.mUserAgent;
        mIsRead = builder.mIsRead;
        mCreatedAt = builder.mCreatedAt;
        mUpdatedAt = builder.mUpdatedAt;
        mAttachment = builder.mAttachment;
    }

    @Override
    public String toString() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(!(o instanceof SFSupportMessage)) return false;

        SFSupportMessage rhs = (SFSupportMessage) o;
        return new EqualsBuilder()
                .append(mId, rhs.mId)
                .append(mConversationId, rhs.mConversationId)
                .append(mBody, rhs.mBody)
                .append(mAuthor, rhs.mAuthor)
                .append(mUserAgent, rhs.mUserAgent)
                .append(mIsRead, rhs.mIsRead)
                .append(mCreatedAt, rhs.mCreatedAt)
                .append(mUpdatedAt, rhs.mUpdatedAt)
                .append(mAttachment, rhs.mAttachment)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(mId)
                .append(mConversationId)
                .append(mBody)
                .append(mAuthor)
                .append(mUserAgent)
                .append(mIsRead)
                .append(mCreatedAt)
                .append(mUpdatedAt)
                .append(mAttachment)
                .toHashCode();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Only body, read flag, user agent and the optional attachment reference are sent; ids,
        // author and timestamps are left out.
        json.put("body", mBody);
        json.put("read", mIsRead);
        json.put("user_agent", mUserAgent);

        if (mAttachment != null) {
            // Both attachment keys are written together or not at all. This matches the JSON
            // builder, which needs both to be non-null before it reads an attachment.
            json.put("target_type", mAttachment.getType().toString());
            json.put("target_uuid", mAttachment.getId());
        }

        return json;
    }


    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getConversationId() {
        return mConversationId;
    }

    @Nullable
    public String getBody() {
        return mBody;
    }

    @Nullable
    public String getAuthor() {
        return mAuthor;
    }

    @Nullable
    public String getUserAgent() {
        return mUserAgent;
    }

    public boolean isRead() {
        return mIsRead;
    }

    @NonNull
    public Date getCreatedAt() {
        return new Date(mCreatedAt.getTime());
    }

    @NonNull
    public Date getUpdatedAt() {
        return new Date(mUpdatedAt.getTime());
    }

    @Nullable
    public SFSupportAttachment getAttachment() {
        return mAttachment;
    }

    public boolean hasAttachment() {
        return mAttachment != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match createFromParcel exactly; reordering either side misreads
        // every later value.
        dest.writeString(mId);
        dest.writeString(mConversationId);
        dest.writeString(mBody);
        dest.writeString(mAuthor);
        dest.writeString(mUserAgent);
        dest.writeInt(mIsRead? 1 : 0);
        dest.writeSerializable(mCreatedAt);
        dest.writeSerializable(mUpdatedAt);
        // writeParcelable accepts null and readParcelable then returns null, so messages without
        // an attachment round-trip.
        dest.writeParcelable(mAttachment, 0);
    }

    public static final Creator<SFSupportMessage> CREATOR = new Creator<SFSupportMessage>() {

        @Override
        public SFSupportMessage createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.setId(source.readString());
            builder.setConversationId(source.readString());
            builder.setBody(source.readString());
            builder.setAuthor(source.readString());
            builder.setUserAgent(source.readString());
            builder.setIsRead(source.readInt() != 0);
            builder.setCreatedAt((Date) source.readSerializable());
            builder.setUpdatedAt((Date) source.readSerializable());
            builder.setAttachment((SFSupportAttachment) source.readParcelable(SFSupportAttachment.class.getClassLoader()));
            return builder.build();
        }

        @Override
        public SFSupportMessage[] newArray(int size) {
            return new SFSupportMessage[size];
        }
    };

    /**
     * Builder class for an immutable {@link SFSupportMessage} object.
     */
    public static class Builder {

        @Nullable private String mId;

        @Nullable private String mConversationId;

        @Nullable private String mBody;

        @Nullable private String mAuthor;

        @Nullable private String mUserAgent;

        private boolean mIsRead = false;

        @Nullable private Date mCreatedAt;

        @Nullable private Date mUpdatedAt;

        @Nullable private SFSupportAttachment mAttachment;

        public Builder() {
            // Both timestamps start as the same Date instance, set to the moment of construction.
            mCreatedAt = mUpdatedAt = new Date();
        }

        /**
         * Creates a {@link Builder} from an existing {@link SFSupportMessage} object.
         *
         * @param message The {@link SFSupportMessage} object to create a {@link Builder} from.
         */
        public Builder(@NonNull SFSupportMessage message) {
            mId = message.mId;
            mConversationId = message.mConversationId;
            mBody = message.mBody;
            mAuthor = message.mAuthor;
            mUserAgent = message.mUserAgent;
            mIsRead = message.mIsRead;
            mCreatedAt = message.mCreatedAt;
            mUpdatedAt = message.mUpdatedAt;
            mAttachment = message.mAttachment;
        }

        /**
         * Build a {@link Builder} object from a {@link JSONObject}.
         *
         * @param json The {@link JSONObject} to build a {@link Builder} object from.
         * @throws JSONException
         */
        public Builder(@NonNull JSONObject json) throws JSONException {
            // These keys are required. getString and getLong throw JSONException when one is
            // missing, and the whole message then fails to parse.
            mId = json.getString("uuid");
            mConversationId = json.getString("chat_uuid");
            mBody = json.getString("body");
            mCreatedAt = new Date(json.getLong("created_at"));
            mUpdatedAt = new Date(json.getLong("updated_at"));

            if (!json.isNull("from")) {
                mAuthor = json.getString("from");
            }

            if (!json.isNull("user_agent")) {
                mUserAgent = json.getString("user_agent");
            }

            // Messages without an author are always read; otherwise the "read" property is used.
            // Note that the method optBoolean returns false if the key is absent or if the value
            // is a string that is not "true" or "false."
            if(mAuthor == null) {
                // default mIsRead to true
                mIsRead = true;
            } else {
                // mAuthor is set, check if json has "read" property set
                mIsRead = json.optBoolean("read",false);
            }

            //Save attachment if present
            if (!json.isNull("target_uuid") && !json.isNull("target_type")) {
                // Both keys must be non-null; a message carrying only one of them gets no
                // attachment.
                String type = json.getString("target_type");
                try {
                    SFSupportAttachment.Builder attachment = new SFSupportAttachment.Builder();
                    // Locale.US keeps upper-casing independent of the device locale. Under a
                    // Turkish locale, for example, "i" maps to a dotted capital and would miss the
                    // enum name.
                    attachment.setType(SFSupportAttachment.Type.valueOf(type.toUpperCase(Locale.US)));
                    attachment.setId(json.getString("target_uuid"));
                    mAttachment = attachment.build();
                } catch (IllegalArgumentException e) {
                    SFLog.e(String.format(Locale.US, "Unknown target type %s!", type), e);
                }
            }

            // trim whitespaces on either end of the message body
            // then turn its escaped HTML characters back into their non-escaped forms
            if(!TextUtils.isEmpty(mBody)) {
                mBody = mBody.trim();
            }
            // Runs even when the body is null or empty, and unescapeHtml4 returns null for null.
            // For example, "  a &lt; b " becomes "a < b", while an encoded newline such as "&#10;"
            // at either end survives as a real character.
            mBody = StringEscapeUtils.unescapeHtml4(mBody);

        }

        public SFSupportMessage build() {
            return new SFSupportMessage(this);
        }

        public Builder setId(@Nullable String id) {
            mId = id;
            return this;
        }

        public Builder setConversationId(@Nullable String id) {
            mConversationId = id;
            return this;
        }

        public Builder setBody(@Nullable String body) {
            // Unlike the JSON constructor, this stores the body as given, with no trim or
            // unescape. createFromParcel depends on that, so already-unescaped text is not
            // unescaped twice.
            mBody = body;
            return this;
        }

        public Builder setAuthor(@Nullable String author) {
            mAuthor = author;
            return this;
        }

        public Builder setUserAgent(@Nullable String userAgent) {
            mUserAgent = userAgent;
            return this;
        }

        public Builder setIsRead(boolean isRead) {
            mIsRead = isRead;
            return this;
        }

        public Builder setCreatedAt(@Nullable Date createdAt) {
            mCreatedAt = createdAt;
            return this;
        }

        public Builder setUpdatedAt(@Nullable Date updatedAt) {
            mUpdatedAt = updatedAt;
            return this;
        }

        public Builder setAttachment(@Nullable SFSupportAttachment attachment) {
            mAttachment = attachment;
            return this;
        }
    }
}
