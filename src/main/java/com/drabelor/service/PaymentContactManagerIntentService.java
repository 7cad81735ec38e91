/*
 * Creates or updates a payment contact on the worker thread by calling PaymentApiClient, then
 * reports the outcome with postEvent. Each path needs the contact extra and a current session, and
 * without either it only logs. On success, the session's stored contact is replaced. Both paths
 * report the HTTP status code, which stays -1 when no response came back. An update whose contact
 * is not dirty compared with the session copy sends no request and reports success with 304.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.data.SFPaymentContact;
import com.drabelor.event.PaymentContactEvents;
import com.drabelor.http.PaymentApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class PaymentContactManagerIntentService extends AbstractIntentService {
    private static final String TAG = "PaymentContactManagerIntentService";

    public static final String ACTION_CREATE_CONTACT = "com.drabelor.action.CREATE_CONTACT";
    public static final String ACTION_UPDATE_CONTACT = "com.drabelor.action.UPDATE_CONTACT";
    public static final String EXTRA_CONTACT = "com.drabelor.extra.CONTACT";

    public PaymentContactManagerIntentService() {
        super("PaymentContactManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CREATE_CONTACT.equals(action)) {
                final SFPaymentContact contact = intent.getParcelableExtra(EXTRA_CONTACT);
                createContact(contact);
            } else if (ACTION_UPDATE_CONTACT.equals(action)) {
                final SFPaymentContact contact = intent.getParcelableExtra(EXTRA_CONTACT);
                updateContact(contact);
            }
        }
    }

    private void createContact(SFPaymentContact contact) {
        if (contact == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            final Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to post payment contact: invalid session!");
            } else {
                int statusCode = -1;
                boolean wasSuccessful = false;

                SFPaymentContact createdContact = null;

                Response resp = null;
                // A JSONException while building the request leaves resp null, which is reported
                // as failure with status -1.
                try {
                    resp = new PaymentApiClient(this, session).createContact(contact);
                } catch (JSONException e) {
                    SFLog.e("Failed to create payment contact!", e);
                }

                if (resp != null) {
                    statusCode = resp.code();
                    if (resp.isSuccessful()) {
                        try {
                            // Reading body().string() consumes the response body, so it is not
                            // closed separately on this path.
                            final JSONObject contactResult = new JSONObject(resp.body().string());
                            createdContact = new SFPaymentContact.Builder(contactResult).build();
                            // The server's decoded contact, not the submitted one, replaces the
                            // session entry and travels in the completed event beside the
                            // original.
                            session.getSessionData().replacePaymentContact(createdContact);
                            wasSuccessful = true;
                        } catch (Exception e) {
                            SFLog.e("Failed to decode contact POST response!", e);
                        }
                    } else {
                        SFLog.w("Failed to post payment contact!");
                        IOUtils.closeQuietly(resp.body());
                    }
                } else {
                    SFLog.w("Failed to post payment contact: null resp!");
                }
                if (wasSuccessful) {
                    postEvent(new PaymentContactEvents.ContactCreateRequestCompletedEvent(statusCode, contact, createdContact));
                } else {
                    postEvent(new PaymentContactEvents.ContactCreateRequestFailedEvent(statusCode, contact));
                }
            }
        }
    }

    private void updateContact(SFPaymentContact contact) {
        if (contact == null) {
            SFLog.w("Failed to include required Intent extras!");
        } else {
            final Session session = SessionManager.getSession(this);
            if (session == null) {
                SFLog.w("Failed to post payment contact: invalid session!");
            } else {
                // The session copy is looked up by id and passed to isDirty to decide whether a
                // request is needed.
                final SFPaymentContact contactCopy = session.getSessionData().getPaymentContacts().get(contact.getId());
                if (!contact.isDirty(contactCopy)) {
                    // No request is made here, so HTTP_NOT_MODIFIED (304) stands in as the
                    // completed event's status.
                    postEvent(new PaymentContactEvents.ContactUpdateRequestCompletedEvent(HttpURLConnection.HTTP_NOT_MODIFIED, contact));
                } else {
                    int statusCode = -1;
                    boolean wasSuccessful = false;

                    Response resp = null;
                    try {
                        resp = new PaymentApiClient(this, session).updateContact(contact);
                    } catch (JSONException e) {
                        SFLog.e("Failed to update payment contact!", e);
                    }

                    if (resp != null) {
                        statusCode = resp.code();
                        // The update response body is never read, so it is closed before the
                        // status check on both outcomes.
                        IOUtils.closeQuietly(resp.body());
                        if (resp.isSuccessful()) {
                            // The submitted contact is stored as sent, since the update response
                            // is not decoded.
                            session.getSessionData().replacePaymentContact(contact);
                            wasSuccessful = true;
                        } else {
                            SFLog.w("Failed to update payment contact!");
                        }
                    } else {
                        SFLog.w("Failed to update payment contact: null resp!");
                    }

                    if (wasSuccessful) {
                        postEvent(new PaymentContactEvents.ContactUpdateRequestCompletedEvent(statusCode, contact));
                    } else {
                        postEvent(new PaymentContactEvents.ContactUpdateRequestFailedEvent(statusCode, contact));
                    }
                }
            }
        }
    }
}
