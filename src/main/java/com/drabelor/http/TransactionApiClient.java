/*
 * Builds authenticated GET and PUT requests against the transaction service and returns the
 * Response from the inherited execute without reading it. Every per-user path takes the id from
 * the shared auth object, so that object must hold the signed-in user before any call; categories
 * is the one path not scoped to a user.
 */
package com.drabelor.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.drabelor.data.SFTransaction;
import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;

public class TransactionApiClient extends AuthenticatedApiClient {

    public TransactionApiClient(Context context, SFApiAuth auth) {
        super(context, "/txs-api", auth);
    }

    /**
     * Requests the signed-in user's balances and always sends raw as the text true or false, e.g.
     * .../balances?raw=false.
     */
    public Response getBalances(boolean raw) {

        String url = Uri.parse(getUrl("users/%s/balances", getAuth().getId()))
                .buildUpon()
                .appendQueryParameter("raw", Boolean.toString(raw))
                .toString();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return execute(request);
    }

    /**
     * Requests the non-raw balances.
     */
    public Response getBalances() {
        return getBalances(false);
    }

    public Response getTransaction(String id) {
        String url = getUrl("users/%s/transactions/%s", getAuth().getId(), id);

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return execute(request);
    }

    /**
     * Pages through the user's transactions; limit and before are each optional and are left out
     * of the query when not usable.
     */
    public Response getTransactions(int limit, String before) {
        Uri.Builder builder = Uri.parse(getUrl("users/%s/transactions", getAuth().getId())).buildUpon();

        // A zero or negative limit sends no limit parameter, e.g. limit 0 gives .../transactions
        // with no query at all.
        if(limit > 0) {
            builder.appendQueryParameter("limit", String.valueOf(limit));
        }

        // A null or empty cursor is skipped; getTransactions(int) relies on this by passing null.
        if(!TextUtils.isEmpty(before)) {
            builder.appendQueryParameter("before", before);
        }

        Request request = new Request.Builder()
                .get()
                .url(builder.toString())
                .build();

        return execute(request);
    }

    public Response getTransactions(int limit) {
        return getTransactions(limit, null);
    }

    /**
     * Fetches transactions modified since the given time; any timestamp of -1 or lower omits the
     * parameter and queries the modified path with no time filter.
     */
    public Response getTransactionsSince(long timestamp) {
        String url = getUrl("users/%s/modified", getAuth().getId());

        if(timestamp > -1) {
            url = Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter("timestamp", String.valueOf(timestamp))
                    .toString();
        }

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return execute(request);
    }

    public Response getCategories() {
        Request request = new Request.Builder()
                .get()
                .url(getUrl("categories"))
                .build();

        return execute(request);
    }

    /**
     * Sends only the edits collected in the editor as the PUT body; toJson may throw JSONException
     * before any request is built.
     */
    public Response updateTransaction(SFTransaction.Editor modifications,
            String transactionId) throws JSONException {

        final String url = getUrl("users/%s/transactions/%s",
                getAuth().getId(), transactionId);

        RequestBody body = new JsonRequestBody(modifications.toJson());
        Request request = new Request.Builder()
                .put(body)
                .url(url)
                .build();

        return execute(request);
    }
}
