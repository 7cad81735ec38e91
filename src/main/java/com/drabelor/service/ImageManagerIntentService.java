/*
 * Turns an image at a source URI into a JPEG file at a destination path and posts whether it
 * worked. The source may be downsampled by a power-of-two factor chosen from a maximum dimension,
 * and turned upright from its EXIF rotation, after which it is compressed and written. The source
 * is opened up to three times: for bounds, for pixels and for EXIF data, and all streams are
 * closed in the finally block. The source file can be deleted after a successful write.
 */
package com.drabelor.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.drabelor.event.ImageEvents;
import com.drabelor.util.MediaUtils;
import com.drabelor.util.SFLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class ImageManagerIntentService extends AbstractIntentService {

    public static final String ACTION_PROCESS_IMAGE = "com.drabelor.action.PROCESS_IMAGE";

    public static final String EXTRA_SOURCE_URI = "com.drabelor.extra.SOURCE_URI";
    public static final String EXTRA_DESTINATION_URI = "com.drabelor.extra.DESTINATION_URI";
    public static final String EXTRA_DELETE_SOURCE = "com.drabelor.extra.DELETE_SOURCE";
    public static final String EXTRA_MAX_DIMEN = "com.drabelor.extra.MAX_DIMEN";
    public static final String EXTRA_NORMALIZE_ORIENTATION =
           "com.drabelor.extra.NORMALIZE_ORIENTATION";
    public static final String EXTRA_QUALITY = "com.drabelor.extra.QUALITY";

    public ImageManagerIntentService() {
        super("ImageManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // Only ACTION_PROCESS_IMAGE is handled; any other action is ignored with no event.
        switch (action) {
            case ACTION_PROCESS_IMAGE:
                final Uri sourceUri = intent.getParcelableExtra(EXTRA_SOURCE_URI);
                final Uri destinationUri = intent.getParcelableExtra(EXTRA_DESTINATION_URI);
                final boolean deleteSource = intent.getBooleanExtra(EXTRA_DELETE_SOURCE, false);
                // A maximum of 0 turns downsampling off; quality defaults to 100.
                final int maxDimen = intent.getIntExtra(EXTRA_MAX_DIMEN, 0);
                final boolean normalizeOrientation =
                        intent.getBooleanExtra(EXTRA_NORMALIZE_ORIENTATION, false);
                final int quality = intent.getIntExtra(EXTRA_QUALITY, 100);
                processImage(sourceUri, destinationUri, deleteSource, maxDimen, normalizeOrientation,
                        quality);
                break;
        }
    }

    private void processImage(Uri sourceUri, Uri destinationUri, boolean deleteSource, int maxDimen,
                              boolean normalizeOrientation, int quality) {
        // This check sits outside the try, so missing extras throw out of the method without
        // posting the failure event.
        if (sourceUri == null || destinationUri == null) {
            throw new IllegalArgumentException("Missing required Intent extras!");
        }
        InputStream in = null, inb = null, ine = null;
        OutputStream out = null;
        try {
            // Decode the bounds so that we can downsample if requested.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            if (maxDimen > 0) {
                // Decoding bounds only fills in the dimensions without pixels, and needs its own
                // stream because decoding consumes the stream.
                options.inJustDecodeBounds = true;
                inb = MediaUtils.openUriAsStream(this, sourceUri);
                BitmapFactory.decodeStream(inb, null, options);
                int height = options.outHeight, width = options.outWidth, scale = 1;
                if (height > maxDimen || width > maxDimen) {
                    // The scale doubles while half the size divided by it exceeds the limit: for
                    // 4000x3000 and a limit of 1000 it stops at 2, giving a 2000x1500 bitmap, so a
                    // side can end up near twice the limit.
                    final int hstep = height / 2;
                    final int wstep = width / 2;
                    while (hstep / scale > maxDimen || wstep / scale > maxDimen) {
                        scale *= 2;
                    }
                }
                options.inSampleSize = scale;
            }
            // Must be cleared before the real decode, which otherwise returns no bitmap.
            options.inJustDecodeBounds = false;
            in = MediaUtils.openUriAsStream(this, sourceUri);
            // A null bitmap here makes the later calls throw, which the catch turns into the
            // failure event.
            Bitmap bm = BitmapFactory.decodeStream(in, null, options);
            if (normalizeOrientation) {
                ine = MediaUtils.openUriAsStream(this, sourceUri);
                // Only a positive rotation leads to a rotated copy, and the unrotated bitmap is
                // recycled once replaced.
                int rotation = MediaUtils.getExifRotation(ine);
                if (rotation > 0) {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    final Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                            matrix, false);
                    bm.recycle();
                    bm = rotated;
                }
            }
            // The destination is opened as a file path, so it must be a URI with a usable file
            // path.
            out = new FileOutputStream(destinationUri.getPath());
            // Output is always JPEG, whatever the source format.
            final boolean written = bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bm.recycle();
            if (!written) {
                throw new IOException("Failed to write JPEG output!");
            }
            if (deleteSource) {
                // The source is deleted only after the JPEG was written.
                MediaUtils.removeFile(sourceUri);
            }
            postEvent(new ImageEvents.ImageProcessCompleted(true, destinationUri));
            // Returning skips the failure event below, while the finally block still closes every
            // stream.
            return;
        } catch (Exception e) {
            SFLog.e("Failed to process image!", e);
        } finally {
            IOUtils.closeQuietly(inb);
            IOUtils.closeQuietly(ine);
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        // Reached only after an exception was caught above.
        postEvent(new ImageEvents.ImageProcessCompleted(false, null));
    }
}
