/*
 * Uploads, checks and removes per-user files on the asset API: the signature image, the face image
 * and transaction attachments. Every request is signed by the authenticated base client. Uploads
 * run on a cloned client with longer timeouts, while the other calls use the shared client and its
 * defaults.
 */
package com.drabelor.http;

import android.content.Context;

import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Handles uploading and retrieving resources via the asset API.
 */
public class AssetApiClient extends AuthenticatedApiClient {

    /**
     * Upload timeouts in seconds: 10 to connect and 20 to read or write, in place of the base
     * client's 5, 10 and 10.
     */
    private static final int UPLOAD_CONNECT_TIMEOUT = 10;
    private static final int UPLOAD_READ_TIMEOUT = 20;
    private static final int UPLOAD_WRITE_TIMEOUT = 20;

    public AssetApiClient(Context context, SFApiAuth auth) {
        super(context, "/asset-api", auth);
    }

    /**
     * A HEAD request, so only the status code shows whether a signature image is stored; no body
     * is fetched.
     */
    public Response hasSignature() {
        String url = getUrl("users/%s/signature.png", getAuth().getId());

        Request request = new Request.Builder()
                .head().url(url)
                .build();

        return execute(request);
    }

    public Response updateSignature(InputStream image) {
        String url = getUrl("users/%s/signature.png", getAuth().getId());
        // The body is always labelled image/jpeg, whatever the stream actually holds.
        RequestBody body = new InputStreamRequestBody(MediaType.parse(ContentType.IMAGE_JPEG), image);

        // getHttpClient returns a clone, so these timeouts apply only to this upload and leave the
        // shared client unchanged.
        OkHttpClient httpClient = getHttpClient();
        httpClient.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        httpClient.setReadTimeout(UPLOAD_READ_TIMEOUT, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(UPLOAD_WRITE_TIMEOUT, TimeUnit.SECONDS);

        Request request = new Request.Builder()
                .put(body).url(url)
                .build();

        return execute(httpClient, request);
    }

    public Response updateFace(InputStream image) {
        String url = getUrl("users/%s/face", getAuth().getId());
        RequestBody body = new InputStreamRequestBody(MediaType.parse(ContentType.IMAGE_JPEG), image);

        OkHttpClient httpClient = getHttpClient();
        httpClient.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        httpClient.setReadTimeout(UPLOAD_READ_TIMEOUT, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(UPLOAD_WRITE_TIMEOUT, TimeUnit.SECONDS);

        Request request = new Request.Builder()
                .put(body).url(url)
                .build();

        return execute(httpClient, request);
    }

    public Response updateTransactionAttachment(String tranId, String name, String mediaType, InputStream data) {
        // tranId and name go into the path through appendEncodedPath without escaping, so they
        // must already be URL-safe; e.g. tranId 7 and name receipt.jpg give
        // users/42/transactions/7/receipt.jpg.
        String url = getUrl("users/%s/transactions/%s/%s", getAuth().getId(), tranId, name);
        // Unlike the image uploads, the content type here comes from the caller.
        RequestBody body = new InputStreamRequestBody(MediaType.parse(mediaType), data);

        OkHttpClient httpClient = getHttpClient();
        httpClient.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        httpClient.setReadTimeout(UPLOAD_READ_TIMEOUT, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(UPLOAD_WRITE_TIMEOUT, TimeUnit.SECONDS);

        Request request = new Request.Builder()
                .put(body).url(url)
                .build();

        return execute(httpClient, request);
    }

    /**
     * Uses the same path as the upload. It keeps the shared client's default timeouts, since no
     * body is sent.
     */
    public Response deleteTransactionAttachment(String tranId, String name) {
        String url = getUrl("users/%s/transactions/%s/%s", getAuth().getId(), tranId, name);

        Request request = new Request.Builder()
                .delete().url(url)
                .build();

        return execute(request);
    }

    public Response getTransactionAttachments(String tranId) {
        // The trailing slash targets the whole collection for the transaction rather than one
        // named attachment.
        String url = getUrl("users/%s/transactions/%s/", getAuth().getId(), tranId);

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

}
