/*
 * Wraps the transfer service's linked-account and scheduled-transfer endpoints. Each method builds
 * a path under the signed-in user's id from the shared auth object, writes the needed fields by
 * hand into a JSONObject when there is a body, and returns the Response from the inherited execute
 * without reading it. Accounts are addressed by their own id, and transfers by both their account
 * id and transfer id, so those ids must be set on the objects passed in. Building the JSON can
 * throw JSONException, which propagates before anything is sent.
 */
package com.drabelor.http;

import android.content.Context;

import com.drabelor.data.SFLinkedAccount;
import com.drabelor.data.SFLinkedAccountTransfer;
import com.drabelor.security.SFApiAuth;
import com.drabelor.util.SFAmount;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferApiClient extends AuthenticatedApiClient {

    public TransferApiClient(Context context, SFApiAuth auth) {
        super(context, "/transfer-api", auth);
    }

    /**
     * Lists all linked accounts; the path ends in linked/all, while single-account operations use
     * linked/accounts.
     */
    public Response getLinkedAccounts() {
        final String url = getUrl("users/%s/linked/all", getAuth().getId());

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return execute(request);
    }

    /**
     * Registers a new bank account by POSTing its name, routing and account numbers and type; the
     * account needs no id yet because the path carries only the user id.
     */
    public Response createLinkedAccount(SFLinkedAccount account) throws JSONException {

        final String url = getUrl("users/%s/linked/accounts", getAuth().getId());
        final JSONObject requestJson = new JSONObject();
        requestJson.put("name", account.getName());
        requestJson.put("routing_number", account.getRoutingNumber());
        requestJson.put("account_number", account.getAccountNumber());
        // The type is sent in its toString form, so changing that form changes what the server
        // receives.
        requestJson.put("account_type", account.getAccountType().toString());

        RequestBody body = new JsonRequestBody(requestJson);
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();

        return execute(request);
    }

    /**
     * Confirms an account with the two deposit amounts the user reports.
     */
    public Response confirmLinkedAccount(SFLinkedAccount account,
            SFAmount depositOne, SFAmount depositTwo) throws JSONException {

        final String url = getUrl("users/%s/linked/accounts/%s/verification",
                getAuth().getId(), account.getId());
        final JSONObject requestJson = new JSONObject();
        // Each deposit is sent as the long from SFAmount.getLong, not as formatted text.
        requestJson.put("deposit_one", depositOne.getLong());
        requestJson.put("deposit_two", depositTwo.getLong());

        RequestBody body = new JsonRequestBody(requestJson);
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();

        return execute(request);
    }

    public Response updateLinkedAccount(SFLinkedAccount account) throws JSONException {

        final String url = getUrl("users/%s/linked/accounts/%s",
                getAuth().getId(), account.getId());
        final JSONObject requestJson = new JSONObject();
        // Only the name is sent, so this PUT cannot change the numbers or the type.
        requestJson.put("name", account.getName());

        RequestBody body = new JsonRequestBody(requestJson);
        Request request = new Request.Builder()
                .put(body)
                .url(url)
                .build();

        return execute(request);
    }

    /**
     * Deletes by account id alone, with no body.
     */
    public Response deleteLinkedAccount(SFLinkedAccount account) {

        final String url = getUrl("users/%s/linked/accounts/%s",
                getAuth().getId(), account.getId());

        Request request = new Request.Builder()
                .delete()
                .url(url)
                .build();

        return execute(request);
    }

    /**
     * Sends a new amount and start date for an existing transfer; unlike create, initiate_on is
     * always written here.
     */
    public Response updateLinkedAccountTransfer(SFLinkedAccountTransfer transfer) throws JSONException {
        final String url = getUrl("users/%s/linked/accounts/%s/transfers/%s",
                getAuth().getId(), transfer.getAccountId(), transfer.getId());
        final JSONObject requestJson = new JSONObject();
        requestJson.put("amount", transfer.getAmount().getLong());
        // Dates are sent as epoch milliseconds from Date.getTime, e.g. one second past the epoch
        // sends 1000.
        requestJson.put("initiate_on", transfer.getInitiateOn().getTime());

        RequestBody body = new JsonRequestBody(requestJson);
        Request request = new Request.Builder()
                .put(body)
                .url(url)
                .build();

        return execute(request);
    }

    public Response createLinkedAccountTransfer(SFLinkedAccountTransfer transfer) throws JSONException {

        final String url = getUrl("users/%s/linked/accounts/%s/transfers",
                getAuth().getId(), transfer.getAccountId());
        final JSONObject requestJson = new JSONObject();
        requestJson.put("amount", transfer.getAmount().getLong());
        requestJson.put("memo", "");

        // A missing start date leaves initiate_on out of the body entirely instead of sending
        // null.
        final Date initiateOn = transfer.getInitiateOn();
        if(initiateOn != null) {
            requestJson.put("initiate_on", initiateOn.getTime());
        }

        final RequestBody body = new JsonRequestBody(requestJson);
        final Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();

        return execute(request);
    }

    /**
     * Cancels a transfer with a DELETE on the same path that update uses.
     */
    public Response deleteLinkedAccountTransfer(SFLinkedAccountTransfer transfer) {

        final String url = getUrl("users/%s/linked/accounts/%s/transfers/%s",
                getAuth().getId(), transfer.getAccountId(), transfer.getId());

        Request request = new Request.Builder()
                .delete()
                .url(url)
                .build();

        return execute(request);
    }
}
