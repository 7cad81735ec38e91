/*
 * Turns a JSON array of payment contacts into a map keyed by contact id. Entries that fail to
 * parse are skipped, and each skip is logged.
 */
package com.drabelor.http;

import com.drabelor.data.SFPaymentContact;
import com.drabelor.util.SFLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SFContactListResponse {
    private final Map<String, SFPaymentContact> mContacts;

    private SFContactListResponse(Map<String, SFPaymentContact> contacts) {
        mContacts = contacts;
    }

    public static SFContactListResponse fromJson(JSONArray contactsJson) {
        // A HashMap keeps no order. If two entries share an id, the later one replaces the
        // earlier, and an empty array gives an empty map.
        Map<String, SFPaymentContact> contacts = new HashMap<>();

        for (int i = 0; i < contactsJson.length(); i++) {
            try {
                SFPaymentContact contact = new SFPaymentContact
                        .Builder(contactsJson.getJSONObject(i))
                        .build();
                contacts.put(contact.getId(), contact);
            } catch (JSONException ex) {
                // A malformed element is dropped and the loop carries on, so one bad entry does
                // not lose the rest.
                SFLog.e("Couldn't parse contact... skipping");
            }
        }
        return new SFContactListResponse(contacts);
    }

    public Map<String, SFPaymentContact> getContacts() {
        // Returns the map held by this object, not a copy, so changes a caller makes are seen here
        // too.
        return mContacts;
    }
}
