/*
 * Defines the support events. These are the results of help article and keyword requests,
 * completed and failed outcomes for creating messages, creating conversations and listing
 * conversations, a newly ready conversation, and a conversation list split into archived and
 * unarchived maps with counts. The two help results extend NetworkEvent.RequestCompleted, pass it
 * the response code and a success flag, and keep their own list. Every other event stands alone
 * and stores its values as given.
 */
package com.drabelor.event;

import android.support.annotation.NonNull;

import com.drabelor.data.SFHelpArticle;
import com.drabelor.data.SFHelpKeyword;
import com.drabelor.data.SFSupportConversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SupportEvents {

  /**
   * Private so no instance of the grouping class can be made.
   */
  private SupportEvents() {
  }

  /**
   * This event is sent when new support help articles request completes
   */
  public static class HelpArticlesRequestCompletedEvent extends NetworkEvent.RequestCompleted {

    /**
     * Final and created empty here, so the constructor fills it with addAll and the event owns its
     * own ArrayList instead of keeping the caller's list.
     */
    private final List<SFHelpArticle> mArticles = new ArrayList<>();

    public HelpArticlesRequestCompletedEvent(int responseCode, boolean isSuccess,
        @NonNull List<SFHelpArticle> articles) {
      // Java requires super to run first, so the response code and success flag reach
      // NetworkEvent.RequestCompleted before the articles are copied.
      super(responseCode, isSuccess);
      // Copies the elements, so later changes to the caller's list do not reach this event; a null
      // list throws NullPointerException here, since @NonNull is only a hint.
      mArticles.addAll(articles);
    }

    @NonNull
    public List<SFHelpArticle> getArticles() {
      // Returns the event's own list, so any change a receiver makes to it is seen by every other
      // receiver of the same event.
      return mArticles;
    }

  }

  /**
   * This event is sent when new support help keywords request completes
   */
  public static class HelpKeywordsRequestCompletedEvent extends NetworkEvent.RequestCompleted {

    private final List<SFHelpKeyword> mKeywords = new ArrayList<>();

    public HelpKeywordsRequestCompletedEvent(int responseCode, boolean isSuccess,
        @NonNull List<SFHelpKeyword> keywords) {
      super(responseCode, isSuccess);
      // Same copy as in the articles event: a null keywords list throws NullPointerException, and
      // an empty one gives an empty but non-null list.
      mKeywords.addAll(keywords);
    }

    @NonNull
    public List<SFHelpKeyword> getKeywords() {
      return mKeywords;
    }

  }

  /**
   * This event is sent when new message request fails
   */
  public static class NewMessageRequestFailedEvent {

    private int mResponseCode = -1;

    public NewMessageRequestFailedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when new message create request completes
   */
  public static class NewMessageRequestCompletedEvent {

    private int mResponseCode = -1;

    public NewMessageRequestCompletedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when new conversation request fails
   */
  public static class NewConversationRequestFailedEvent {

    private int mResponseCode = -1;

    public NewConversationRequestFailedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when new conversation request completes
   */
  public static class NewConversationRequestCompletedEvent {

    private int mResponseCode = -1;

    public NewConversationRequestCompletedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when a new conversation is ready
   */
  public static class NewConversationAvailableEvent {

    /**
     * Final, and set to whatever the constructor receives, null included.
     */
    private final SFSupportConversation mSupportConversation;

    public NewConversationAvailableEvent(SFSupportConversation supportConversation) {
      mSupportConversation = supportConversation;
    }

    public SFSupportConversation getConversation() {
      return mSupportConversation;
    }

  }

  /**
   * This event is sent when new conversation list request fails
   */
  public static class ConversationListRequestFailedEvent {

    private int mResponseCode = -1;

    public ConversationListRequestFailedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when new conversation list request completes
   */
  public static class ConversationListRequestCompletedEvent {

    private int mResponseCode = -1;

    public ConversationListRequestCompletedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when the list of support conversations is available.
   */
  public static class ConversationListAvailableEvent {

    /**
     * The three maps are taken separately; nothing here checks that the archived and unarchived
     * maps together match the full map.
     */
    private final Map<String, SFSupportConversation> mSupportConversations;
    private final Map<String, SFSupportConversation> mArchivedSupportConversations;
    private final Map<String, SFSupportConversation> mUnarchivedSupportConversations;
    /**
     * The counts are passed in, not computed from the maps, so they match only if the sender
     * derives them consistently; for example, an archived map of 3 entries next to archivedCount 2
     * would be stored as is.
     */
    private final int mArchivedCount;
    private final int mUnarchivedCount;
    private final int mUnreadCount;

    public ConversationListAvailableEvent(
        Map<String, SFSupportConversation> conversations,
        Map<String, SFSupportConversation> archivedConversations,
        Map<String, SFSupportConversation> unarchivedConversations,
        int archivedCount,
        int unarchivedCount,
        int unreadCount) {
      mSupportConversations = conversations;
      mArchivedSupportConversations = archivedConversations;
      mUnarchivedSupportConversations = unarchivedConversations;
      mArchivedCount = archivedCount;
      mUnarchivedCount = unarchivedCount;
      mUnreadCount = unreadCount;
    }

    public Map<String, SFSupportConversation> getConversations() {
      return mSupportConversations;
    }

    public Map<String, SFSupportConversation> getArchivedConversations() {
      return mArchivedSupportConversations;
    }

    public Map<String, SFSupportConversation> getUnarchivedConversations() {
      return mUnarchivedSupportConversations;
    }

    public int getArchivedCount() {
      return mArchivedCount;
    }

    public int getUnarchivedCount() {
      return mUnarchivedCount;
    }

    public int getUnreadCount() {
      return mUnreadCount;
    }

  }

}
