/*
 * Reads and changes the user's cards over the card API: listing, status, blocking, unblocking,
 * activation and PIN reset. Each method builds a path under the signed-in user's id and sends it
 * through the signing client. On an I/O failure execute returns null rather than throwing.
 */
package com.drabelor.http;

import android.content.Context;

import com.drabelor.data.SFCardActivationRequest;
import com.drabelor.data.SFCardSetPinRequest;
import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONException;

/**
 * Handles storage and retrieval of card information resources via the card API.
 */
public class CardApiClient extends AuthenticatedApiClient {

    public CardApiClient(Context context, SFApiAuth auth) {
        super(context, "/card-api", auth);
    }

    /**
     * accountId is inserted as it stands through an encoded path append, so it must already be
     * URL-safe.
     */
    public Response getCards(String accountId) {
        String url = getUrl("users/%s/accounts/%s/cards", getAuth().getId(), accountId);

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

    public Response getCardStatus() {
        // Card status is per user rather than per account, so only the user id appears in the
        // path.
        String url = getUrl("users/%s/card_status", getAuth().getId());

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

    public Response blockCard(String accountId, String cardId) {
        String url = getUrl("users/%s/accounts/%s/cards/%s/block", getAuth().getId(), accountId, cardId);

        // A POST with an empty body object, because the action is named by the path alone.
        Request request = new Request.Builder()
                .post(new EmptyRequestBody()).url(url)
                .build();

        return execute(request);
    }

    public Response unblockCard(String accountId, String cardId) {
        String url = getUrl("users/%s/accounts/%s/cards/%s/unblock", getAuth().getId(), accountId, cardId);

        Request request = new Request.Builder()
                .post(new EmptyRequestBody()).url(url)
                .build();

        return execute(request);
    }

    /**
     * req.toJson() runs before anything is sent, so a JSONException reaches the caller and no
     * request is made.
     */
    public Response activateCard(String accountId, SFCardActivationRequest req) throws JSONException {
        String url = getUrl("users/%s/accounts/%s/cards/activate", getAuth().getId(), accountId);

        Request request = new Request.Builder()
                .post(new JsonRequestBody(req.toJson())).url(url)
                .build();

        return execute(request);
    }

    public Response resetPin(String accountId, SFCardSetPinRequest req) throws JSONException {
        String url = getUrl("users/%s/accounts/%s/cards/pin", getAuth().getId(), accountId);

        // Same shape as activateCard, but posted to the cards/pin path.
        Request request = new Request.Builder()
                .post(new JsonRequestBody(req.toJson())).url(url)
                .build();

        return execute(request);
    }

}
