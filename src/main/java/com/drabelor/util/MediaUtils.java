package com.drabelor.util;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.drabelor.R;
import com.simple.android.cutter.exif.ExifInterface;
import com.simple.android.cutter.exif.ExifTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Camera capture, media picking, profile photo files and EXIF rotation.
 */
public class MediaUtils {

    /** The {@code authority} of our {@link FileProvider}. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.drabelor.fileprovider";

    /** The path under the app's files directory to save photos. */
    public static final String FILE_PROVIDER_PATH_IMAGES = "images";

    private MediaUtils() {}

    public static Intent captureImageIntent(Context context, Uri output) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Grant the camera app access to a content Uri from our FileProvider
        if (TextUtils.equals(output.getScheme(), ContentResolver.SCHEME_CONTENT) && TextUtils.equals(output.getAuthority(), FILE_PROVIDER_AUTHORITY)) {
            // URI grant flags apply to the intent's data and ClipData, not its extras. So the
            // output Uri is also put in ClipData to carry read and write access to the camera app.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newUri(context.getContentResolver(), FILE_PROVIDER_AUTHORITY, output));
        }

        // Uris from other schemes or authorities are passed without any grant.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    public static boolean canCaptureImage(Context context) {
        // Check this before starting captureImageIntent. With no camera activity, starting it
        // throws ActivityNotFoundException.
        return context.getPackageManager().queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static Intent pickMediaIntent(Context context, String mimeType) {
        final Intent intent = new Intent();
        intent.setType(mimeType);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        return Intent.createChooser(intent, context.getString(R.string.attach_select_document));
    }

    /**
     * Returns the user's profile photo location as a {@link Uri}. If the necessary files cannot be
     * created, then this returns {@code null}.
     */
    public static Uri getUserFaceUri(Context context, String userId) {
        // FileProvider.getUriForFile throws IllegalArgumentException for files outside the
        // provider's configured paths.
        final File faces = new File(context.getFilesDir(), FILE_PROVIDER_PATH_IMAGES);

        if (ensurePath(faces)) {
            // One file per user, named userId.jpg. An existing photo is reused, not replaced.
            final File face = new File(faces, userId.concat(".jpg"));

            if (ensureFile(face)) {
                return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, face);
            }
        }

        return null;
    }

    public static Uri externalPublicDir(String type) {
        File file = Environment.getExternalStoragePublicDirectory(type);
        if (file != null) {
            return Uri.fromFile(file);
        }

        return null;
    }

    public static void removeFile(Uri uri) {
        // Treats the Uri path as a local file. The delete result is ignored, so a failure is
        // silent.
        final File file = new File(uri.getPath());
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    public static InputStream openUriAsStream(Context context, Uri uri) throws IOException {
        InputStream stream;

        // Lower-cased, so "FILE" and "Content" are accepted too.
        final String scheme = uri.getScheme().toLowerCase();
        if (TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT)) {
            stream = context.getContentResolver().openInputStream(uri);
        } else if (TextUtils.equals(scheme, ContentResolver.SCHEME_FILE)) {
            stream = new FileInputStream(uri.getPath());
        } else {
            // Any other scheme, such as http, fails here.
            throw new IOException(String.format(Locale.US, "Uri scheme '%s' not supported! Expected 'content' or 'file'.", scheme));
        }

        return stream;
    }

    /**
     * Tries to read the input stream as an image file and returns the rotation indicated by the
     * {@link ExifInterface#TAG_ORIENTATION tag_orientation}. On error, returns {@code 0}.
     *
     * @param stream The {@link InputStream} to get the EXIF rotation from.
     *
     * @return The rotation indicated by the EXIF orientation tag. On error, returns 0.
     */
    public static int getExifRotation(InputStream stream) {
        // The caller keeps ownership of the stream. It is read but not closed here.
        final ExifInterface exif = new ExifInterface();
        try {
            exif.readExif(stream);
        } catch (IOException e) {
            return 0;
        }

        ExifTag tag = exif.getTag(ExifInterface.TAG_ORIENTATION);
        // A missing orientation tag gives 0.
        return tag == null ? 0 : ExifInterface.getRotationForOrientationValue((short) tag.getValueAsInt(1));
    }

    /**
     * Makes sure the given path exists. If not, then it is created in order to satisfy this command.
     *
     * @param path The path.
     *
     * @return {@code True} if the path exists or could be created successfully.
     */
    private static boolean ensurePath(File path) {
        // exists() runs first, so an existing directory counts as success. mkdirs() also creates
        // missing parents.
        return path.exists() || path.mkdirs();
    }

    /**
     * Makes sure that the given file exists. If not, then it is created in order to satisfy this
     * command.
     *
     * @param file The file to verify existence for.
     *
     * @return {@code True} if the file exists or could be created successfully.
     */
    private static boolean ensureFile(File file) {
        // Any IOException while creating the file means failure.
        try { return file.exists() || file.createNewFile(); }
        catch (IOException e) { return false; }
    }
}
