/*
 * Signs each outgoing API call with an HMAC over the method, path, timestamp and user id, and
 * reacts when the server signs the user out. intercept first checks the credentials, then
 * signRequest adds the id, token, timestamp and MAC headers. When the response has a failing
 * status and carries the logout header, forceLogout drops the session, broadcasts a sign-out
 * intent and shows a toast on the main thread.
 */
package com.drabelor.http;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.drabelor.security.SFApiAuth;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Transparently handles authentication on all API requests.
 */
public class ApiAuthInterceptor implements Interceptor {

    public static final String CLIENT_LOGOUT = "logout";

    // Authentication headers sent with each request
    public static final String HEADER_X_SIMPLE_CLIENT = "X-Simple-Client";
    public static final String HEADER_X_AUTHORIZATION_TOKEN = "X-Authorization-Token";
    public static final String HEADER_X_AUTHORIZATION_UUID = "X-Authorization-UUID";
    public static final String HEADER_X_TIMESTAMP = "X-Timestamp";
    public static final String HEADER_X_MAC = "X-MAC";

    private final Context mContext;
    /**
     * Bound to the main looper so that the toast in forceLogout is posted to the UI thread,
     * whatever thread intercept runs on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final SFApiAuth mAuth;

    public ApiAuthInterceptor(@NonNull Context context, @NonNull SFApiAuth auth) {
        // Only the application context is kept, so the interceptor holds no reference to an
        // activity.
        mContext = context.getApplicationContext();
        mAuth = auth;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        Request request = chain.request();

        // When the credentials count as empty, nothing is sent and null is returned in place of a
        // response.
        if (isEmpty(mAuth)) {
            SFLog.v("Skipping request, empty auth credentials");
        } else {
            // Sign request and proceed
            request = signRequest(request, mAuth);
            response = chain.proceed(request);

            // Force logout on error and X-Simple-Client: logout header
            if (!response.isSuccessful() && hasLogoutHeader(response)) {
                forceLogout();
            }
        }

        return response;
    }

    /**
     * Counts as empty only when the id, token and secret are all empty; a single non-empty field
     * is enough to go on to signing.
     */
    private boolean isEmpty(@NonNull SFApiAuth auth) {
        return TextUtils.isEmpty(auth.getId())
                && TextUtils.isEmpty(auth.getToken())
                && TextUtils.isEmpty(auth.getSecret());
    }

    @NonNull
    private Request signRequest(@NonNull Request request, @NonNull SFApiAuth auth) {
        // Whole seconds, e.g. 1234567 ms gives "1234". The same string goes into both the MAC and
        // the X-Timestamp header, so the two always match.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The signed text is the method, path, timestamp and id joined by spaces, e.g. "GET
        // /card-api/users/42/card_status 1234 42"; the query string is not part of it.
        String mac = String.format("%s %s %s %s",
                request.method(),
                request.url().getPath(),
                timestamp,
                auth.getId()
        );

        try {
            Mac signer = Mac.getInstance("HmacSHA1");
            // The secret's bytes, in the platform default charset, become the HMAC-SHA1 key.
            SecretKeySpec secret = new SecretKeySpec(auth.getSecret().getBytes(), signer.getAlgorithm());

            signer.init(secret);
            byte[] hmac = signer.doFinal(mac.getBytes());

            // Return signed request
            Request.Builder builder = request.newBuilder();
            builder.header(HEADER_X_AUTHORIZATION_UUID, auth.getId());
            builder.header(HEADER_X_AUTHORIZATION_TOKEN, auth.getToken());
            builder.header(HEADER_X_TIMESTAMP, timestamp);
            // NO_WRAP keeps the Base64 MAC on one line, because a header value cannot contain a
            // line break.
            builder.header(HEADER_X_MAC, Base64.encodeToString(hmac, Base64.NO_WRAP));
            request = builder.build();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            SFLog.e("Failed to generate request HMAC!", e);
        }

        return request;
    }

    private boolean hasLogoutHeader(Response response) {
        // A missing header defaults to "", which never matches. Lower-casing with Locale.US means
        // "Logout" or "LOGOUT" match as well.
        return TextUtils.equals(CLIENT_LOGOUT, response.header(HEADER_X_SIMPLE_CLIENT, "").toLowerCase(Locale.US));
    }

    private void forceLogout() {
        // Only perform force logout if there is still an active session
        Session session = SessionManager.getSession(mContext);
        // Without an active session nothing is removed, broadcast or shown.
        if (session != null) {
            SFLog.i("Expiring active session!");
            SessionManager.removeSession(mContext);

            // Broadcast an intent to force logout
            Intent intent = new Intent("com.drabelor.action.SIGN_OUT");
            // This is a local broadcast, so only receivers registered inside this app's process
            // get the sign-out action.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            // Show a toast message to the user
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "You've been signed out of Banko", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
