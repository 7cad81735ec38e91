/*
 * Parses a JSON array of instant contacts of one given type into a map keyed by contact id,
 * stamping every contact with the same user id. Entries that throw JSONException are logged and
 * skipped, and a later entry with a repeated id replaces the earlier one in the map.
 */
package com.drabelor.http;

import com.drabelor.data.SFInstantContact;
import com.drabelor.util.SFLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SFInstantContactListResponse {
  private final Map<String, SFInstantContact> mContacts;

  private SFInstantContactListResponse(Map<String, SFInstantContact> contacts) {
    mContacts = contacts;
  }

  public static SFInstantContactListResponse fromJson(
          SFInstantContact.Type type, JSONArray json, String userId) {

    Map<String, SFInstantContact> contacts = new HashMap<>();
    for (int i = 0; i < json.length(); i++) {
      try {
        SFInstantContact contact = new SFInstantContact.Builder(type, json.getJSONObject(i))
                .setUserId(userId)
                .build();

        contacts.put(contact.getId(), contact);

      } catch (JSONException e) {
        SFLog.e("Failed to parse instant contact; skipping", e);
      }
    }

    return new SFInstantContactListResponse(contacts);
  }

  public Map<String, SFInstantContact> getContacts() {
    return mContacts;
  }
}
