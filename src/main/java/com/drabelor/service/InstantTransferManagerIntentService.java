/*
 * Runs the instant contact and transfer operations against a remote API on the IntentService
 * worker thread, dispatching each intent by its action to one private handler. Each handler checks
 * its required extras and the current session, builds an InstantTransferApiClient, reads the
 * status code of the OkHttp response, updates the session's cached data where relevant, and posts
 * a completed or failed event that carries the status code, or -1 when there was no response. The
 * list and limit fetches share four static timestamps, which let them skip a network call when the
 * data is cached and still rate-limited, unless the intent asks to ignore the limit. Update,
 * delete and reject change the cache before the request and restore it if the request fails.
 * Confirmation and transfer creation call other handlers directly on the same thread to refresh
 * dependent data.
 */
package com.drabelor.service;

import android.content.Intent;
import android.text.TextUtils;

import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFInstantContactRequest;
import com.drabelor.data.SFInstantTransfer;
import com.drabelor.data.SFInstantTransferRequest;
import com.drabelor.data.SFInstantVelocityLimits;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.event.InstantTransferEvents;
import com.drabelor.http.InstantTransferApiClient;
import com.drabelor.http.SFInstantContactListResponse;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that manages C2C operations.
 */
public class InstantTransferManagerIntentService extends AbstractIntentService {

    /**
     * Action strings that onHandleIntent compares against; an intent whose action matches none of
     * them falls through every branch and is dropped without a log or event.
     */
    public static final String ACTION_VALIDATE_CONTACT_REQUEST = "com.drabelor.action.VALIDATE_CONTACT_REQUEST";
    public static final String ACTION_GET_CONTACTS = "com.drabelor.action.GET_CONTACTS";
    public static final String ACTION_CREATE_CONTACT = "com.drabelor.action.CREATE_CONTACT";
    public static final String ACTION_GET_CONTACT_REQUESTS = "com.drabelor.action.GET_CONTACT_REQUESTS";
    public static final String ACTION_GET_CONTACT = "com.drabelor.action.GET_CONTACT";
    public static final String ACTION_UPDATE_CONTACT = "com.drabelor.action.UPDATE_CONTACT";
    public static final String ACTION_DELETE_CONTACT = "com.drabelor.action.DELETE_CONTACT";
    public static final String ACTION_APPROVE_CONTACT_REQUEST = "com.drabelor.action.APPROVE_CONTACT_REQUEST";
    public static final String ACTION_REJECT_CONTACT_REQUEST = "com.drabelor.action.REJECT_CONTACT_REQUEST";
    public static final String ACTION_CONFIRM_CONTACT = "com.drabelor.action.CONFIRM_CONTACT";
    public static final String ACTION_CREATE_TRANSFER = "com.drabelor.action.CREATE_TRANSFER";
    public static final String ACTION_GET_TRANSFER = "com.drabelor.action.GET_TRANSFER";
    public static final String ACTION_GET_MAX_LIMITS = "com.drabelor.action.GET_MAX_LIMITS";
    public static final String ACTION_GET_REMAINING_LIMITS = "com.drabelor.action.GET_REMAINING_LIMITS";

    /**
     * Extra keys. The contact request, contact and transfer request are read as Parcelables, while
     * the contact ID, transfer ID and PIN are read as strings.
     */
    public static final String EXTRA_CONTACT_REQUEST = "com.drabelor.extra.CONTACT_REQUEST";
    public static final String EXTRA_CONTACT_ID = "com.drabelor.extra.CONTACT_ID";
    public static final String EXTRA_CONTACT = "com.drabelor.extra.CONTACT";
    public static final String EXTRA_TRANSFER_REQUEST = "com.drabelor.extra.TRANSFER_REQUEST";
    public static final String EXTRA_TRANSFER_ID = "com.drabelor.extra.TRANSFER_ID";
    public static final String EXTRA_PIN = "com.drabelor.extra.PIN";

    /**
     * Also passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String TAG = InstantTransferManagerIntentService.class.getSimpleName();

    /**
     * Wall-clock milliseconds of the last successful fetch and parse of each list, with 0 meaning
     * not yet fetched in this process. They are static, so they outlive individual service
     * instances but reset when the process restarts. A failed fetch leaves the old value in place.
     */
    private static long sLastFetchedContacts = 0, sLastFetchedContactRequests = 0;
    /**
     * Same bookkeeping for the two limit fetches; each is written only after its limits have been
     * parsed and stored in the session.
     */
    private static long sLastFetchedMaxLimits = 0, sLastFetchedRemainingLimits = 0;

