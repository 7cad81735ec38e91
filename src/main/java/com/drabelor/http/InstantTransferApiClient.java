/*
 * Sends the signed-in user's requests to the contact-to-contact transfer service. It validates and
 * creates contact requests; reads, renames and deletes contacts; approves, rejects and confirms
 * them; creates and fetches transfers; and reads transfer limits. Every path starts with the id
 * from getAuth(). Each method builds one OkHttp request and returns execute()'s Response unread.
 * The two list calls take a time so a caller can ask only for changes since an earlier fetch, and
 * their parameterless versions pass 0 to ask for everything.
 */
package com.drabelor.http;

import android.content.Context;
import android.net.Uri;

import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFInstantContactRequest;
import com.drabelor.data.SFInstantTransferRequest;
import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class InstantTransferApiClient extends AuthenticatedApiClient {

    public InstantTransferApiClient(Context context, SFApiAuth auth) {
        super(context, "/c2c-api", auth);
    }

    // Contact Requests

    public Response validateContactRequest(SFInstantContactRequest contactRequest) {
        String url = getUrl("users/%s/contacts/validate", getAuth().getId());
        // Email and phone are added through the Uri builder, which percent-encodes them, so
        // characters such as + or @ in the values are not taken as URL syntax.
        url = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("email", contactRequest.getEmail())
                .appendQueryParameter("phone", contactRequest.getPhone())
                .toString();
        return execute(new Request.Builder()
                .get()
                .url(url)
                .build());
    }

    public Response getContacts() {
        // Passing 0 tells getContactsSince to send no If-Modified-Since header.
        return getContactsSince(0);
    }

    public Response getContactsSince(long timeMs) {
        String url = getUrl("users/%s/contacts", getAuth().getId());
        Headers.Builder h = new Headers.Builder();
        // The header is set only for a positive time, and it carries the raw millisecond count as
        // a decimal string (for example 1500000000000) rather than an HTTP date; 0 or a negative
        // time leaves the header set empty.
        if (timeMs > 0) {
            h.set("If-Modified-Since", String.valueOf(timeMs));
        }
        return execute(new Request.Builder()
                .get()
                .url(url)
                .headers(h.build())
                .build());
    }

    public Response postContactRequest(SFInstantContactRequest contactRequest) throws JSONException {
        String url = getUrl("users/%s/contacts", getAuth().getId());
        // The body is entirely the contact request's toJson(); a JSONException from it stops the
        // call before anything is sent.
        JsonRequestBody body = new JsonRequestBody(contactRequest.toJson());
        return execute(new Request.Builder()
                .post(body)
                .url(url)
                .build());
    }

    public Response getContactRequests() {
        // As with getContacts, 0 means no If-Modified-Since header is added.
        return getContactRequestsSince(0);
    }

    public Response getContactRequestsSince(long timeMs) {
        String url = getUrl("users/%s/contacts/requests", getAuth().getId());
        Headers.Builder h = new Headers.Builder();
        if (timeMs > 0) {
            h.set("If-Modified-Since", String.valueOf(timeMs));
        }
        return execute(new Request.Builder()
                .get()
                .url(url)
                .headers(h.build())
                .build());
    }

    public Response getContact(String id) {
        String url = getUrl("users/%s/contacts/%s", getAuth().getId(), id);
        return execute(new Request.Builder()
                .get()
                .url(url)
                .build());
    }

    public Response postContact(SFInstantContact contact) throws JSONException {
        // The contact id goes in the path and only name and memo are sent, so the contact's other
        // fields are not part of this call.
        String url = getUrl("users/%s/contacts/%s", getAuth().getId(), contact.getId());
        JSONObject body = new JSONObject();
        body.put("name", contact.getName());
        body.put("memo", contact.getMemo());
        JsonRequestBody requestBody = new JsonRequestBody(body);
        return execute(new Request.Builder()
                .post(requestBody)
                .url(url)
                .build());
    }

    public Response deleteContact(String contactId) {
        String url = getUrl("users/%s/contacts/%s", getAuth().getId(), contactId);
        return execute(new Request.Builder()
                .delete()
                .url(url)
                .build());
    }

    // Contact Approval

    public Response approveContactRequest(SFInstantContact contact) throws JSONException {
        // Approve and reject share respondToContact and differ only in the "response" value,
        // either "approve" or "reject".
        return respondToContact(contact, "approve");
    }

    public Response rejectContactRequest(SFInstantContact contact) throws JSONException {
        return respondToContact(contact, "reject");
    }

    private Response respondToContact(SFInstantContact contact, String response) throws JSONException {
        String url = getUrl("users/%s/contacts/%s/respond",
                getAuth().getId(),
                contact.getId());
        JSONObject body = new JSONObject();
        body.put("response", response);
        JsonRequestBody requestBody = new JsonRequestBody(body);
        return execute(new Request.Builder()
                .post(requestBody)
                .url(url)
                .build());
    }

    public Response confirmContact(SFInstantContact contact, String pin) throws JSONException {
        String url = getUrl("users/%s/contacts/%s/confirm",
                getAuth().getId(),
                contact.getId());
        JSONObject body = new JSONObject();
        // The PIN travels inside the JSON body of the confirm call, not in the URL.
        body.put("pin", pin);
        JsonRequestBody requestBody = new JsonRequestBody(body);
        return execute(new Request.Builder()
                .post(requestBody)
                .url(url)
                .build());
    }

    // Transfers

    public Response createTransfer(SFInstantTransferRequest transferRequest) throws JSONException {
        String url = getUrl("users/%s/transfers", getAuth().getId());
        // The transfer body comes entirely from the request object's toJson(), and a JSONException
        // from it propagates before sending.
        JSONObject body = transferRequest.toJson();
        JsonRequestBody requestBody = new JsonRequestBody(body);
        return execute(new Request.Builder()
                .post(requestBody)
                .url(url)
                .build());
    }

    public Response getTransfer(String id) {
        String url = getUrl("users/%s/transfers/%s", getAuth().getId(), id);
        return execute(new Request.Builder().get().url(url).build());
    }

    // Limits

    public Response getMaxLimits() {
        // Both limit reads are bodiless GETs that differ only in the last path segment, max or
        // remaining.
        String url = getUrl("users/%s/velocity/max", getAuth().getId());
        return execute(new Request.Builder().get().url(url).build());
    }

    public Response getRemainingLimits() {
        String url = getUrl("users/%s/velocity/remaining", getAuth().getId());
        return execute(new Request.Builder().get().url(url).build());
    }
}
