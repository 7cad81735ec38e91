/*
 * Lists contacts with at least one data row of the requested kinds and filters them by display
 * name as the user types in the search view. A tapped row posts a ContactSelected event carrying
 * the display name and a lookup URI. In onActivityCreated, the content URI and MIME filter are
 * derived from the host activity's pick extras. The loader queries with
 * PickContactActivity.ContactsQuery through a DistinctCursorLoader that is given the CONTACT_ID
 * column. Each change to the search text restarts the loader with the new text, and collapsing the
 * search view restarts it with no filter.
 */
package com.drabelor.ui.pickers;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.drabelor.R;
import com.drabelor.content.DistinctCursorLoader;
import com.drabelor.content.QuerySpec;
import com.drabelor.event.BusProvider;
import com.drabelor.event.SystemContactEvents;
import com.drabelor.ui.BaseListFragment;
import com.drabelor.widget.PickContactCursorAdapter;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

/**
 * Fragment that shows the list of contacts.
 */
public class PickContactListFragment extends BaseListFragment {
    /**
     * Id in this fragment's LoaderManager; it is restarted whenever the search text or search
     * state changes.
     */
    private static final int CONTACT_LOADER = 0;
    private static final String KEY_FILTER_TEXT = "KEY_FILTER_TEXT";

    private PickContactCursorAdapter mAdapter;

    private Uri mContentUri;
    private String mMimeFilter;

    /**
     * Returns a kind-specific URI only when exactly one flag is set. With no flags, or with two or
     * more (for example email and phone), it returns the generic Data URI.
     */
    private static Uri pickContentUri(boolean pickEmail, boolean pickPhone, boolean pickPostal) {
        if (pickEmail && !pickPhone && !pickPostal) {
            return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        }

        if (pickPhone && !pickEmail && !pickPostal) {
            return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        }

        if (pickPostal && !pickEmail && !pickPhone) {
            return ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
        }

        return ContactsContract.Data.CONTENT_URI;
    }

