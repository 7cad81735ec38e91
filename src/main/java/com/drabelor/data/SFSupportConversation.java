/*
 * Holds one support conversation as an immutable value: ids, subject, resolved flag, timestamps, a
 * map of messages keyed by message id, and message counts. Instances come only from the nested
 * Builder, which is filled from JSON, from an existing conversation, from a Parcel or through
 * setters, and the private constructor takes its fields one by one. The JSON constructor and
 * setMessages derive the total count, the unread count and the latest message id from the
 * messages, while the Parcel path restores those values as written. Getters hand out copies of the
 * dates and the message map.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable model object for holding information about a user's support conversation.
 */
public class SFSupportConversation implements Parcelable {

    /**
     * Sorts messages in ascending order by created at time.
     */
    public static final Comparator<SFSupportMessage> ASC_CREATED_COMPARATOR = new Comparator<SFSupportMessage>() {

        @Override
        public int compare(SFSupportMessage lhs, SFSupportMessage rhs) {
            // Equal times return zero, so a stable sort such as Collections.sort keeps equally
            // timed messages in their input order; each getCreatedAt call yields a fresh Date, so
            // comparing leaves stored state untouched.
            return lhs.getCreatedAt().compareTo(rhs.getCreatedAt());
        }
    };

    @NonNull
    private final String mId;

    @NonNull
    private final String mUserId;

    @Nullable
    private final String mAgentId;

    @NonNull
    private final String mLatestMessageId;

    @NonNull
    private final String mSubject;

    private final boolean mIsResolved;

    @NonNull
    private final Date mCreatedAt;

    @NonNull
    private final Date mUpdatedAt;

    @NonNull
    private final Map<String, SFSupportMessage> mMessages;

    private final int mMessageCount;

    private final int mUnreadMessageCount;

    /**
     * Creates an instance from the {@link Builder}.
     *
     * @param builder {@link Builder} to construct from.
     */
    private SFSupportConversation(Builder builder) {
        // Fields are taken by reference, so the message map and the dates are the builder's own
        // objects; the getters copy dates and the map on the way out.
        mId = builder.mId;
        mUserId = builder.mUserId;
        mAgentId = builder.mAgentId;
        mLatestMessageId = builder.mLatestMessageId;
        mSubject = builder.mSubject;
        mIsResolved = builder.mIsResolved;
        mCreatedAt = builder.mCreatedAt;
        mUpdatedAt = builder.mUpdatedAt;
        mMessages = builder.mMessages;
        mMessageCount = builder.mMessageCount;
        mUnreadMessageCount = builder.mUnreadMessageCount;
    }

