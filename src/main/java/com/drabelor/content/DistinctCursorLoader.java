/*
 * Background loader that runs a content query, copies its rows into a MatrixCursor and keeps only
 * the first row for each value of one id column. The query runs only when the app holds
 * read-contacts permission; otherwise the result is null. A loaded cursor is cached:
 * onStartLoading delivers it again instead of querying, and onReset clears it so the next start
 * loads fresh data.
 */
package com.drabelor.content;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.AsyncTaskLoader;

import com.drabelor.util.PermissionUtils;

import hugo.weaving.DebugLog;

import java.util.HashSet;

/**
 * Loads a cursor async where there is an ID column that should be distinct. For any duplicate IDs,
 * only the first instance will be included.
 */
public class DistinctCursorLoader extends AsyncTaskLoader<Cursor> {

    private final QuerySpec mQuery;

    /**
     * Last delivered result, so a restart can deliver it without querying again.
     */
    private Cursor mCursor;

    private String mDistinctIdColumn;

    public DistinctCursorLoader(Context context, QuerySpec query, String distinctIdColumn) {
        super(context);
        mQuery = query;
        mDistinctIdColumn = distinctIdColumn;
    }

    @DebugLog
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        MatrixCursor distinctCursor = null;

        // Without permission no query runs, cursor stays null and the method returns null.
        if (PermissionUtils.hasReadContactsPermission(getContext())) {
            cursor = getContext().getContentResolver().query(mQuery.getUri(), mQuery.getProjection(),
                    mQuery.getSelection(), mQuery.getSelectionArgs(), mQuery.getSortOrder());
        }

        if (cursor != null) {
            // Any non-null query result gives a cursor with the query's projection, even when it
            // has no rows.
            distinctCursor = new MatrixCursor(mQuery.getProjection());

            if (cursor.getCount() != 0) {
                final HashSet<Long> ids = new HashSet<Long>();

                // The id column index is looked up once, before the loop.
                final int distinctIdInd = cursor.getColumnIndex(mDistinctIdColumn);
                // Skip any duplicates
                while (cursor.moveToNext()) {
                    // A HashSet of seen ids keeps the first row for each id; for example ids 5, 7,
                    // 5 keep rows one and two.
                    final long id = cursor.getLong(distinctIdInd);
                    if (!ids.contains(id)) {
                        ids.add(id);
                        // Copy the row
                        MatrixCursor.RowBuilder row = distinctCursor.newRow();
                        for (int i = 0; i < mQuery.getProjection().length; i++) {
                            // Every column is copied by position as a string, so the output holds
                            // string values in projection order.
                            row.add(cursor.getString(i));
                        }
                    }
                }
            }
            // The source cursor is closed once its rows are copied, since the result no longer
            // needs it.
            cursor.close();
        }

        return distinctCursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result that arrives after reset is dropped and not cached.
        if (!isReset()) {
            mCursor = cursor;

            // When the loader is stopped the result is cached but only delivered on the next
            // start.
            if (isStarted()) {
                super.deliverResult(cursor);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        // With no cached cursor a new load is forced; otherwise the cached one is delivered right
        // away.
        if (mCursor == null) {
            forceLoad();
        } else {
            deliverResult(mCursor);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Clearing the cache makes the next onStartLoading run the query again.
        mCursor = null;
    }

}
