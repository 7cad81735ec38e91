/*
 * Runs support and help requests on the intent service's worker thread. onHandleIntent reads the
 * action and parcelable extras from each intent and hands them to one private handler. The
 * conversation and message handlers look up the current session, call SupportApiClient, turn the
 * JSON body into model objects with their Builders and store them in the session data. Most of
 * them post completion or failure events carrying the HTTP code, or -1 when no response was
 * obtained. The help handlers use HelpApiClient without a session and post events only on success.
 * Two static timestamps, shared across the process, record the last successful conversation-list
 * and keyword fetches and feed the inherited rate-limit check.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.data.SFHelpArticle;
import com.drabelor.data.SFHelpKeyword;
import com.drabelor.data.SFSupportConversation;
import com.drabelor.data.SFSupportMessage;
import com.drabelor.event.SupportEvents;
import com.drabelor.http.HelpApiClient;
import com.drabelor.http.SFSupportConversationListResponse;
import com.drabelor.http.SupportApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An intent service for handling the user's support- and help-related requests on a separate handler thread.
 */
public class SupportManagerIntentService extends AbstractIntentService {
    /**
     * Action strings are compared with equals in onHandleIntent; a caller sets one of them as the
     * intent action to pick the handler that runs.
     */
    public static final String ACTION_GET_SUPPORT_CONVERSATIONS =
            "com.drabelor.action.GET_SUPPORT_CONVERSATIONS";

    public static final String ACTION_NEW_SUPPORT_CONVERSATION =
            "com.drabelor.action.NEW_SUPPORT_CONVERSATION";

    public static final String ACTION_UPDATE_SUPPORT_CONVERSATION =
            "com.drabelor.action.UPDATE_SUPPORT_CONVERSATION";

    public static final String ACTION_NEW_SUPPORT_MESSAGE =
            "com.drabelor.action.NEW_SUPPORT_MESSAGE";

    public static final String ACTION_SET_SUPPORT_MESSAGE_AS_READ =
            "com.drabelor.action.SET_SUPPORT_MESSAGE_AS_READ";

    public static final String ACTION_GET_HELP_KEYWORDS = "com.drabelor.action.GET_HELP_KEYWORDS";

    public static final String ACTION_GET_HELP_ARTICLES = "com.drabelor.action.GET_HELP_ARTICLES";

    private static final String TAG = "SupportManagerIntentService";

    /**
     * Extra keys under which callers put the parcelable models. The handlers receive null for any
     * extra that is absent.
     */
    public static final String EXTRA_SUPPORT_CONVERSATION =
            "com.drabelor.extra.SUPPORT_CONVERSATION";
    /**
     * Holds the pre-edit copy of a conversation, which updateConversation writes back to the
     * session data when the update does not succeed.
     */
    public static final String EXTRA_ORIGINAL_SUPPORT_CONVERSATION =
            "com.drabelor.extra.ORIGINAL_SUPPORT_CONVERSATION";
    public static final String EXTRA_SUPPORT_MESSAGE =
            "com.drabelor.extra.SUPPORT_MESSAGE";
    /**
     * Read with getParcelableArrayListExtra, so callers must put an ArrayList of SFHelpKeyword
     * under this key.
     */
    public static final String EXTRA_HELP_KEYWORDS = "com.drabelor.extra.HELP_KEYWORDS";

    // Timestamps of last fetches.
    private static long sLastFetchedSupportConversations = 0;
    /**
     * Zero means no successful keyword fetch in this process yet. Both timestamps are set from
     * System.currentTimeMillis only after a response has been parsed.
     */
    private static long sLastFetchedHelpKeywords = 0;

