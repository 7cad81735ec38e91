/*
 * Authenticated client for the support chat service under the "/message-api" base path. Every path
 * except status is scoped to the current user's id from the auth object, and each method builds
 * one request and returns the raw response from execute without reading it.
 */
package com.drabelor.http;

import android.content.Context;
import android.net.Uri;

import com.drabelor.data.SFSupportConversation;
import com.drabelor.data.SFSupportMessage;
import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportApiClient extends AuthenticatedApiClient {

  public SupportApiClient(Context context, SFApiAuth auth) {
    super(context, "/message-api", auth);
  }

  public Response getStatus() {
    return execute(new Request.Builder()
            .get()
            .url(getUrl("status"))
            .build());
  }

  /**
   * The target chat comes from the message's own conversation id rather than a separate argument.
   */
  public Response postMessage(SFSupportMessage message) throws JSONException {
    String url = getUrl("users/%s/chats/%s/messages",
            getAuth().getId(), message.getConversationId());
    RequestBody body = new JsonRequestBody(message.toJson());
    return execute(new Request.Builder().post(body).url(url).build());
  }

  /**
   * Sends the whole serialized conversation with PUT to the path of its id.
   */
  public Response putConversation(SFSupportConversation conversation) throws JSONException {
    String url = getUrl("users/%s/chats/%s",
            getAuth().getId(), conversation.getId());
    RequestBody body = new JsonRequestBody(conversation.toJson());
    return execute(new Request.Builder().put(body).url(url).build());
  }

  public Response postConversation(
          SFSupportConversation conversation,
          SFSupportMessage firstMessage)
          throws JSONException {
    String url = getUrl("users/%s/chats", getAuth().getId());
    // The first message is nested in the chat object, rather than being sent separately
    JSONObject json = conversation.toJson();
    json.put("message", firstMessage.toJson());
    RequestBody body = new JsonRequestBody(json);
    return execute(new Request.Builder().post(body).url(url).build());
  }

  /**
   * Marking a message as read needs no payload, so an empty body is sent; the path uses only the
   * message id, without a conversation id.
   */
  public Response putMessageAsRead(SFSupportMessage message) {
    String url = getUrl("users/%s/messages/%s/read", getAuth().getId(), message.getId());
    RequestBody body = new EmptyRequestBody();
    return execute(new Request.Builder().put(body).url(url).build());
  }

  private Response getConversationList(long after) {
    String url = getUrl("users/%s/chats", getAuth().getId());
    // The "after" query parameter is added only for positive values, so 0 fetches the full list;
    // for example, 1500 yields a URL ending in "chats?after=1500".
    if (after > 0) {
      url = Uri.parse(url)
              .buildUpon()
              .appendQueryParameter("after", String.valueOf(after))
              .toString();
    }
    return execute(new Request.Builder().get().url(url).build());
  }

  public Response getConversationList() {
    return getConversationList(0);
  }

}
