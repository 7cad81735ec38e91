/*
 * Splits a JSON array of support conversations into three maps keyed by id: all conversations,
 * resolved ones in the archived map, and unresolved ones in the unarchived map. Entries that fail
 * to parse are logged as warnings and left out of all three.
 */
package com.drabelor.http;

import com.drabelor.data.SFSupportConversation;
import com.drabelor.util.SFLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SFSupportConversationListResponse {
  private final Map<String, SFSupportConversation> mConversations;
  private final Map<String, SFSupportConversation> mArchivedConversations;
  private final Map<String, SFSupportConversation> mUnarchivedConversations;

  private SFSupportConversationListResponse(
          Map<String, SFSupportConversation> conversations,
          Map<String, SFSupportConversation> archivedConversations,
          Map<String, SFSupportConversation> unarchivedConversations) {
    mConversations = conversations;
    mArchivedConversations = archivedConversations;
    mUnarchivedConversations = unarchivedConversations;
  }

  public static SFSupportConversationListResponse fromJson(JSONArray json) {
    Map<String, SFSupportConversation> conversations = new HashMap<>();
    Map<String, SFSupportConversation> archivedConversations = new HashMap<>();
    Map<String, SFSupportConversation> unarchivedConversations = new HashMap<>();
    for (int i = 0; i < json.length(); i++) {
      try {
        SFSupportConversation conversation = new SFSupportConversation.Builder(json.getJSONObject(i)).build();
        // Resolved state alone picks the archived or unarchived map; a repeated id replaces the
        // earlier entry in the combined map, but if its resolved state differs, the id stays in
        // both split maps.
        if (conversation.isResolved()) {
          archivedConversations.put(conversation.getId(), conversation);

        } else {
          unarchivedConversations.put(conversation.getId(), conversation);
        }

        conversations.put(conversation.getId(), conversation);
      } catch (JSONException e) {
        SFLog.w("Failed to parse support conversation... Skipping!", e);
      }
    }

    return new SFSupportConversationListResponse(conversations, archivedConversations, unarchivedConversations);
  }

  /**
   * The getters return the stored maps themselves, so changes made by one caller are seen by every
   * later caller.
   */
  public Map<String, SFSupportConversation> getConversations() {
    return mConversations;
  }

  public Map<String, SFSupportConversation> getArchivedConversations() {
    return mArchivedConversations;
  }

  public Map<String, SFSupportConversation> getUnarchivedConversations() {
    return mUnarchivedConversations;
  }
}