    public SupportManagerIntentService() {
        super("SupportManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped without logging or posting any event.
        if (null != intent) {
            final String action = intent.getAction();
            // Computed for every action, but only the conversation-list and help-keyword fetches
            // pass it on.
            final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);
            if (ACTION_GET_SUPPORT_CONVERSATIONS.equals(action)) {
                getSupportConversations(ignoreRateLimit);
            } else if (ACTION_NEW_SUPPORT_CONVERSATION.equals(action)) {
                // Either extra may be null here. createConversation rejects a null message but
                // passes a null conversation through to the API client.
                final SFSupportConversation conversation = intent.getParcelableExtra(EXTRA_SUPPORT_CONVERSATION);
                final SFSupportMessage message = intent.getParcelableExtra(EXTRA_SUPPORT_MESSAGE);
                createConversation(conversation, message);
            } else if (ACTION_UPDATE_SUPPORT_CONVERSATION.equals(action)) {
                final SFSupportConversation conversation = intent.getParcelableExtra(EXTRA_SUPPORT_CONVERSATION);
                final SFSupportConversation original =
                        intent.getParcelableExtra(EXTRA_ORIGINAL_SUPPORT_CONVERSATION);
                // The original comes first here, which is the reverse of the extra order read
                // above.
                updateConversation(original, conversation);
            } else if (ACTION_NEW_SUPPORT_MESSAGE.equals(action)) {
                final SFSupportMessage message = intent.getParcelableExtra(EXTRA_SUPPORT_MESSAGE);
                createMessage(message);
            } else if (ACTION_SET_SUPPORT_MESSAGE_AS_READ.equals(action)) {
                final SFSupportMessage message = intent.getParcelableExtra(EXTRA_SUPPORT_MESSAGE);
                markAsRead(message);
            } else if (ACTION_GET_HELP_KEYWORDS.equals(action)) {
                getHelpKeywords(ignoreRateLimit);
            } else if (ACTION_GET_HELP_ARTICLES.equals(action)) {
                // A missing extra yields null, which is passed unchanged to the help client.
                final List<SFHelpKeyword> keywords = intent.getParcelableArrayListExtra(EXTRA_HELP_KEYWORDS);
                getHelpArticles(keywords);
            } else {
                // Unknown actions are only logged at debug level, and no event is posted.
                SFLog.d(String.format("Failed to handle unknown action %s!", action));
            }
        }
    }

