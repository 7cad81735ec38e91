/*
 * Fetches the signed-in user's primary account balance from the accounting API. Requests go
 * through the authenticated client, so each one is signed with the supplied credentials.
 */
package com.drabelor.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Handles storage and retrieval of user information resources via the accounting API.
 */
public class AccountingApiClient extends AuthenticatedApiClient {

    public AccountingApiClient(@NonNull Context context, @NonNull SFApiAuth auth) {
        super(context, "/accounting-api", auth);
    }

    public Response getPrimaryBalance() {
        // The user id from the credentials fills the path, e.g. id 42 gives
        // /accounting-api/users/42/accounts/primary/balance; execute returns null on an I/O
        // failure.
        String url = getUrl("users/%s/accounts/primary/balance", getAuth().getId());

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

}