    /**
     * Builds an OR of MIME clauses for each set flag. For example, email plus postal gives two
     * mimetype clauses joined by OR, and no flags give an empty string.
     */
    private static String generateMimeFilter(boolean pickEmail,
            boolean pickPhone, boolean pickPostal) {
        ArrayList<String> args = new ArrayList<String>();
        if (pickEmail) {
            args.add("mimetype='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
        }
        if (pickPhone) {
            args.add("mimetype='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
        }
        if (pickPostal) {
            args.add("mimetype='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'");
        }

        return TextUtils.join(" OR ", args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Initialize the adapter.
        mAdapter = new PickContactCursorAdapter(getActivity());
        setListAdapter(mAdapter);
        getListView().setFastScrollEnabled(true);
        setEmptyView(R.layout.empty_pick_contact_list);

        final boolean pickEmail = getActivity().getIntent()
                .getBooleanExtra(PickContactActivity.EXTRA_PICK_EMAIL, false);
        final boolean pickPhone = getActivity().getIntent()
                .getBooleanExtra(PickContactActivity.EXTRA_PICK_PHONE, false);
        final boolean pickPostal = getActivity().getIntent()
                .getBooleanExtra(PickContactActivity.EXTRA_PICK_POSTAL, false);
        // These are computed before initLoader below, because onCreateLoader reads both fields.
        mContentUri = pickContentUri(pickEmail, pickPhone, pickPostal);
        mMimeFilter = generateMimeFilter(pickEmail, pickPhone, pickPostal);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(CONTACT_LOADER, null, mLoaderCallbacks);

        getFloatingActionButton().setVisibility(View.GONE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item is the cursor moved to this position. Its ID and LOOKUP_KEY columns
        // build a lookup URI that the activity uses to load the contact's data rows.
        Cursor c = (Cursor)getListAdapter().getItem(position);

        String name = c.getString(PickContactActivity.ContactsQuery.DISPLAY_NAME);
        Uri uri = ContactsContract.Contacts.getLookupUri(
                c.getLong(PickContactActivity.ContactsQuery.ID),
                c.getString(PickContactActivity.ContactsQuery.LOOKUP_KEY));
        BusProvider.getInstance().post(new SystemContactEvents.ContactSelected(
                name, uri));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_picker, menu);

        final MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(item);
        searchView.setIconifiedByDefault(true);
        // Checked before getString, which needs the fragment to be attached to an activity.
        if (isAdded()) {
            searchView.setQueryHint(getString(R.string.pick_contact_search_hint));
        }
        searchView.setOnQueryTextListener(mOnQueryTextListener);

        MenuItemCompat.setOnActionExpandListener(item, mOnActionExpandListener);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                @DebugLog
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // Builds the selection in three steps: the visibility selection, then the MIME
                    // filter, then an optional name clause.
                    DistinctCursorLoader loader = null;
                    if (id == CONTACT_LOADER) {
                        StringBuilder where = new StringBuilder();
                        where.append(PickContactActivity.ContactsQuery.SELECTION);

                        // The identity comparison works because mContentUri is assigned the
                        // Data.CONTENT_URI constant itself. The MIME filter is added only for that
                        // generic URI, since the kind-specific URIs already restrict rows to one
                        // type.
                        if (mContentUri == ContactsContract.Data.CONTENT_URI
                                && !TextUtils.isEmpty(mMimeFilter)) {
                            where.append(" AND (").append(mMimeFilter).append(")");
                        }

                        if (args != null) {
                            String filterText = args.getString(KEY_FILTER_TEXT);
                            // Null or empty text adds no name clause, so clearing the search box
                            // shows the full list. Typing "ann" adds a LIKE clause with '%ann%'.
                            if (!TextUtils.isEmpty(filterText)) {
                                // Quote the user's text so it cannot alter the query.
                                where.append(" AND ")
                                    .append(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)
                                    .append(" LIKE ")
                                    .append(DatabaseUtils.sqlEscapeString("%" + filterText + "%"));
                            }
                        }

                        // Passes the CONTACT_ID column to DistinctCursorLoader together with the
                        // query and the sort key.
                        loader = new DistinctCursorLoader(
                                getActivity(),
                                new QuerySpec(
                                        mContentUri,
                                        PickContactActivity.ContactsQuery.PROJECTION,
                                        where.toString(),
                                        null,
                                        PickContactActivity.ContactsQuery.SORT_ORDER),
                                ContactsContract.Data.CONTACT_ID);
                    }
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
                    // The new cursor replaces the adapter's current one each time a load finishes,
                    // including after every keystroke restart.
                    finishBlinderProgress();
                    mAdapter.swapCursor(cursor);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> cursorLoader) {
                    // The progress indicator is shown again while no cursor is available.
                    showBlinderProgress();

                    // This is called when the last Cursor provided to onLoadFinished()
                    // above is about to be closed.  We need to make sure we are no
                    // longer using it.
                    mAdapter.swapCursor(null);
                }
            };

    private SearchView.OnQueryTextListener mOnQueryTextListener =
            new SearchView.OnQueryTextListener() {
                // A single Bundle is reused for every keystroke, and each change overwrites the
                // previous filter text.
                private final Bundle mLoaderArgs = new Bundle();

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false lets the SearchView handle the submit its own way; filtering
                    // already happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    mLoaderArgs.putString(KEY_FILTER_TEXT, newText);
                    // restartLoader discards the previous query so the new text takes effect,
                    // whereas initLoader would reuse the existing results.
                    getLoaderManager().restartLoader(CONTACT_LOADER, mLoaderArgs,
                            mLoaderCallbacks);
                    return true;
                }
    };

    private MenuItemCompat.OnActionExpandListener mOnActionExpandListener =
            new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true allows the search view to expand.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Restore the original query.
                    getLoaderManager().restartLoader(CONTACT_LOADER, null,
                            mLoaderCallbacks);
                    return true;
                }
    };
}
