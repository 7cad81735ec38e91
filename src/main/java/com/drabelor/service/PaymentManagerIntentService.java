/*
 * Runs payment operations, one per incoming Intent: onHandleIntent picks a private operation by
 * action string, and each operation takes the current Session, calls PaymentApiClient, stores
 * parsed results in the session data and posts a completed or failed event. Events carry the HTTP
 * status code, or -1 when no response arrived or the call was skipped. Static fetch timestamps,
 * shared by every instance in the process, let contact, next-payment and schedule reads be skipped
 * while cached data is fresh. Deletes remove the item from session data before the request and put
 * it back if the request fails, so session readers see the change before the server confirms it.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.data.SFPayment;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.data.SFPaymentRequest;
import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.event.PaymentContactEvents;
import com.drabelor.event.PaymentEvents;
import com.drabelor.http.PaymentApiClient;
import com.drabelor.http.SFContactListResponse;
import com.drabelor.http.SFNextPaymentsResponse;
import com.drabelor.http.SFPaymentSchedulesResponse;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFDateUtils;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManagerIntentService extends AbstractIntentService {
    /**
     * Callers set one of these as the Intent action; onHandleIntent ignores a missing or unknown
     * action and posts no event for it.
     */
    public static final String ACTION_GET_CONTACTS = "com.drabelor.action.GET_CONTACTS";
    public static final String ACTION_DELETE_CONTACT = "com.drabelor.action.DELETE_CONTACT";
    public static final String ACTION_GET_PAYMENT_SCHEDULES = "com.drabelor.action.GET_PAYMENT_SCHEDULES";
    public static final String ACTION_GET_NEXT_PAYMENTS = "com.drabelor.action.GET_NEXT_PAYMENTS";
    public static final String ACTION_GET_PAYMENT_REQUEST = "com.drabelor.action.GET_PAYMENT_REQUEST";
    public static final String ACTION_POST_PAYMENT_REQUEST = "com.drabelor.action.POST_PAYMENT_REQUEST";
    public static final String ACTION_UPDATE_PAYMENT_REQUEST = "com.drabelor.action.UPDATE_PAYMENT_REQUEST";
    public static final String ACTION_DELETE_PAYMENT_REQUEST = "com.drabelor.action.DELETE_PAYMENT_REQUEST";
    public static final String ACTION_GET_PAYMENT = "com.drabelor.action.GET_PAYMENT";

    /**
     * Extra keys read by onHandleIntent; which ones are required depends on the action, e.g. POST
     * reads EXTRA_PAYMENT_REQUEST and EXTRA_AUTH_PIN, while DELETE_PAYMENT_REQUEST reads
     * EXTRA_PAYMENT_REQUEST and EXTRA_PAYMENT.
     */
    public static final String EXTRA_CONTACT = "com.drabelor.extra.CONTACT";
    public static final String EXTRA_PAYMENT_REQUEST_ID = "com.drabelor.extra.PAYMENT_REQUEST_ID";
    public static final String EXTRA_PAYMENT_REQUEST = "com.drabelor.extra.PAYMENT_REQUEST";
    public static final String EXTRA_PAYMENT = "com.drabelor.extra.PAYMENT";
    public static final String EXTRA_PAYMENT_ID = "com.drabelor.extra.PAYMENT_ID";
    public static final String EXTRA_AUTH_PIN = "com.drabelor.extra.EXTRA_AUTH_PIN";

    private static final String TAG = "PaymentManagerIntentService";
    /**
     * Passed as the third argument to PaymentApiClient.getPaymentSchedules for both schedule
     * types.
     */
    private static final int MAX_PAYMENT_SCHEDULES = 365;

    /**
     * Epoch milliseconds of the last successful schedule fetch per type. The static block seeds
     * CHECK and ELECTRONIC with 0, so get() has a value for both types and the first request after
     * the process starts always fetches.
     */
    private static HashMap<SFPaymentSchedule.Type, Long> sLastFetchedPaymentSchedules = new HashMap<>();
    /**
     * These two hold epoch milliseconds of the last successful fetch, with 0 meaning never; they
     * change only after a response parses, so a failed fetch does not start a rate-limit window.
     */
    private static long sLastFetchedContacts = 0;
    private static long sLastFetchedNextPayments = 0;

    static {
        sLastFetchedPaymentSchedules.put(SFPaymentSchedule.Type.CHECK, 0L);
        sLastFetchedPaymentSchedules.put(SFPaymentSchedule.Type.ELECTRONIC, 0L);
    }

    public PaymentManagerIntentService() {
        super("PaymentManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent is ignored entirely.
        if (intent != null) {
            final String action = intent.getAction();
            // Read for every action, but only the contact and next-payment fetches use it;
            // schedules follow their own daily rule instead.
            final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);

            if (ACTION_GET_CONTACTS.equals(action)) {
                getContacts(ignoreRateLimit);
            } else if (ACTION_DELETE_CONTACT.equals(action)) {
                SFPaymentContact contact = intent.getParcelableExtra(EXTRA_CONTACT);
                deleteContact(contact);
            } else if (ACTION_GET_PAYMENT_SCHEDULES.equals(action)) {
                // Both types are fetched in turn, and each call may post its own completed or
                // failed event, so listeners can receive one event per type.
                getPaymentSchedules(SFPaymentSchedule.Type.CHECK);
                getPaymentSchedules(SFPaymentSchedule.Type.ELECTRONIC);
            } else if (ACTION_GET_NEXT_PAYMENTS.equals(action)) {
                getNextPayments(ignoreRateLimit);
            } else if (ACTION_GET_PAYMENT_REQUEST.equals(action)) {
                String rqid = intent.getStringExtra(EXTRA_PAYMENT_REQUEST_ID);
                getPaymentRequest(rqid);
            } else if (ACTION_POST_PAYMENT_REQUEST.equals(action)) {
                SFPaymentRequest request = intent.getParcelableExtra(EXTRA_PAYMENT_REQUEST);
                String pin = intent.getStringExtra(EXTRA_AUTH_PIN);
                postPaymentRequest(request, pin);
            } else if (ACTION_UPDATE_PAYMENT_REQUEST.equals(action)) {
                SFPaymentRequest request = intent.getParcelableExtra(EXTRA_PAYMENT_REQUEST);
                // The contact and original payment are only used to rebuild the cached
                // next-payment entry after a successful update.
                SFPaymentContact contactList = intent.getParcelableExtra(EXTRA_CONTACT);
                SFPayment originalPayment = intent.getParcelableExtra(EXTRA_PAYMENT);
                String pin = intent.getStringExtra(EXTRA_AUTH_PIN);
                updatePaymentRequest(request, contactList, originalPayment, pin);
            } else if (ACTION_DELETE_PAYMENT_REQUEST.equals(action)) {
                SFPaymentRequest request = intent.getParcelableExtra(EXTRA_PAYMENT_REQUEST);
                SFPayment payment = intent.getParcelableExtra(EXTRA_PAYMENT);
                deletePaymentRequest(request,payment);
            } else if (ACTION_GET_PAYMENT.equals(action)) {
                String rqid = intent.getStringExtra(EXTRA_PAYMENT_ID);
                getPayment(rqid);
            }

        }
    }

    // ------------------------------------ Operations -------------------------------------------

    /**
     * Update the list of contacts for a user unless rate limited
     */
    private void getContacts(boolean ignoreRateLimit) {
        Session session = SessionManager.getSession(this);

        if (session == null) {
            SFLog.w("Failed to fetch the user's contacts: invalid session!");
        } else if (!ignoreRateLimit && isRateLimited(sLastFetchedContacts) && !session.getSessionData().getPaymentContacts().isEmpty()) {
            SFLog.i("-- Skipped fetch of contacts due to rate limiting!");
            postEvent(new PaymentContactEvents.ContactListRequestCompleteEvent(-1));
        } else {
            int statusCode = -1;
            boolean isSuccess = false;

            PaymentApiClient client = new PaymentApiClient(this, session);
            // A null response leaves statusCode at -1 and is reported as a failure.
            Response resp = client.getContacts();

            if (resp != null) {
                statusCode = resp.code();

                if (resp.isSuccessful()) {
                    try {
                        // Any exception while reading or parsing the body is caught below, leaving
                        // isSuccess false and the timestamp unchanged, so a bad body posts a
                        // failed event carrying the HTTP success code.
                        SFContactListResponse contacts = SFContactListResponse.fromJson(new JSONArray(resp.body().string()));
                        SFLog.i("++ Fetched contacts");
                        session.getSessionData().setPaymentContacts(contacts.getContacts());
                        isSuccess = true;
                        sLastFetchedContacts = System.currentTimeMillis();
                    } catch (Exception e) {
                        SFLog.e("Failed to parse the contact list response!", e);
                    }
                } else {
                    SFLog.w("Failed to fetch the contact list!");
                    // The body of an unsuccessful response is closed without being read.
                    IOUtils.closeQuietly(resp.body());
                }
            } else {
                SFLog.w("Failed to fetch the contact list: null response!");
            }

            // Notify UI of completion
            if (isSuccess) {
                postEvent(new PaymentContactEvents.ContactListRequestCompleteEvent(statusCode));
            } else {
                postEvent(new PaymentContactEvents.ContactListRequestFailedEvent(statusCode));
            }
        }
    }

    /**
     * Delete a contact from the user's list of payment contacts
     */
    private void deleteContact(SFPaymentContact contact) {
        // A missing contact extra is only logged; no event is posted, and the same holds for a
        // null session below.
        if (contact == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);

            if (session == null) {
                SFLog.w("Failed to delete payment contact: invalid session!");
            } else {
                // Removed from session data before the server call; if the delete does not
                // succeed, it is restored below with replacePaymentContact.
                session.getSessionData().removePaymentContact(contact);

                int statusCode = -1;
                boolean isSuccess = false;

                final PaymentApiClient client = new PaymentApiClient(this, session);
                final Response resp = client.deleteContact(contact);

                if (resp == null) {
                    SFLog.w("Failed to delete payment contact: null result!");
                } else {
                    statusCode = resp.code();
                    // The body is closed right after the status code is read; a delete response
                    // body is never read.
                    IOUtils.closeQuietly(resp.body());

                    if (resp.isSuccessful()) {
                        isSuccess = true;
                    } else {
                        SFLog.w("Failed to delete payment contact!");
                        IOUtils.closeQuietly(resp.body());
                    }
                }

                if (isSuccess) {
                    postEvent(new PaymentContactEvents.ContactDeleteRequestCompletedEvent(contact, statusCode));
                } else {
                    // Restores the contact removed earlier; this runs for a null response as well
                    // as for an error status.
                    session.getSessionData().replacePaymentContact(contact);
                    postEvent(new PaymentContactEvents.ContactDeleteRequestFailedEvent(statusCode));
                }
            }
        }
    }

    /**
     * Obtain the payment schedules of the given type for the user, then update the SessionData
     *
     * @param type The payment type to fetch schedules for (CHECK, ELECTRONIC)
     */
    private void getPaymentSchedules(SFPaymentSchedule.Type type) {
        if (type == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);

            if (session == null) {
                SFLog.w("Failed to fetch payment schedules: invalid session!");
            } else {
                // Cached schedules count as fresh when the last successful fetch is at or after
                // this instant and session data holds schedules for the type. E.g. with this
                // instant at 00:00 UTC today and a fetch at 09:15 UTC today, later requests are
                // skipped until the instant moves to the next day.
                Date midnightUtc = SFDateUtils.getMidnightUtc();
                if (midnightUtc == null) {
                    SFLog.w("Failed to fetch payment schedules: midnightUtc is null!");
                } else if (sLastFetchedPaymentSchedules.get(type) >= midnightUtc.getTime() && session.getSessionData().getPaymentSchedules(type) != null) {
                    SFLog.i(String.format(Locale.US, "Skipping fetch of %s payment schedules for %s", type, midnightUtc));
                    postEvent(new PaymentEvents.PaymentSchedulesRequestCompletedEvent(-1));
                } else {
                    boolean isSuccess = false;
                    int responseCode = -1;
                    final PaymentApiClient client = new PaymentApiClient(this, session);

                    // truncate the current date to the beginning of the day in local time
                    Date currentDate = DateUtils.truncate(new Date(), Calendar.DATE);
                    // Freshness above is judged against the UTC midnight value, while the date
                    // sent here is local midnight, so the two day boundaries differ by the time
                    // zone offset.
                    final Response resp = client.getPaymentSchedules(type, currentDate, MAX_PAYMENT_SCHEDULES);

                    if (resp != null) {
                        responseCode = resp.code();
                        if (resp.isSuccessful()) {
                            try {
                                JSONObject json = new JSONObject(resp.body().string());
                                SFPaymentSchedulesResponse paymentSchedules = SFPaymentSchedulesResponse.fromJson(json);
                                session.getSessionData().setPaymentSchedules(type, paymentSchedules);
                                // Stamped only after the response has been parsed and stored, so a
                                // failed fetch is retried on the next request.
                                sLastFetchedPaymentSchedules.put(type, System.currentTimeMillis());
                                isSuccess = true;
                            } catch (Exception e) {
                                SFLog.e("Failed to parse payment schedules response!", e);
                            }
                        } else {
                            SFLog.e("Failed payment schedules update!");
                            IOUtils.closeQuietly(resp.body());
                        }
                    } else {
                        SFLog.e("Failed payment schedules update: null response!");
                    }

                    if (isSuccess) {
                        postEvent(new PaymentEvents.PaymentSchedulesRequestCompletedEvent(responseCode));
                    } else {
                        postEvent(new PaymentEvents.PaymentSchedulesRequestFailedEvent(responseCode));
                    }
                }
            }
        }
    }

    /**
     * Fetches the upcoming payments into session data, using the same bypass, rate-limit and -1
     * status rules as getContacts.
     */
    private void getNextPayments(boolean ignoreRateLimit) {
        Session session = SessionManager.getSession(this);

        if (session == null ) {
            SFLog.i("Failed to get next payments: invalid session!");
        } else {
            int responseCode = -1;
            // Skips only when rate limited and next payments are already cached; responseCode is
            // still -1 in the skip event.
            if (!ignoreRateLimit && isRateLimited(sLastFetchedNextPayments) && !session.getSessionData().getNextPayments().isEmpty()) {
                SFLog.i("-- Skipped fetch of scheduled payments due to rate limiting!");
                postEvent(new PaymentEvents.NextPaymentsRequestCompleteEvent(responseCode));
            } else {
                boolean isSuccess = false;
                PaymentApiClient client = new PaymentApiClient(this, session);
                Response response = client.getNextPayments();

                if (response != null) {
                    responseCode = response.code();
                    if (response.isSuccessful()) {
                        try {
                            SFNextPaymentsResponse payments = SFNextPaymentsResponse.fromJson(new JSONArray(response.body().string()));
                            SFLog.i("++ Fetched next payments");
                            session.getSessionData().setNextPayments(payments.getPayments());
                            sLastFetchedNextPayments = System.currentTimeMillis();
                            isSuccess = true;
                        } catch (Exception e) {
                            SFLog.e("Failed to parse the next payments response!", e);
                        }
                    } else {
                        SFLog.e("Failed to get next payments!");
                        IOUtils.closeQuietly(response.body());
                    }
                } else {
                    SFLog.e("Failed to get next payments!");
                }

                if (isSuccess) {
                    postEvent(new PaymentEvents.NextPaymentsRequestCompleteEvent(responseCode));
                } else {
                    postEvent(new PaymentEvents.NextPaymentsRequestFailedEvent(responseCode));
                }
            }
        }
    }

    /**
     * Fetches one payment request by id and passes the built object to listeners in the event;
     * nothing is stored in session data. A null id throws IllegalArgumentException out of
     * onHandleIntent instead of posting a failure event.
     */
    private void getPaymentRequest(String rqid) {
        if (rqid == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null ) {
                SFLog.i("Failed to fetch payment request: null/locked session!");
            } else {
                boolean isSuccess = false;
                int responseCode = -1;
                SFPaymentRequest paymentRequest = null;
                final PaymentApiClient client = new PaymentApiClient(this, session);
                final Response resp = client.getPaymentRequest(rqid);

                if (resp != null) {
                    responseCode = resp.code();
                    if (resp.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(resp.body().string());
                            paymentRequest = new SFPaymentRequest.Builder(json).build();
                            isSuccess = true;
                        } catch (Exception e) {
                            SFLog.e("Failed to fetch payment request!", e);
                        }
                    } else {
                        SFLog.e("Failed to fetch payment request!");
                        IOUtils.closeQuietly(resp.body());
                    }
                } else {
                    SFLog.e("Failed to fetch payment request: null result!");
                }

                if (isSuccess) {
                    postEvent(new PaymentEvents.PaymentRequestFetchCompleted(paymentRequest));
                } else {
                    // The failure event carries the requested id, so a listener can match it to
                    // its own request.
                    postEvent(new PaymentEvents.PaymentRequestFetchFailed(rqid, responseCode));
                }
            }
        }
    }

    /**
     * Sends the request with the PIN as given; on success the inherited updateBalances runs before
     * the completed event is posted. A null request throws instead of posting an event.
     */
    private void postPaymentRequest(SFPaymentRequest request, String pin) {
        if (request == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null ) {
                SFLog.i("Failed to fetch payment request: null/locked session!");
            } else {
                boolean isSuccess = false;
                int responseCode = -1;
                // Stays empty unless a 400 response carries a JSON body with a message field; the
                // text ends up in the failure event.
                String responseMessage = "";
                try {
                    PaymentApiClient client = new PaymentApiClient(this, session);
                    Response resp = client.postPaymentRequest(request, pin);

                    if (resp == null) {
                        SFLog.e("Failed to post payment request: null result!");
                    } else {
                        responseCode = resp.code();
                        if (resp.isSuccessful()) {
                            isSuccess = true;
                        } else {
                            // Only a 400 body is parsed: a 400 whose body is a JSON object with
                            // message X yields responseMessage X, while a 500 or an unparsable 400
                            // body leaves it empty.
                            if (responseCode == 400) {
                                try {
                                    JSONObject body = new JSONObject(resp.body().string());
                                    responseMessage = body.optString("message", "");
                                } catch (Exception e) {
                                    // Do nothing in case of failure to parse the message.
                                }
                            }
                            SFLog.e("Failed payment request post!");
                        }
                        // Closed for every non-null response, whether or not its body was read
                        // above.
                        IOUtils.closeQuietly(resp.body());
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught at this level; any other exception thrown by
                    // the client propagates out of onHandleIntent.
                    SFLog.e("Failed payment request post!", e);
                }

                if (isSuccess) {
                    updateBalances();
                    postEvent(new PaymentEvents.PaymentCreateRequestCompletedEvent(responseCode));
                } else {
                    postEvent(new PaymentEvents.PaymentCreateRequestFailedEvent(responseCode, responseMessage));
                }
            }
        }
    }

    /**
     * Sends the edited request, then swaps the cached next payment for one rebuilt from the
     * response's first_payment, linked to the sent request and the given contact.
     */
    private void updatePaymentRequest(SFPaymentRequest request, SFPaymentContact contactList, SFPayment originalPayment, String pin) {
        Session session = SessionManager.getSession(this);
        if (session == null ) {
            SFLog.i("Failed to get next payments: invalid session!");
        } else {
            boolean isSuccess = false;
            int responseCode = -1;
            try {
                PaymentApiClient client = new PaymentApiClient(this, session);
                Response resp = client.updatePaymentRequest(request, pin);
                if (resp == null) {
                    SFLog.e("Failed payment request post: null response!");
                } else {
                    responseCode = resp.code();
                    // A 401 is logged at info level and reported through the failed event with
                    // code 401, so listeners can tell it apart from other failures by its code.
                    if (resp.code() == 401) {
                        SFLog.i("Payment request update requires authorization");
                    } else if (!resp.isSuccessful()) {
                        SFLog.e("Failed payment request update!");
                    } else {
                        // isSuccess is set before the body is read, so a read or JSON error after
                        // this point is logged but the completed event is still posted.
                        isSuccess = true;
                        String response = resp.body().string();
                        JSONObject json = new JSONObject(response).optJSONObject("first_payment");
                        // Without first_payment the update still counts as a success, and the
                        // cached next payment stays as it was.
                        if (json != null) {
                            SFPayment.Builder builder = new SFPayment.Builder(json);
                            builder.setPaymentRequest(request);
                            builder.setContact(contactList);
                            session.getSessionData().replaceNextPayment(originalPayment, builder.build());
                        }

                    }
                }
            } catch (Exception e) {
                SFLog.e("Failed payment request update!", e);
            } finally {
                // This finally block posts exactly one event whether the call returned normally,
                // failed or threw.
                if (isSuccess) {
                    updateBalances();
                    postEvent(new PaymentEvents.PaymentUpdateRequestCompletedEvent(responseCode));
                } else {
                    postEvent(new PaymentEvents.PaymentUpdateRequestFailedEvent(responseCode));
                }
            }
        }
    }

    /**
     * Removes the first payment and any linked goal from session data, deletes on the server, and
     * on failure restores both and shows a toast; on success updateBalances runs before the
     * deleted event.
     */
    private void deletePaymentRequest(SFPaymentRequest request, SFPayment firstPayment) {
        Session session = SessionManager.getSession(this);
        if (session == null ) {
            SFLog.i("Failed to get next payments: invalid session!");
        } else {
            // Passing null as the replacement removes the payment; the failure branch calls this
            // with the arguments reversed to put it back.
            session.getSessionData().replaceNextPayment(firstPayment, null);
            // Kept so the goal can be restored on failure; stays null when the request has no
            // goal.
            SFGoal requestGoal = null;
            if (request.hasRequestGoal()) {
                requestGoal = session.getSessionData().getGoal(request.getGoalId());
                session.getSessionData().removeGoal(request.getGoalId());
            }
            boolean isSuccess = false;
            int responseCode = -1;
            PaymentApiClient client = new PaymentApiClient(this, session);
            // Sent after the local removal, so during the call session data already lacks the
            // payment and goal.
            Response resp = client.deletePaymentRequest(request);
            if (resp != null) {
                responseCode = resp.code();
                IOUtils.closeQuietly(resp.body());
                if (resp.isSuccessful()) {
                    isSuccess = true;
                } else {
                    SFLog.e("Failed payment request delete!");
                    IOUtils.closeQuietly(resp.body());
                }
            } else {
                SFLog.e("Failed payment request delete: null response!");
            }
            if (isSuccess) {
                updateBalances();
                postEvent(new PaymentEvents.PaymentDeleted(request));
            } else {
                postEvent(new PaymentEvents.PaymentDeleteFailed(request, responseCode));
                // If failed, put the payment and goal back into the session data
                session.getSessionData().replaceNextPayment(null, firstPayment);
                // Called on every failure, including when requestGoal is null because the request
                // had no goal.
                session.getSessionData().replaceGoal(requestGoal);
                showToast(R.string.payment_delete_failure);
            }
        }
    }

    /**
     * Works like getPaymentRequest for a single payment: the result travels only in the event,
     * nothing is cached, and a null id throws.
     */
    private void getPayment(String rqid) {
        if (rqid == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        } else {
            Session session = SessionManager.getSession(this);
            if (session == null ) {
                SFLog.i("Failed to get payment: null/locked session!");
            } else {
                boolean isSuccess = false;
                int responseCode = -1;
                SFPayment payment = null;
                final PaymentApiClient client = new PaymentApiClient(this, session);
                final Response resp = client.getPayment(rqid);

                if (resp != null) {
                    responseCode = resp.code();
                    if (resp.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(resp.body().string());
                            payment = new SFPayment.Builder(json).build();
                            isSuccess = true;
                        } catch (Exception e) {
                            SFLog.e("Failed to fetch payment!", e);
                        }
                    } else {
                        SFLog.e("Failed to fetch payment!");
                        IOUtils.closeQuietly(resp.body());
                    }
                } else {
                    SFLog.e("Failed to fetch payment: null result!");
                }

                if (isSuccess) {
                    postEvent(new PaymentEvents.PaymentFetchCompleted(payment));
                } else {
                    postEvent(new PaymentEvents.PaymentFetchFailed(rqid, responseCode));
                }
            }
        }
    }

}