    @Override
    public String toString() {
        // Only the id is returned, not the subject or any message text.
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(!(o instanceof SFSupportConversation)) return false;

        SFSupportConversation rhs = (SFSupportConversation) o;
        // Every field takes part, including the message map, whose equality compares entries and
        // not the map class, so a HashMap and a LinkedHashMap with the same entries match.
        return new EqualsBuilder()
                .append(mId, rhs.mId)
                .append(mUserId, rhs.mUserId)
                .append(mAgentId, rhs.mAgentId)
                .append(mLatestMessageId, rhs.mLatestMessageId)
                .append(mSubject, rhs.mSubject)
                .append(mIsResolved, rhs.mIsResolved)
                .append(mCreatedAt, rhs.mCreatedAt)
                .append(mUpdatedAt, rhs.mUpdatedAt)
                .append(mMessages, rhs.mMessages)
                .append(mMessageCount, rhs.mMessageCount)
                .append(mUnreadMessageCount, rhs.mUnreadMessageCount)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, so equal conversations get equal hash codes.
        return new HashCodeBuilder()
                .append(mId)
                .append(mUserId)
                .append(mAgentId)
                .append(mLatestMessageId)
                .append(mSubject)
                .append(mIsResolved)
                .append(mCreatedAt)
                .append(mUpdatedAt)
                .append(mMessages)
                .append(mMessageCount)
                .append(mUnreadMessageCount)
                .toHashCode();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key when put receives null, so a conversation without an agent produces
        // JSON with no agent_uuid entry; the subject goes out in the unescaped form the builder
        // stored.
        json.put("agent_uuid", mAgentId);
        json.put("subject", mSubject);
        json.put("resolved", mIsResolved);
        return json;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getUserId() {
        return mUserId;
    }

    @Nullable
    public String getAgentId() {
        return mAgentId;
    }

    @NonNull
    public String getLatestMessageId() {
        return mLatestMessageId;
    }

    @NonNull
    public String getSubject() {
        return mSubject;
    }

    public boolean isResolved() {
        return mIsResolved;
    }

    @NonNull
    public Date getCreatedAt() {
        // A copy is returned because Date is mutable and handing out the stored instance would let
        // callers change this conversation.
        return new Date(mCreatedAt.getTime());
    }

    @NonNull
    public Date getUpdatedAt() {
        return new Date(mUpdatedAt.getTime());
    }

    @NonNull
    public Map<String, SFSupportMessage> getMessages() {
        // The fresh LinkedHashMap keeps the stored map's iteration order; changes to it do not
        // reach this conversation.
        return new LinkedHashMap<>(mMessages);
    }

    @NonNull
    public SFSupportMessage getLatestMessage() {
        // Relies on mLatestMessageId naming a key of mMessages, which the JSON constructor and
        // setMessages arrange by picking it from the messages themselves.
        return mMessages.get(mLatestMessageId);
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public int getUnreadMessageCount() {
        return mUnreadMessageCount;
    }

    public boolean hasUnreadMessages() {
        return mUnreadMessageCount > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel exactly, since a Parcel
        // carries no field names; adding a field on one side only shifts every later read.
        dest.writeString(mId);
        dest.writeString(mUserId);
        dest.writeString(mAgentId);
        dest.writeString(mLatestMessageId);
        dest.writeString(mSubject);
        // Written as 1 or 0 and read back as nonzero means true.
        dest.writeInt(mIsResolved ? 1 : 0);
        dest.writeSerializable(mCreatedAt);
        dest.writeSerializable(mUpdatedAt);
        // The map is read back as a HashMap, so a LinkedHashMap's ordering does not survive the
        // round trip.
        dest.writeMap(mMessages);
        // Counts are written as stored, and the reader takes them as they are instead of
        // recomputing them.
        dest.writeInt(mMessageCount);
        dest.writeInt(mUnreadMessageCount);
    }

    public static final Creator<SFSupportConversation> CREATOR = new Creator<SFSupportConversation>() {

        @Override
        public SFSupportConversation createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.setId(source.readString());
            builder.setUserId(source.readString());
            builder.setAgentId(source.readString());
            // The builder has no setter for the latest message id, so the Creator, nested in the
            // same outer class, assigns the field directly.
            builder.mLatestMessageId = source.readString();
            // Bypasses setSubject because the subject was already unescaped once, and a second
            // pass changes the text: "&amp;lt;" becomes "&lt;" on the first pass and "<" on the
            // second.
            builder.mSubject = source.readString();
            builder.setIsResolved(source.readInt() != 0);
            builder.setCreatedAt((Date) source.readSerializable());
            builder.setUpdatedAt((Date) source.readSerializable());
            //noinspection unchecked
            builder.mMessages = (Map<String, SFSupportMessage>) source.readHashMap(SFSupportMessage.class.getClassLoader());
            builder.mMessageCount = source.readInt();
            builder.mUnreadMessageCount = source.readInt();
            return builder.build();
        }

        @Override
        public SFSupportConversation[] newArray(int size) {
            return new SFSupportConversation[size];
        }
    };

    /**
     * Builder class used for constructing immutable {@link SFSupportConversation} objects.
     */
    public static class Builder {

        @Nullable
        private String mId;

        @Nullable
        private String mUserId;

        @Nullable
        private String mAgentId;

        @Nullable
        private String mLatestMessageId;

        @Nullable
        private String mSubject;

        private int mMessageCount = 0;

        private int mUnreadMessageCount = 0;

        private boolean mIsResolved = false;

        @NonNull
        private Date mCreatedAt;

        @NonNull
        private Date mUpdatedAt;

        @NonNull
        private Map<String, SFSupportMessage> mMessages = new HashMap<>();

        public Builder() {
            // Both timestamps start as the same Date instance, set to the moment of construction;
            // each setter replaces only its own reference.
            mCreatedAt = mUpdatedAt = new Date();
        }

        /**
         * Creates a {@link Builder} from an existing {@link SFSupportConversation} object.
         *
         * @param conversation The {@link SFSupportConversation} to create a {@link Builder} from.
         */
        public Builder(@NonNull SFSupportConversation conversation) {
            mId = conversation.mId;
            mUserId = conversation.mUserId;
            mAgentId = conversation.mAgentId;
            mLatestMessageId = conversation.mLatestMessageId;
            mSubject = conversation.mSubject;
            mMessageCount = conversation.mMessageCount;
            mUnreadMessageCount = conversation.mUnreadMessageCount;
            mIsResolved = conversation.mIsResolved;
            mCreatedAt = conversation.mCreatedAt;
            mUpdatedAt = conversation.mUpdatedAt;
            // The message map and the dates are shared with the source conversation, not copied;
            // setMessages swaps in a new map rather than editing this one.
            mMessages = conversation.mMessages;
        }

        /**
         * Creates a {@link Builder} from {@link JSONObject}.
         *
         * @param json The {@link JSONObject} to create a {@link Builder} from.
         * @throws JSONException
         */
        public Builder(@NonNull JSONObject json) throws JSONException {
            // getString throws JSONException when uuid, user_uuid or subject is missing, so these
            // are required, while agent_uuid and resolved below are optional.
            setId(json.getString("uuid"));
            setUserId(json.getString("user_uuid"));
            setSubject(json.getString("subject"));

            // isNull is true both for an absent key and for an explicit JSON null, leaving the
            // agent id null and resolved false in those cases.
            if (!json.isNull("agent_uuid")) {
                setAgentId(json.getString("agent_uuid"));
            }

            if (!json.isNull("resolved")) {
                setIsResolved(json.getBoolean("resolved"));
            }

            // Timestamps are read as epoch milliseconds, the unit Date(long) expects.
            setCreatedAt(new Date(json.getLong("created_at")));
            setUpdatedAt(new Date(json.getLong("updated_at")));

            JSONArray messages = json.getJSONArray("messages");
            SFSupportMessage latest = null;
            // One pass fills the map keyed by message id, counts total and unread messages and
            // tracks the newest one; a repeated id replaces the earlier map entry but still adds
            // to both counts, so the counts follow the array rather than the map.
            for (int i = 0; i < messages.length(); i++) {
                SFSupportMessage message = new SFSupportMessage.Builder(messages.getJSONObject(i)).build();
                mMessages.put(message.getId(), message);

                mMessageCount += 1;
                mUnreadMessageCount += message.isRead()? 0 : 1;

                // Strict greater-than keeps the first of equally timed messages: for created_at
                // values 100, 300, 300 the second element wins.
                if (latest == null || message.getCreatedAt().getTime() > latest.getCreatedAt().getTime()) {
                    latest = message;
                }
            }

            //noinspection ConstantConditions
            mLatestMessageId = latest.getId();
        }

        /**
         * Values set on the builder after this call do not reach the returned instance, although
         * the map and dates it holds are the same objects.
         */
        public SFSupportConversation build() {
            return new SFSupportConversation(this);
        }

        public Builder setId(@Nullable String id) {
            mId = id;
            return this;
        }

        public Builder setUserId(@Nullable String id) {
            mUserId = id;
            return this;
        }

        public Builder setAgentId(@Nullable String id) {
            mAgentId = id;
            return this;
        }

        public Builder setSubject(@Nullable String subject) {
            // Null and empty subjects are stored unchanged. Otherwise trimming runs before
            // unescaping, so "  Fees &amp; limits " becomes "Fees & limits", while an encoded
            // space such as "&#32;" at either end survives as a real space.
            mSubject = !TextUtils.isEmpty(subject)? StringEscapeUtils.unescapeHtml4(subject.trim()) : subject;
            return this;
        }

        public Builder setIsResolved(boolean isResolved) {
            mIsResolved = isResolved;
            return this;
        }

        public Builder setCreatedAt(@Nullable Date createdAt) {
            // The given Date is kept by reference, not copied.
            mCreatedAt = createdAt;
            return this;
        }

        public Builder setUpdatedAt(@Nullable Date updatedAt) {
            mUpdatedAt = updatedAt;
            return this;
        }

        /**
         * Sets the {@link Map} of {@link SFSupportMessage} to set with the conversation and
         * recomputes the message counts and the latest message.
         *
         * @note Time complexity is O(n) where n is the number of messages.
         *
         * @param messages Map of {@link SFSupportMessage} to set.
         */
        public Builder setMessages(@Nullable Map<String, SFSupportMessage> messages) {
            // Recomputes the counts and latest id in one pass by the same rules as the JSON
            // constructor; the map itself is kept by reference, so later changes the caller makes
            // to it show up in conversations built from this builder.
            int messageCount = 0;
            int unreadMessageCount = 0;
            SFSupportMessage latestMessage = null;
            for (SFSupportMessage message : messages.values()) {
                messageCount += 1;
                unreadMessageCount += message.isRead() ? 0 : 1;

                // Map iteration order settles ties: among equally timed messages the first one
                // seen becomes latest, so with a HashMap the winner depends on hashing.
                if (latestMessage == null || message.getCreatedAt().getTime() > latestMessage.getCreatedAt().getTime()) {
                    latestMessage = message;
                }
            }

            mMessages = messages;
            mMessageCount = messageCount;
            mUnreadMessageCount = unreadMessageCount;
            mLatestMessageId = latestMessage.getId();
            return this;
        }
    }
}
