/*
 * Holds the five arguments of one query in final fields, set once in the constructor and read back
 * through getters with no checks, so null values pass through as given. The arrays are kept as
 * passed, not copied, so callers should not change them after building the spec.
 */
package com.drabelor.content;

import android.net.Uri;

/**
 * The arguments of one ContentResolver query, kept together so a loader can run it later.
 */
public class QuerySpec {
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    public QuerySpec(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    public Uri getUri() {
        return mUri;
    }

    public String[] getProjection() {
        return mProjection;
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public String getSortOrder() {
        return mSortOrder;
    }
}