    public InstantTransferManagerIntentService() {
        super(TAG);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the handlers never run
     * concurrently with each other within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped entirely, which is possible when the platform redelivers or
        // restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            // Computed once for every action, but only the two list fetches and the two limit
            // fetches read it.
            final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);
            if (ACTION_VALIDATE_CONTACT_REQUEST.equals(action)) {
                // getParcelableExtra returns null when the extra is absent. Each handler checks
                // for that itself, and in that case it only logs and posts no event.
                SFInstantContactRequest request = intent.getParcelableExtra(EXTRA_CONTACT_REQUEST);
                validateContactRequest(request);
            } else if (ACTION_GET_CONTACTS.equals(action)) {
                getContacts(ignoreRateLimit);
            } else if (ACTION_CREATE_CONTACT.equals(action)) {
                SFInstantContactRequest request = intent.getParcelableExtra(EXTRA_CONTACT_REQUEST);
                createContact(request);
            } else if (ACTION_GET_CONTACT_REQUESTS.equals(action)) {
                getContactRequests(ignoreRateLimit);
            } else if (ACTION_GET_CONTACT.equals(action)) {
                // getStringExtra also returns null for a missing key; getContact rejects only
                // null, so an empty string reaches the API.
                String contactId = intent.getStringExtra(EXTRA_CONTACT_ID);
                getContact(contactId);
            } else if (ACTION_UPDATE_CONTACT.equals(action)) {
                SFInstantContact contact = intent.getParcelableExtra(EXTRA_CONTACT);
                updateContact(contact);
            } else if (ACTION_DELETE_CONTACT.equals(action)) {
                SFInstantContact contact = intent.getParcelableExtra(EXTRA_CONTACT);
                deleteContact(contact);
            } else if (ACTION_APPROVE_CONTACT_REQUEST.equals(action)) {
                SFInstantContact contact = intent.getParcelableExtra(EXTRA_CONTACT);
                approveContactRequest(contact);
            } else if (ACTION_REJECT_CONTACT_REQUEST.equals(action)) {
                SFInstantContact contact = intent.getParcelableExtra(EXTRA_CONTACT);
                rejectContactRequest(contact);
            } else if (ACTION_CONFIRM_CONTACT.equals(action)) {
                SFInstantContact contact = intent.getParcelableExtra(EXTRA_CONTACT);
                // Both the contact and the PIN must be present; confirmContact rejects the call if
                // either is null.
                String pin = intent.getStringExtra(EXTRA_PIN);
                confirmContact(contact, pin);
            } else if (ACTION_CREATE_TRANSFER.equals(action)) {
                SFInstantTransferRequest request = intent.getParcelableExtra(EXTRA_TRANSFER_REQUEST);
                createTransfer(request);
            } else if (ACTION_GET_TRANSFER.equals(action)) {
                String transferId = intent.getStringExtra(EXTRA_TRANSFER_ID);
                getTransfer(transferId);
            } else if (ACTION_GET_MAX_LIMITS.equals(action)) {
                getMaxLimits(ignoreRateLimit);
            } else if (ACTION_GET_REMAINING_LIMITS.equals(action)) {
                getRemainingLimits(ignoreRateLimit);
            }
        }
    }

    /**
     * Handle ACTION_VALIDATE_CONTACT_REQUEST in the provided background thread with the provided
     * parameters.
     * @param contactRequest request to validate
     */
    private void validateContactRequest(SFInstantContactRequest contactRequest) {
        // With a missing extra or no session, nothing is posted, so a screen waiting for a
        // validation event receives none.
        if (contactRequest == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to validate C2C contact: invalid session!");
            } else {
                // -1 is the status reported in events when no HTTP response was received.
                int statusCode = -1;
                // success means the server gave a definitive answer, either valid or invalid,
                // while valid records which answer it was; the two can differ.
                boolean success = false, valid = false;
                String name = null;
                Response response;
                InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                response = client.validateContactRequest(contactRequest);
                if (response != null) {
                    statusCode = response.code();
                    // valid is set before the body is parsed. A 2xx response with an unreadable
                    // body therefore ends with valid true but success false, and ValidationFailed
                    // is posted.
                    if (response.isSuccessful()) {
                        SFLog.i("C2C contact request is valid");
                        valid = true;
                        try {
                            // ResponseBody.string() reads the whole body and closes it, so the
                            // success path needs no separate close.
                            JSONObject result = new JSONObject(response.body().string());
                            name = result.getString("name");
                            success = true;
                        } catch (Exception e) {
                            SFLog.e("Failed to decode C2C contact validation response", e);
                        }
                    } else {
                        // Error bodies are never read, so they are closed here before the status
                        // code is examined.
                        IOUtils.closeQuietly(response.body());
                        // 400, 404 and 409 count as a definitive "invalid" answer and post
                        // ValidationCompleted with valid false and a null name. Any other code,
                        // such as 500, posts ValidationFailed with that code.
                        switch (statusCode) {
                            case 400: // bad request
                            case 404: // not found
                            case 409: // conflict
                                SFLog.i("C2C contact request is invalid!");
                                success = true;
                                break;
                            default:
                                SFLog.i("Failed to validate C2C contact request!");
                                success = false;
                                break;
                        }
                    }
                } else {
                    // With no response, statusCode stays -1 and success stays false, so
                    // ValidationFailed(request, -1) is posted.
                    SFLog.i("Failed to validate C2C contact request: null result!");
                }
                // For example, a 200 with a body containing a name gives
                // ValidationCompleted(request, true, name, 200), and a 404 gives
                // ValidationCompleted(request, false, null, 404).
                if (success) {
                    postEvent(new InstantContactEvents.ValidationCompleted(
                            contactRequest, valid, name, statusCode));
                } else {
                    postEvent(new InstantContactEvents.ValidationFailed(
                            contactRequest, statusCode));
                }
            }
        }
    }

    /**
     * Handle ACTION_GET_CONTACTS in the provided background thread.
     */
    private void getContacts(boolean ignoreRateLimit) {
        Session session = SessionManager.getSession(this);
        // With no session, this posts the same event as the rate-limit skip: status -1 with
        // success true.
        if (session == null) {
            SFLog.w("Failed to fetch C2C contacts: invalid session!");
            postEvent(new InstantContactEvents.ContactsRequestCompleted(-1, true));
        } else if (!ignoreRateLimit && isRateLimited(sLastFetchedContacts)
                && !(session.getSessionData().getInstantContacts().isEmpty())) {
            // The skip needs all three conditions: the limit is not ignored, the call falls in the
            // rate-limit window, and the cached contact list is non-empty. An empty cache always
            // forces a network fetch, whatever the timing.
            SFLog.i("-- Skipped fetch of C2C contacts due to rate limiting!");
            postEvent(new InstantContactEvents.ContactsRequestCompleted(-1, true));
        } else {
            int statusCode = -1;
            boolean success = false;
            Response response;
            InstantTransferApiClient client = new InstantTransferApiClient(this, session);
            // The client returns the Response directly, so the request completes on this worker
            // thread before parsing starts.
            response = client.getContacts();
            if (response != null) {
                statusCode = response.code();
                if (response.isSuccessful()) {
                    try {
                        JSONArray array = new JSONArray(response.body().string());
                        // Parses the array as CONTACT entries and tags them with the session's
                        // user ID.
                        SFInstantContactListResponse contactList = SFInstantContactListResponse.fromJson(
                                SFInstantContact.Type.CONTACT, array, session.getId());
                        SFLog.i("++ Fetched C2C contacts");
                        // Replaces the whole cached contact list with the server's list rather
                        // than merging into it.
                        session.getSessionData().setInstantContacts(contactList.getContacts());
                        success = true;
                        // The timestamp is set only after the parse and the store succeed, so a
                        // malformed body leaves the next call free to fetch again.
                        sLastFetchedContacts = System.currentTimeMillis();
                    } catch (Exception e) {
                        SFLog.e("Failed to parse C2C contact list response", e);
                    }
                } else {
                    SFLog.w("Failed to fetch the C2C contact list!");
                    IOUtils.closeQuietly(response.body());
                }
            } else {
                SFLog.w("Failed to fetch the C2C contact list: null response!");
            }
            // Every real fetch attempt ends with this one event: the HTTP code, or -1, together
            // with whether the list was stored.
            postEvent(new InstantContactEvents.ContactsRequestCompleted(statusCode, success));
        }
    }

    /**
     * Handle ACTION_CREATE_CONTACT in the provided background thread with the provided
     * parameters.
     * @param contactRequest request to create
     */
    private void createContact(SFInstantContactRequest contactRequest) {
        if (contactRequest == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to post C2C contact: invalid session!");
            } else {
                int statusCode = -1;
                boolean success = false;
                // Initialised to null because the client call declares JSONException; when it
                // throws, the handler continues with no response and reports status -1.
                Response response = null;
                try {
                    InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                    response = client.postContactRequest(contactRequest);
                } catch (JSONException e) {
                    SFLog.e("Failed to create C2C contact!", e);
                }
                if (response != null) {
                    statusCode = response.code();
                    if (response.isSuccessful()) {
                        try {
                            JSONObject result = new JSONObject(response.body().string());
                            // Builds a CONTACT from the server's reply and fills in the user ID
                            // from the session instead of the response.
                            SFInstantContact contact =
                                    new SFInstantContact.Builder(SFInstantContact.Type.CONTACT, result)
                                            .setUserId(session.getId()) // user ID taken from the session
                                            .build();
                            // The parsed server copy goes into the cached contacts, so the cache
                            // holds the server's version of the new contact.
                            session.getSessionData().replaceInstantContact(contact);
                            success = true;
                        } catch (Exception e) {
                            SFLog.e("Failed to parse C2C contact creation response!", e);
                        }
                    } else {
                        SFLog.w("Failed to post C2C contact request!");
                        IOUtils.closeQuietly(response.body());
                    }
                } else {
                    SFLog.w("Failed to post C2C contact request: null response!");
                }
                // Both outcome events carry the original request rather than the parsed contact;
                // the failure event also carries the HTTP code, or -1.
                if (success) {
                    postEvent(new InstantContactEvents.NewRequestCompleted(contactRequest));
                } else {
                    postEvent(new InstantContactEvents.NewRequestFailed(
                            contactRequest, statusCode));
                }
            }
        }
    }

    /**
     * Handle ACTION_GET_CONTACT_REQUESTS in the provided background thread.
     */
    private void getContactRequests(boolean ignoreRateLimit) {
        // Follows the same flow as getContacts, but works on the separate contact-request cache
        // and its own timestamp.
        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch C2C requests: invalid session!");
            postEvent(new InstantContactEvents.ContactRequestsRequestCompleted(-1, true));
        } else if (!ignoreRateLimit && isRateLimited(sLastFetchedContactRequests)
                && !(session.getSessionData().getInstantContactRequests().isEmpty())) {
            // Skipped only when the limit is not ignored, the call is rate-limited, and the cached
            // request list is non-empty.
            SFLog.i("-- Skipped fetch of C2C requests due to rate limiting!");
            postEvent(new InstantContactEvents.ContactRequestsRequestCompleted(-1, true));
        } else {
            int statusCode = -1;
            boolean success = false;
            Response response;
            InstantTransferApiClient client = new InstantTransferApiClient(this, session);
            response = client.getContactRequests();
            if (response != null) {
                statusCode = response.code();
                if (response.isSuccessful()) {
                    try {
                        JSONArray array = new JSONArray(response.body().string());
                        // Parsed as CONTACT_REQUEST entries, which is the only difference in
                        // parsing from the contact list fetch.
                        SFInstantContactListResponse contactList = SFInstantContactListResponse.fromJson(
                                SFInstantContact.Type.CONTACT_REQUEST, array, session.getId());
                        SFLog.i("++ Fetched C2C requests");
                        // Replaces the cached request list wholesale.
                        session.getSessionData().setInstantContactRequests(contactList.getContacts());
                        success = true;
                        // Updated only after a successful store; confirmContact bypasses this
                        // limit when it calls the method.
                        sLastFetchedContactRequests = System.currentTimeMillis();
                    } catch (Exception e) {
                        SFLog.e("Failed to parse C2C request list response", e);
                    }
                } else {
                    SFLog.w("Failed to fetch the C2C request list!");
                    IOUtils.closeQuietly(response.body());
                }
            } else {
                SFLog.w("Failed to fetch the C2C request list: null response!");
            }
            // Posted whenever a real fetch was attempted, with success false on a non-2xx code, a
            // null response or a parse failure.
            postEvent(new InstantContactEvents.ContactRequestsRequestCompleted(statusCode, success));
        }
    }

    /**
     * Handle ACTION_GET_CONTACT in the provided background thread with the provided parameters.
     * @param contactId ID of contact to fetch
     */
    private void getContact(String contactId) {
        // Only null is rejected here; an empty ID still goes to the API, unlike getTransfer, which
        // also rejects empty IDs.
        if (contactId == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to fetch C2C contact: invalid session!");
            } else {
                int statusCode = -1;
                boolean success = false;
                Response response;
                InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                response = client.getContact(contactId);
                if (response != null) {
                    statusCode = response.code();
                    if (response.isSuccessful()) {
                        try {
                            JSONObject contactJson = new JSONObject(response.body().string());
                            // Built as a CONTACT with the session's user ID, the same way
                            // createContact builds its result.
                            SFInstantContact contact = new SFInstantContact.Builder(
                                    SFInstantContact.Type.CONTACT, contactJson)
                                    .setUserId(session.getId()). // user ID taken from the session
                                            build();
                            // The success event is posted inside the try block, and the fetched
                            // contact is not written to the session cache.
                            postEvent(new InstantContactEvents.FetchCompleted(contact));
                            success = true;
                            SFLog.i("++ Fetched C2C contact");
                        } catch (Exception e) {
                            SFLog.e("Failed to fetch C2C contact!", e);
                        }
                    } else {
                        SFLog.w("Failed to fetch C2C contact!");
                        IOUtils.closeQuietly(response.body());
                    }
                } else {
                    SFLog.w("Failed to fetch C2C contact: null result!");
                }
                // Only the failure event is posted here, because success was already reported
                // above; a parse failure after a 2xx response also ends up here.
                if (!success) {
                    postEvent(new InstantContactEvents.FetchFailed(contactId, statusCode));
                }
            }
        }
    }

    /**
     * Handle ACTION_UPDATE_CONTACT in the provided background thread with the provided parameters.
     * @param contact contact to update
     */
    private void updateContact(SFInstantContact contact) {
        if (contact == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to update C2C contact: invalid session!");
            } else {
                // Captures the cached copy by ID before the change is applied locally, so that it
                // can be put back if the server rejects the update.
                SFInstantContact originalContact = session.getSessionData().getInstantContacts().get(contact.getId());
                // Applied locally before the request so that the cache shows the edit at once; the
                // server call decides whether it stays.
                session.getSessionData().replaceInstantContact(contact);
                int statusCode = -1;
                boolean success = false;
                // The try covers the client call because postContact declares JSONException; when
                // it throws, success stays false and the rollback runs.
                try {
                    InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                    Response response = client.postContact(contact);
                    if (response != null) {
                        statusCode = response.code();
                        if (response.isSuccessful()) {
                            success = true;
                            SFLog.i("Successfully updated C2C contact");
                        } else {
                            SFLog.w("Failed to update C2C contact!");
                        }
                        // The body is closed on both outcomes, because only the status code
                        // matters for an update.
                        IOUtils.closeQuietly(response.body());
                    } else {
                        SFLog.w("Failed to update C2C contact: null result!");
                    }
                } catch (JSONException e) {
                    SFLog.e("Failed to update C2C contact!", e);
                }
                if (success) {
                    postEvent(new InstantContactEvents.UpdateCompleted(contact));
                } else {
                    // Rollback: the contact captured before the change is restored, and
                    // UpdateFailed reports the edited contact with the HTTP code, or -1.
                    session.getSessionData().replaceInstantContact(originalContact);
                    postEvent(new InstantContactEvents.UpdateFailed(contact, statusCode));
                }
            }
        }
    }

    /**
     * Handle ACTION_DELETE_CONTACT in the provided background thread with the provided parameters.
     * @param contact contact to delete
     */
    private void deleteContact(SFInstantContact contact) {
        if (contact == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to delete C2C contact: invalid session!");
            } else {
                // Removed from the cache before the request, so the contact disappears locally
                // even while the delete is still in progress.
                session.getSessionData().removeInstantContact(contact);
                int statusCode = -1;
                boolean success = false;
                Response response;
                InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                // The server call is made by contact ID only, while the cache removal above used
                // the whole contact object.
                response = client.deleteContact(contact.getId());
                if (response != null) {
                    statusCode = response.code();
                    if (response.isSuccessful()) {
                        success = true;
                    } else {
                        SFLog.w("Failed to delete C2C contact!");
                    }
                    // The body is closed whether or not the delete succeeded, because it is never
                    // read.
                    IOUtils.closeQuietly(response.body());
                } else {
                    SFLog.e("Failed to delete C2C contact: null result!");
                }
                if (success) {
                    postEvent(new InstantContactEvents.DeleteCompleted(contact));
                } else {
                    // Rollback puts the contact from the intent back into the cache, so the
                    // restored entry is the caller's copy rather than the server's.
                    session.getSessionData().replaceInstantContact(contact);
                    postEvent(new InstantContactEvents.DeleteFailed(contact, statusCode));
                }
            }
        }
    }

    /**
     * Handle ACTION_APPROVE_CONTACT_REQUEST in the provided background thread with the provided
     * parameters.
     * @param contact request to approve
     */
    private void approveContactRequest(SFInstantContact contact) {
        if (contact == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to approve C2C request: invalid session!");
            } else {
                // Unlike reject, approval makes no change to the cached requests or contacts, on
                // success or on failure.
                int statusCode = -1;
                boolean success = false;
                Response response = null;
                try {
                    InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                    // approveContactRequest declares JSONException; when it throws, response stays
                    // null and ApproveRequestFailed is posted with -1.
                    response = client.approveContactRequest(contact);
                } catch (JSONException e) {
                    SFLog.e("Failed to approve C2C request!", e);
                }
                if (response != null) {
                    statusCode = response.code();
                    if (response.isSuccessful()) {
                        success = true;
                    } else {
                        SFLog.w("Failed to approve C2C request!");
                    }
                    // The body is closed on both outcomes because approval reads only the status
                    // code.
                    IOUtils.closeQuietly(response.body());
                } else {
                    SFLog.e("Failed to approve C2C request: null result!");
                }
                if (success) {
                    postEvent(new InstantContactEvents.ApproveRequestCompleted(contact));
                } else {
                    postEvent(new InstantContactEvents.ApproveRequestFailed(contact, statusCode));
                }
            }
        }
    }

    /**
     * Handle ACTION_REJECT_CONTACT_REQUEST in the provided background thread with the provided
     * parameters.
     * @param contact request to reject
     */
    private void rejectContactRequest(SFInstantContact contact) {
        if (contact == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to reject C2C request: invalid session!");
            } else {
                // The request is removed from the cached request list before the call, mirroring
                // the optimistic removal in deleteContact.
                session.getSessionData().removeInstantContactRequest(contact);
                int statusCode = -1;
                boolean success = false;
                Response response = null;
                try {
                    InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                    // When this throws JSONException, response stays null and the failure branch
                    // below puts the removed request back.
                    response = client.rejectContactRequest(contact);
                } catch (JSONException e) {
                    SFLog.e("Failed to reject C2C request!", e);
                }
                if (response != null) {
                    statusCode = response.code();
                    if (response.isSuccessful()) {
                        success = true;
                    } else {
                        SFLog.w("Failed to reject C2C request!");
                    }
                    // The body is closed on both outcomes, as in the other status-only calls.
                    IOUtils.closeQuietly(response.body());
                } else {
                    SFLog.e("Failed to reject C2C request: null result!");
                }
                if (success) {
                    postEvent(new InstantContactEvents.RejectRequestCompleted(contact));
                } else {
                    // Rollback re-adds the request to the cached request list and then reports
                    // RejectRequestFailed with the code, or -1.
                    session.getSessionData().replaceInstantContactRequest(contact);
                    postEvent(new InstantContactEvents.RejectRequestFailed(contact, statusCode));
                }
            }
        }
    }

    /**
     * Handle ACTION_CONFIRM_CONTACT in the provided background thread with the provided parameters.
     * @param pin PIN via which to confirm the request
     */
    private void confirmContact(SFInstantContact contact, String pin) {
        // A missing PIN is treated like a missing contact: it is logged and no event is posted.
        if (contact == null || pin == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to confirm C2C contact: invalid session!");
            } else {
                int statusCode = -1;
                boolean success = false;
                Response response = null;
                try {
                    InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                    // The PIN is sent together with the contact; confirmContact declares
                    // JSONException, which leaves response null and reports status -1.
                    response = client.confirmContact(contact, pin);
                } catch (JSONException e) {
                    SFLog.e("Failed to confirm C2C contact!", e);
                }
                if (response != null) {
                    statusCode = response.code();
                    // On success, both lists are fetched again directly on this thread with the
                    // rate limit ignored. Their completion events therefore arrive before
                    // ConfirmRequestCompleted.
                    if (response.isSuccessful()) {
                        // refresh both the contact list and the contact-request list
                        getContacts(true);
                        // The list refreshes run synchronously, so a slow refresh delays the
                        // confirmation event by the same amount.
                        getContactRequests(true);
                        success = true;
                        SFLog.d("++ Confirmed C2C contact request");
                    } else {
                        SFLog.w("Failed to confirm C2C contact!");
                        // On this failure path the body is closed here, because it is never read.
                        IOUtils.closeQuietly(response.body());
                    }
                } else {
                    SFLog.w("Failed to confirm C2C contact: null response!");
                }
                if (success) {
                    postEvent(new InstantContactEvents.ConfirmRequestCompleted(contact));
                } else {
                    postEvent(new InstantContactEvents.ConfirmRequestFailed(contact, statusCode));
                }
            }
        }
    }

    /**
     * Handle ACTION_CREATE_TRANSFER in the provided background thread with the provided parameters.
     * @param transferRequest transfer request to initiate
     */
    private void createTransfer(SFInstantTransferRequest transferRequest) {
        if (transferRequest == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to create C2C transfer: invalid session!");
            } else {
                int statusCode = -1;
                boolean success = false;
                // Stays null unless the success response parses, so TransferCompleted is only ever
                // posted with a built transfer.
                SFInstantTransfer transfer = null;
                Response response = null;
                try {
                    InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                    // createTransfer declares JSONException; a throw is reported as TransferFailed
                    // with status -1.
                    response = client.createTransfer(transferRequest);
                } catch (JSONException e) {
                    SFLog.e("Failed to create C2C transfer!", e);
                }
                if (response != null) {
                    statusCode = response.code();
                    if (response.isSuccessful()) {
                        try {
                            JSONObject result = new JSONObject(response.body().string());
                            // The transfer is built only from the response JSON; unlike contacts,
                            // no session user ID is added.
                            transfer = new SFInstantTransfer.Builder(result).build();
                            success = true;
                        } catch (Exception e) {
                            SFLog.e("Failed to decode C2C transfer response", e);
                        }
                    } else {
                        SFLog.w("Failed to create C2C transfer!");
                        IOUtils.closeQuietly(response.body());
                    }
                } else {
                    SFLog.w("Failed to create C2C transfer: null response!");
                }
                if (success) {
                    // remaining limits and balances updated on successful transfer
                    postEvent(new InstantTransferEvents.TransferCompleted(transfer));
                    // Runs after TransferCompleted is posted and ignores the rate limit, so the
                    // remaining limits are refreshed after each successful transfer. The max
                    // limits are not refreshed here.
                    getRemainingLimits(true);
                    // The inherited balance update also runs on this worker thread, after the
                    // limits refresh has returned.
                    updateBalances();
                } else {
                    // Reports the original request rather than a transfer, because no transfer
                    // could be built on this path.
                    postEvent(new InstantTransferEvents.TransferFailed(transferRequest, statusCode));
                }
            }
        }
    }

    /**
     * Handles ACTION_GET_TRANSFER in the provided background thread with the provided parameters.
     * @param transferId ID of the transfer to fetch
     */
    private void getTransfer(String transferId) {
        // TextUtils.isEmpty rejects both null and "", so an empty ID never reaches the API.
        if (TextUtils.isEmpty(transferId)) {
            SFLog.w("Failed to include required Intent extras: transferId");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to fetch transfer: invalid session!");
            } else {
                int statusCode = -1;
                boolean success = false;
                SFInstantTransfer transfer = null;
                Response response;
                InstantTransferApiClient client = new InstantTransferApiClient(this, session);
                // The fetched transfer is passed on only through the event; nothing is cached in
                // the session.
                response = client.getTransfer(transferId);
                if (response != null) {
                    statusCode = response.code();
                    if (response.isSuccessful()) {
                        try {
                            JSONObject result = new JSONObject(response.body().string());
                            transfer = new SFInstantTransfer.Builder(result).build();
                            success = true;
                            SFLog.i("Fetched transfer!");
                        } catch (Exception e) {
                            SFLog.e("Failed to decode get transfer response!", e);
                        }
                    } else {
                        SFLog.w("Failed to fetch transfer!");
                        IOUtils.closeQuietly(response.body());
                    }
                } else {
                    SFLog.w("Failed to fetch transfer: null result!");
                }
                if (success) {
                    // On failure, the event instead carries the requested ID and the code, or -1.
                    postEvent(new InstantTransferEvents.FetchTransferCompleted(transfer));
                } else {
                    postEvent(new InstantTransferEvents.FetchTransferFailed(transferId, statusCode));
                }
            }
        }
    }

    /**
     * Handle ACTION_GET_MAX_LIMITS in the provided background thread.
     */
    private void getMaxLimits(boolean ignoreRateLimit) {
        Session session = SessionManager.getSession(this);
        // Unlike the list fetches, a missing session posts nothing here; it is only logged.
        if (session == null) {
            SFLog.w("Failed to fetch max C2C limits: invalid session!");
        } else if (!ignoreRateLimit && isRateLimited(sLastFetchedMaxLimits)
                && session.getSessionData().getInstantVelocityLimitsMax() != null) {
            // The skip needs the limit not to be ignored, the call to be rate-limited, and max
            // limits to be cached already. If nothing is cached, the fetch always runs.
            SFLog.i("-- Skipped fetch of max C2C limits due to rate limiting!");
        } else {
            int statusCode = -1;
            boolean success = false;
            Response response;
            InstantTransferApiClient client = new InstantTransferApiClient(this, session);
            response = client.getMaxLimits();
            if (response != null) {
                statusCode = response.code();
                if (response.isSuccessful()) {
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        // The parsed limits replace the cached max limits in the session;
                        // listeners learn of success only by reading the session.
                        SFInstantVelocityLimits limits = new SFInstantVelocityLimits.Builder(result).build();
                        session.getSessionData().setInstantVelocityLimitsMax(limits);
                        success = true;
                        // The timestamp is updated only after the limits are stored, so a decode
                        // failure allows an immediate retry.
                        sLastFetchedMaxLimits = System.currentTimeMillis();
                        SFLog.i("Fetched max C2C limits!");
                    } catch (Exception e) {
                        SFLog.e("Failed to decode max C2C limits response!", e);
                    }
                } else {
                    SFLog.w("Failed to fetch max C2C limits!");
                    IOUtils.closeQuietly(response.body());
                }
            } else {
                SFLog.w("Failed to fetch max C2C limits: null result!");
            }
            // Only failure is announced, with the HTTP code or -1; a successful fetch and a
            // rate-limited skip both post nothing.
            if (!success) {
                postEvent(new InstantTransferEvents.MaxLimitsFailed(statusCode));
            }
        }
    }

    /**
     * Handle ACTION_GET_REMAINING_LIMITS in the background thread.
     */
    private void getRemainingLimits(boolean ignoreRateLimit) {
        // Follows the same flow as getMaxLimits, but uses the remaining-limits cache and its own
        // timestamp. createTransfer calls it with the rate limit ignored.
        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch remaining limits: invalid session!");
        } else if (!ignoreRateLimit && isRateLimited(sLastFetchedRemainingLimits)
                && session.getSessionData().getInstantVelocityLimitsRemaining() != null) {
            // Skipped only when the limit is not ignored, the call is rate-limited, and remaining
            // limits are already cached in the session.
            SFLog.i("-- Skipped fetch of remaining C2C limits due to rate limiting!");
        } else {
            int statusCode = -1;
            boolean success = false;
            Response response;
            InstantTransferApiClient client = new InstantTransferApiClient(this, session);
            response = client.getRemainingLimits();
            if (response != null) {
                statusCode = response.code();
                if (response.isSuccessful()) {
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        SFInstantVelocityLimits limits = new SFInstantVelocityLimits.Builder(result).build();
                        // Overwrites the cached remaining limits, which is how a completed
                        // transfer's new allowance reaches the session.
                        session.getSessionData().setInstantVelocityLimitsRemaining(limits);
                        success = true;
                        // Set only after a successful store; the forced call from createTransfer
                        // also updates it, which restarts the rate-limit window.
                        sLastFetchedRemainingLimits = System.currentTimeMillis();
                        SFLog.i("++ Fetched remaining C2C limits!");
                    } catch (Exception e) {
                        SFLog.e("Failed to decode remaining C2C limits response!", e);
                    }
                } else {
                    SFLog.w("Failed to fetch remaining C2C limits!");
                    IOUtils.closeQuietly(response.body());
                }
            } else {
                SFLog.w("Failed to fetch remaining C2C limits: null result!");
            }
            if (!success) {
                // As with max limits, only failure is announced; success is visible only through
                // the session data.
                postEvent(new InstantTransferEvents.RemainingLimitsFailed(statusCode));
            }
        }
    }
}
