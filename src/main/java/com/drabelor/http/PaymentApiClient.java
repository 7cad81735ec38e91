/*
 * Talks to the payments service. It creates, reads, updates and deletes the user's payment
 * contacts; looks up payment schedules and next payments; creates, updates, reads and deletes
 * payment requests; and reads single payments. Most paths begin with the signed-in user's id from
 * getAuth(), but the schedule lookup is keyed only by schedule type. Each method builds one OkHttp
 * request, sends it through execute() and returns the Response unread. Request bodies come from
 * the model objects' toJson().
 */
package com.drabelor.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.drabelor.data.SFPaymentContact;
import com.drabelor.data.SFPaymentRequest;
import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApiClient extends AuthenticatedApiClient {

    public PaymentApiClient(Context context, SFApiAuth auth) {
        super(context, "/payments-api", auth);
    }

    // Contacts

    /**
     * GET users/{user_id}/contacts
     */
    public Response getContacts() {
        String url = getUrl("users/%s/contacts",
                getAuth().getId());
        Request request = new Request.Builder().get().url(url).build();
        return execute(request);
    }

    /**
     * POST users/{user_id}/contacts
     */
    public Response createContact(SFPaymentContact contact) throws JSONException {
        String url = getUrl("users/%s/contacts",
                getAuth().getId());
        RequestBody body = new JsonRequestBody(contact.toJson());
        Request request = new Request.Builder().post(body).url(url).build();
        return execute(request);
    }

    /**
     * PUT users/{user_id}/contacts/{contact_id}
     */
    public Response updateContact(SFPaymentContact contact) throws JSONException {
        // The contact's id names the record in the path, while its full toJson() is sent as the
        // PUT body.
        String url = getUrl("users/%s/contacts/%s",
                getAuth().getId(),
                contact.getId());
        JSONObject jsonObject = contact.toJson();
        RequestBody body = new JsonRequestBody(jsonObject);
        Request request = new Request.Builder().put(body).url(url).build();
        return execute(request);
    }

    /**
     * DELETE users/{user_id}/contacts/{contact_id}
     */
    public Response deleteContact(SFPaymentContact contact) {
        // Deletion needs only the contact's id in the path; no body is sent.
        String url = getUrl("users/%s/contacts/%s",
                getAuth().getId(),
                contact.getId());
        Request request = new Request.Builder().delete().url(url).build();
        return execute(request);
    }

    // Payment Schedules

    public Response getPaymentSchedules(SFPaymentSchedule.Type scheduleType, Date nextDate, int limit) {
        // The type's toString() text is lowercased with Locale.US so a device locale such as
        // Turkish cannot change how letters like "I" are lowercased. For example, a constant
        // printed as WEEKLY would give payment-scheduling/weekly.
        String lowerCaseType = scheduleType.toString().toLowerCase(Locale.US);
        String url = getUrl("payment-scheduling/%s", lowerCaseType);
        // "first" is the next date as formatted by SFPaymentSchedule.formatDate, and "count" is
        // the limit passed through as given.
        url = Uri.parse(url).buildUpon()
                .appendQueryParameter("first", String.valueOf(SFPaymentSchedule.formatDate(nextDate)))
                .appendQueryParameter("count", String.valueOf(limit))
                .toString();
        Request request = new Request.Builder().get().url(url).build();
        return execute(request);
    }

    public Response getNextPayments() {
        // all=true is fixed in the path template, so every call sends it.
        String url = getUrl("users/%s/next-payments?all=true",
                getAuth().getId());
        Request request = new Request.Builder().get().url(url).build();
        return execute(request);
    }

    // Payment Requests

    /**
     * GET users/{user_id}/payment_requests/{payment_request_id}
     */
    public Response getPaymentRequest(String paymentRequestId) {
        String url = getUrl("users/%s/payment_requests/%s",
                getAuth().getId(),
                paymentRequestId);
        Request request = new Request.Builder().get().url(url).build();
        return execute(request);
    }

    /**
     * POST users/{user_id}/payment_requests?pin={pin}
     */
    public Response postPaymentRequest(SFPaymentRequest paymentRequest, String pin) throws JSONException {
        String url = getUrl("users/%s/payment_requests",
                getAuth().getId());
        // The PIN is appended only when non-empty, so a null or "" PIN posts without the
        // parameter. When present, the Uri builder percent-encodes it.
        if (!TextUtils.isEmpty(pin)) {
            url = Uri.parse(url).buildUpon()
                    .appendQueryParameter("pin", pin)
                    .toString();
        }
        RequestBody body = new JsonRequestBody(paymentRequest.toJson());
        Request request = new Request.Builder().post(body).url(url).build();
        return execute(request);
    }

    /**
     * PUT users/{user_id}/payment_requests/{payment_request_id}?pin={pin}
     */
    public Response updatePaymentRequest(SFPaymentRequest paymentRequest, String pin) throws JSONException {
        // Payment requests are named in the path by getUuid(), whereas contacts use getId().
        String url = getUrl("users/%s/payment_requests/%s",
                getAuth().getId(),
                paymentRequest.getUuid());
        if (!TextUtils.isEmpty(pin)) {
            url = Uri.parse(url).buildUpon()
                    .appendQueryParameter("pin", pin)
                    .toString();
        }
        RequestBody body = new JsonRequestBody(paymentRequest.toJson());
        Request request = new Request.Builder().put(body).url(url).build();
        return execute(request);
    }

    /**
     * DELETE users/{user_id}/payment_requests/{payment_request_id}
     */
    public Response deletePaymentRequest(SFPaymentRequest paymentRequest) {
        // The delete uses the same uuid path as the update but sends no body and no PIN.
        String url = getUrl("users/%s/payment_requests/%s",
                getAuth().getId(),
                paymentRequest.getUuid());
        Request request = new Request.Builder().delete().url(url).build();
        return execute(request);
    }

    // Payments

    /**
     * GET users/{user_id}/payments/{payment_id}
     */
    public Response getPayment(String paymentId) {
        String url = getUrl("users/%s/payments/%s",
                getAuth().getId(),
                paymentId);
        Request request = new Request.Builder().get().url(url).build();
        return execute(request);
    }
}
