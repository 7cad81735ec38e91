/*
 * Checks whether the signed-in user has a signature on file and uploads a new one.
 * ACTION_HAS_SIGNATURE queries the server and records the answer in the session's signature
 * preference. ACTION_UPLOAD_SIGNATURE decodes the image bytes from EXTRA_SIGNATURE, redraws them
 * into a fixed 478 by 315 bitmap, encodes it as PNG and uploads it, setting the preference true on
 * success. Both paths need a current session and otherwise only log.
 */
package com.drabelor.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.drabelor.http.AssetApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import hugo.weaving.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SignatureCaptureIntentService extends IntentService {

    private static final String TAG = "SignatureCaptureService";

    /**
     * Size of every uploaded signature; sources of other proportions are fitted inside it with
     * transparent margins rather than stretched.
     */
    private static final int SCALED_SIGNATURE_WIDTH = 478;
    private static final int SCALED_SIGNATURE_HEIGHT = 315;

    public static final String ACTION_HAS_SIGNATURE = "com.drabelor.action.HAS_SIGNATURE";
    public static final String ACTION_UPLOAD_SIGNATURE = "com.drabelor.action.UPLOAD_SIGNATURE";

    public static final String EXTRA_SIGNATURE = "com.drabelor.extra.SIGNATURE";

    public SignatureCaptureIntentService() {
        super("SignatureCaptureService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_HAS_SIGNATURE.equals(action)) {
                hasSignature();
            } else if (ACTION_UPLOAD_SIGNATURE.equals(action)) {
                final byte[] signature = intent.getByteArrayExtra(EXTRA_SIGNATURE);
                updateSignature(signature);
            } else {
                SFLog.d(String.format("Failed to handle unknown action %s", action));
            }
        }
    }

    private void hasSignature() {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch signature status: invalid session!");
        } else {
            final AssetApiClient assetApiClient = new AssetApiClient(this, session);
            final Response response = assetApiClient.hasSignature();
            if (response != null) {
                // There are three outcomes. A 2xx status records true and 404 records false. Any
                // other status, or a null response, leaves the stored preference as it was, so a
                // server error does not change a known value.
                if (response.isSuccessful()) {
                    SFLog.i("Found a valid signature on file for this user.");
                    session.getSessionPreferences().setSignature(true);
                } else if (response.code() == 404) {
                    SFLog.i("No signature on file for this user.");
                    session.getSessionPreferences().setSignature(false);
                } else {
                    SFLog.w("Failed to verify the customer's signature status!");
                }
            } else {
                SFLog.w("Failed to verify the customer's signature status!");
            }
        }
    }

    @DebugLog
    private void updateSignature(byte[] signature) {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to update signature: invalid session!");
        } else {
            // The bytes must be an encoded image that BitmapFactory can decode; the original
            // bitmap is kept only long enough to be redrawn at the fixed size.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(signature, 0, signature.length);
            final Bitmap scaledSignatureBitmap = getScaledSignature(bitmap, SCALED_SIGNATURE_WIDTH, SCALED_SIGNATURE_HEIGHT);

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so the quality argument of 100 does not change the output. Both
                // bitmaps are recycled once encoded, freeing their pixel memory before the network
                // upload.
                scaledSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bitmap.recycle();
                scaledSignatureBitmap.recycle();

                // The encoded bytes are wrapped in an input stream for
                // AssetApiClient.updateSignature. Only a non-null 2xx response sets the signature
                // preference; a failure leaves it unchanged.
                final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                final AssetApiClient assetApiClient = new AssetApiClient(this, session);
                final Response response = assetApiClient.updateSignature(bais);
                if (response != null && response.isSuccessful()) {
                    SFLog.i("Successfully uploaded the user's signature!");
                    session.getSessionPreferences().setSignature(true);
                } else {
                    SFLog.w("Failed to upload the user's signature!");
                }
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect by its contract, but the
                    // finally block keeps the close on every path, including when compress or the
                    // upload throws.
                    baos.close();
                } catch (IOException e) {
                    SFLog.w("Failed to close the ByteArrayOutputStream!", e);
                }
            }
        }
    }

    /**
     * ScaleToFit.CENTER keeps the aspect ratio by using the smaller of width/srcWidth and
     * height/srcHeight, then centers the result. Example: a 1000x500 source scales by min(0.478,
     * 0.63) = 0.478 to 478x239, drawn 38 pixels down. The rows above and below stay transparent
     * because a new ARGB_8888 bitmap starts fully transparent.
     */
    private Bitmap getScaledSignature(Bitmap source, int width, int height) {
        final Paint paint = new Paint();
        // Filtering smooths the image when it is scaled instead of sampling single pixels.
        paint.setFilterBitmap(true);

        final RectF srcRect = new RectF(0, 0, source.getWidth(), source.getHeight());
        final RectF dstRect = new RectF(0, 0, width, height);
        final Matrix matrix = new Matrix();
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);

        final Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(source, matrix, paint);
        return scaledBitmap;
    }

}