    /**
     * Create a support conversation with the provided conversation settings and an initial message.
     */
    private void createConversation(SFSupportConversation conversation, SFSupportMessage message) {
        final Session session = SessionManager.getSession(this);
        // A missing session or message returns without posting any event, unlike createMessage,
        // which posts a failure event with -1.
        if (null == session) {
            SFLog.i("Failed to create support conversation: invalid session!");
            return;
        }

        if (null == message) {
            SFLog.i("Failed to create support conversation: null message!");
            return;
        }

        boolean requestSuccess = false;
        Response response = null;
        try {
            final SupportApiClient apiClient = new SupportApiClient(this, session);
            response = apiClient.postConversation(conversation, message);
        } catch (JSONException e) {
            SFLog.e("Failed to create support conversation!", e);
        }

        // -1 marks the case with no HTTP response. Otherwise the real code is kept, so a 500 reply
        // posts NewConversationRequestFailedEvent(500).
        int resultCode = -1;
        if (null != response) {
            resultCode = response.code();

            if (response.isSuccessful()) {
                SFLog.i("New support conversation created!");
                try {
                    // string() reads the whole body. Any exception from reading, parsing or
                    // building is caught below, so a 201 reply with a malformed body still ends in
                    // a failure event carrying 201.
                    final JSONObject jsonObject = new JSONObject(response.body().string());
                    final SFSupportConversation createdSupportConversation =
                            new SFSupportConversation.Builder(jsonObject).build();
                    // The server's copy of the new conversation is stored, not the one the caller
                    // sent.
                    session.getSessionData().replaceSupportConversation(createdSupportConversation);
                    requestSuccess = true;
                    // This event carries the created conversation and is posted before the
                    // completed event, so subscribers receive the object first.
                    postEvent(new SupportEvents.NewConversationAvailableEvent(createdSupportConversation));
                } catch (Exception e) {
                    SFLog.e("Failed to parse the support conversation response!", e);
                }
            } else {
                SFLog.w("Failed to create new support conversation!");
                // On a non-2xx reply the body is never read, so it is closed here.
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to create new support conversation!");
        }

        if (requestSuccess) {
            postEvent(new SupportEvents.NewConversationRequestCompletedEvent(resultCode));
        } else {
            postEvent(new SupportEvents.NewConversationRequestFailedEvent(resultCode));
        }
    }

    /**
     * Update an existing conversation with the changed attributes. The original conversation is restored locally
     * if the update fails.
     */
    private void updateConversation(SFSupportConversation original, SFSupportConversation modified) {
        final Session session = SessionManager.getSession(this);
        if (null == session) {
            SFLog.i("Failed to update support conversation: invalid session!");
            return;
        }

        // The modified conversation is written locally before the request is sent, so readers of
        // the session data see the change at once. Any failure below puts the original back at the
        // end; a successful response keeps the change even if its body fails to parse.
        session.getSessionData().replaceSupportConversation(modified);

        boolean requestSuccess = false;
        Response response = null;
        try {
            final SupportApiClient apiClient = new SupportApiClient(this, session);
            // The request sends the modified copy that was already stored locally. A JSONException
            // leaves response null, and the failure branch then restores the original.
            response = apiClient.putConversation(modified);
        } catch (JSONException e) {
            SFLog.e("Failed to update support conversation!", e);
        }

        if (null != response && response.isSuccessful()) {
            SFLog.i("Support conversation updated!");
            requestSuccess = true;
            try {
                final JSONObject jsonObject = new JSONObject(response.body().string());
                final SFSupportConversation updatedSupportConversation =
                        new SFSupportConversation.Builder(jsonObject).build();
                // On success the server's version replaces the locally written modified copy.
                session.getSessionData().replaceSupportConversation(updatedSupportConversation);
            } catch (Exception e) {
                SFLog.e("Failed to parse the support conversation response!", e);
            }
        } else {
            SFLog.w("Failed to update support conversation!");
            if (null != response) {
                IOUtils.closeQuietly(response.body());
            }
        }

        // Rollback covers every failure path: a JSONException while building the request, no
        // response, or a non-2xx code. No event is posted either way, so
        // callers learn the result only through the session data.
        if (!requestSuccess) {
            session.getSessionData().replaceSupportConversation(original);
        }
    }

    /**
     * Create a support message and send it.
     */
    private void createMessage(SFSupportMessage message) {
        final Session session = SessionManager.getSession(this);
        if (null == session) {
            SFLog.i("Failed to create support message: invalid session!");
            // Here both precondition failures post a failure event with -1, so listeners of the
            // message request always receive a result.
            postEvent(new SupportEvents.NewMessageRequestFailedEvent(-1));
            return;
        }

        if (null == message) {
            SFLog.i("Failed to create support message: null message!");
            postEvent(new SupportEvents.NewMessageRequestFailedEvent(-1));
            return;
        }

        boolean requestSuccess = false;
        Response response = null;
        try {
            final SupportApiClient apiClient = new SupportApiClient(this, session);
            response = apiClient.postMessage(message);
        } catch (Exception e) {
            SFLog.e("Failed to create support message!", e);
        }

        int resultCode = -1;
        if (null != response) {
            resultCode = response.code();

            if (response.isSuccessful()) {
                SFLog.i("New support message created!");
                try {
                    SFSupportMessage createdMessage =
                            new SFSupportMessage.Builder(new JSONObject(response.body().string())).build();
                    // Stores the server-returned message in the session data.
                    session.getSessionData().putSupportMessage(createdMessage);
                    requestSuccess = true;
                } catch (Exception e) {
                    SFLog.e("Failed to parse the support message response!", e);
                }
            } else {
                SFLog.w("Failed to create new support message!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to create new support message!");
        }

        if (requestSuccess) {
            // The completed event carries the actual HTTP code, for example 201, while failures
            // carry either that code or -1.
            postEvent(new SupportEvents.NewMessageRequestCompletedEvent(resultCode));
        } else {
            postEvent(new SupportEvents.NewMessageRequestFailedEvent(resultCode));
        }
    }

    /**
     * Mark the message as read.
     */
    private void markAsRead(SFSupportMessage message) {
        final Session session = SessionManager.getSession(this);
        if (null == session) {
            SFLog.i("Failed to mark message as read: invalid session!");
            // The two precondition failures post a failure event with -1; the network paths below
            // post no event at all.
            postEvent(new SupportEvents.NewMessageRequestFailedEvent(-1));
            return;
        }

        if (null == message) {
            SFLog.i("Failed to mark message as read: null message!");
            postEvent(new SupportEvents.NewMessageRequestFailedEvent(-1));
            return;
        }

        Response response;
        final SupportApiClient apiClient = new SupportApiClient(this, session);
        // Unlike the other handlers, this call is not wrapped in a try block.
        response = apiClient.putMessageAsRead(message);

        if (null != response) {
            if (response.isSuccessful()) {
                SFLog.i("Successfully marked message as read!");
                try {
                    SFSupportMessage updatedMessage =
                            new SFSupportMessage.Builder(new JSONObject(response.body().string())).build();
                    // The server copy replaces the local message, so the read state comes from the
                    // response.
                    session.getSessionData().putSupportMessage(updatedMessage);
                } catch (Exception e) {
                    SFLog.e("Failed to parse the support message response!", e);
                }
            } else {
                SFLog.w("Failed to mark message as read!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to mark message as read!");
        }
    }

    /**
     * Handle fetching and caching the list of support conversations.
     */
    private void getSupportConversations(boolean ignoreRateLimit) {
        final Session session = SessionManager.getSession(this);
        if (null == session) {
            SFLog.i("Failed to get support conversations: invalid session!");
            postEvent(new SupportEvents.ConversationListRequestFailedEvent(-1));
            return;
        }

        // A skipped fetch is reported as completed with -1. Listeners therefore stop waiting even
        // though no new data was loaded.
        if (!ignoreRateLimit && isRateLimited(sLastFetchedSupportConversations)) {
            SFLog.i("-- Skipped fetch of support conversations due to rate limiting!");
            postEvent(new SupportEvents.ConversationListRequestCompletedEvent(-1));
            return;
        }

        Response response;
        // A full fetch is chosen when nothing has been fetched yet or the stored list is empty.
        // Both branches currently make the same call.
        if (sLastFetchedSupportConversations <= 0 || session.getSessionData().getSupportConversations().isEmpty()) {
            // TODO: This is the first time getConversationList is called, or we have no support conversation data in db
            // saved from a previous fetch. Get all conversations
            final SupportApiClient apiClient = new SupportApiClient(this, session);
            response = apiClient.getConversationList();
        } else {
            // TODO: Fetch only new conversations, not all and save the new conversations to the db
            final SupportApiClient apiClient = new SupportApiClient(this, session);
            response = apiClient.getConversationList();
        }

        int resultCode = -1;
        boolean requestSuccess = false;
        if (null != response) {
            resultCode = response.code();

            if (response.isSuccessful()) {
                SFLog.i("++ Fetched support conversations");
                try {
                    // The body is a JSON array. SFSupportConversationListResponse splits it into
                    // all, archived and unarchived lists, and these are stored together in one
                    // call.
                    final JSONArray jsonArray = new JSONArray(response.body().string());
                    final SFSupportConversationListResponse supportListResponse =
                            SFSupportConversationListResponse.fromJson(jsonArray);
                    session.getSessionData().putSupportConversations(supportListResponse.getConversations(),
                            supportListResponse.getArchivedConversations(),
                            supportListResponse.getUnarchivedConversations());
                    requestSuccess = true;
                    // The timestamp moves only after the lists are stored. Any failure leaves it
                    // unchanged, so the rate-limit check still sees the previous successful fetch.
                    sLastFetchedSupportConversations = System.currentTimeMillis();
                } catch (Exception e) {
                    SFLog.e("Failed to parse the support conversation list response!", e);
                }
            } else {
                SFLog.w("Failed to get support conversations!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to get support conversations!");
        }

        if (requestSuccess) {
            postEvent(new SupportEvents.ConversationListRequestCompletedEvent(resultCode));
        } else {
            postEvent(new SupportEvents.ConversationListRequestFailedEvent(resultCode));
        }
    }

    /**
     * Fetch help keywords.
     */
    private void getHelpKeywords(boolean ignoreRateLimit) {
        // No session is needed here, and a rate-limited skip posts no event, unlike the
        // conversation-list fetch.
        if (!ignoreRateLimit && isRateLimited(sLastFetchedHelpKeywords)) {
            SFLog.i("-- Skipped fetch of help keywords due to rate limiting!");
            return;
        }

        final HelpApiClient apiClient = new HelpApiClient(this);
        final Response response = apiClient.getKeywords();
        if (null != response) {
            if (response.isSuccessful()) {
                try {
                    final JSONArray jsonArray = new JSONArray(response.body().string());
                    // The list capacity is taken from the array length. The final size can be
                    // smaller if elements are skipped.
                    final List<SFHelpKeyword> keywords = new ArrayList<>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is parsed in its own try block, so one malformed entry is
                        // logged and dropped while the rest are kept. Ten elements with one bad
                        // entry post an event with nine keywords.
                        try {
                            final SFHelpKeyword helpKeyword =
                                    new SFHelpKeyword.Builder(jsonArray.getJSONObject(i)).build();
                            keywords.add(helpKeyword);
                        } catch (JSONException e) {
                            SFLog.d("Failed to deserialize keyword!");
                        }
                    }

                    // The timestamp is set even when every element was dropped, as long as the
                    // array itself parsed.
                    sLastFetchedHelpKeywords = System.currentTimeMillis();
                    postEvent(new SupportEvents.HelpKeywordsRequestCompletedEvent(response.code(), true, keywords));
                } catch (Exception e) {
                    SFLog.w("Failed to parse the help keywords response!", e);
                }
            } else {
                SFLog.w("Failed to get help keywords!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to get help keywords!");
        }
    }

    /**
     * Fetch help articles for the given keywords.
     */
    private void getHelpArticles(List<SFHelpKeyword> keywords) {
        // Articles are fetched on every request, with no rate limit and no timestamp.
        final HelpApiClient apiClient = new HelpApiClient(this);
        final Response response = apiClient.getArticles(keywords);
        if (null != response) {
            if (response.isSuccessful()) {
                try {
                    final JSONArray jsonArray = new JSONArray(response.body().string());
                    final List<SFHelpArticle> articles = new ArrayList<>(jsonArray.length());
                    // Bad elements are skipped one by one, as with the keywords, but each is
                    // logged at warning level with its exception.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            final SFHelpArticle helpArticle =
                                    new SFHelpArticle.Builder(jsonArray.getJSONObject(i)).build();
                            articles.add(helpArticle);
                        } catch (JSONException e) {
                            SFLog.w("Failed to deserialize help article!", e);
                        }
                    }

                    // Posted only on a successful reply with a parseable array. Every failure path
                    // below only logs.
                    postEvent(new SupportEvents.HelpArticlesRequestCompletedEvent(response.code(), true, articles));
                } catch (Exception e) {
                    SFLog.w("Failed to parse help articles response!", e);
                }
            } else {
                SFLog.w("Failed to get help articles!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to get help articles!");
        }
    }
}
