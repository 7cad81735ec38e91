/*
 * Handles check deposits over the deposit API: counts, daily velocity limits, whether an amount is
 * allowed, maturity, and the deposit upload itself. All calls are signed through the authenticated
 * client. postDeposit builds a multipart form from the check images and the check's JSON, buffers
 * it into bytes and sends it on a cloned client with long timeouts.
 */
package com.drabelor.http;

import android.content.Context;
import android.net.Uri;

import com.drabelor.data.SFCheckDeposit;
import com.drabelor.security.SFApiAuth;
import com.drabelor.util.SFAmount;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONException;

/**
 * Handles uploading and retrieving resources via the deposit API.
 */
public class DepositApiClient extends AuthenticatedApiClient {

    /**
     * In seconds: 60 to connect and 120 to read or write, well above the base defaults, since the
     * upload carries two check images.
     */
    private static final int UPLOAD_CONNECT_TIMEOUT = 60;
    private static final int UPLOAD_READ_TIMEOUT = 120;
    private static final int UPLOAD_WRITE_TIMEOUT = 120;

    public DepositApiClient(Context context, SFApiAuth auth) {
        super(context, "/deposit-api", auth);
    }

    public Response getCounts() {
        String url = getUrl("users/%s/transactions/counts", getAuth().getId());

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

    public Response getVelocityLimit() {
        String url = getUrl("users/%s/velocity/limits/daily", getAuth().getId());

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

    public Response getVelocityForAmount(SFAmount amt) {
        // The amount's long value is added as an encoded query parameter, e.g. 2500 gives
        // .../velocity/allowed?amount=2500.
        String url = Uri.parse(getUrl("users/%s/velocity/allowed", getAuth().getId()))
                .buildUpon()
                .appendQueryParameter("amount", String.valueOf(amt.getLong()))
                .toString();

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

    public Response getMaturity() {
        String url = getUrl("users/%s/matures", getAuth().getId());

        Request request = new Request.Builder()
                .get().url(url)
                .build();

        return execute(request);
    }

    public Response postDeposit(SFCheckDeposit check) throws JSONException, IOException {
        String url = getUrl("users/%s/deposit", getAuth().getId());
        MediaType imageType = MediaType.parse(ContentType.IMAGE_JPEG);

        // Three form parts: the front and rear images as image/jpeg, and req holding the check's
        // JSON. toJson can throw before any upload starts.
        RequestBody multipartBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("front", null, RequestBody.create(imageType, check.getCheckFront()))
                .addFormDataPart("rear", null, RequestBody.create(imageType, check.getCheckRear()))
                .addFormDataPart("req", null, RequestBody.create(MediaType.parse(ContentType.APPLICATION_JSON),
                        check.toJson().toString()))
                .build();

        Buffer buffer = new Buffer();
        // Writing the whole form into memory gives a body of known length, with both check images
        // held in memory at once.
        multipartBody.writeTo(buffer);

        // The multipart content type carries the boundary that was used when writing the buffer,
        // so it must come from this same multipartBody.
        RequestBody requestBody = RequestBody.create(multipartBody.contentType(), buffer.readByteArray());

        // A cloned client, so the long timeouts leave the shared client unchanged.
        OkHttpClient httpClient = getHttpClient();
        httpClient.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        httpClient.setReadTimeout(UPLOAD_READ_TIMEOUT, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(UPLOAD_WRITE_TIMEOUT, TimeUnit.SECONDS);

        Request request = new Request.Builder()
                .post(requestBody).url(url)
                .build();

        return execute(httpClient, request);
    }

}
