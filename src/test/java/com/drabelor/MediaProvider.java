/*
 * Keeps one map from scanned file paths to content URIs, so a screen can share a file as if the
 * media store had indexed it. A "scan_file" call adds an entry, and openFile later reads that same
 * map to open the file. Query, insert, delete and update change nothing.
 */
package com.drabelor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's media provider (authority "media"): a scanned file gets a content URI,
 * and opening that URI opens the file. AppHost registers it.
 */
public class MediaProvider extends ContentProvider {
    private final Map<Uri, File> mFiles = new HashMap<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name gets null, so the caller has no Bundle to read a URI from.
        if (!"scan_file".equals(method)) {
            return null;
        }
        // The id is the map's size plus one, so the first scan gets id 1 and the second id 2.
        // Entries are never removed, so ids don't repeat, and scanning the same path twice gives
        // it two URIs.
        Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(String.valueOf(mFiles.size() + 1)).build();
        mFiles.put(uri, new File(arg));
        Bundle scanned = new Bundle();
        scanned.putParcelable(Intent.EXTRA_STREAM, uri);
        return scanned;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = mFiles.get(uri);
        if (file == null) {
            // A URI that was never handed out by call() fails here rather than opening anything.
            throw new FileNotFoundException(uri.toString());
        }
        // The mode string, such as "r", is turned into the flags that open expects.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a JPEG type, whatever file was scanned.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
