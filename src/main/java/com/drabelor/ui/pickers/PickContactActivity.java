/*
 * Lets the user choose a contact from a list, then loads that contact's email, phone and postal
 * rows and returns them to the caller as an SFSystemContact in the result Intent. The activity
 * starts with a cancelled result, hosts PickContactListFragment, and reads three boolean extras
 * that decide which kinds of row are kept. The list fragment posts a ContactSelected event on the
 * bus, and onContactSelected stores the name and URI and starts the details loader. Its
 * onLoadFinished sorts the rows by MIME type into three lists and passes them to onDetailsLoaded,
 * which sets RESULT_OK and finishes. The activity listens on the bus only between onResume and
 * onPause, and it finishes early when read-contacts permission is missing.
 */
package com.drabelor.ui.pickers;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.data.SFSystemContact;
import com.drabelor.data.SFSystemContactAddress;
import com.drabelor.data.SFSystemContactEmail;
import com.drabelor.data.SFSystemContactPhone;
import com.drabelor.event.BusProvider;
import com.drabelor.event.SystemContactEvents;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.util.PermissionUtils;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

/**
 * Activity that allows the user to pick a contact, and returns the selected
 * contact's details to its caller.
 */
public class PickContactActivity extends SecureBaseFragmentActivity {
    /**
     * Key under which the result Intent carries the SFSystemContact built in onDetailsLoaded.
     */
    public static final String EXTRA_CONTACT =
            "com.drabelor.extra.CONTACT";
    /**
     * The three pick extras are read both here and by PickContactListFragment. Here a false or
     * absent flag drops that kind of row from the result. The fragment uses the same flags to
     * choose its content URI and MIME filter.
     */
    public static final String EXTRA_PICK_EMAIL =
            "com.drabelor.extra.PICK_EMAIL";
    public static final String EXTRA_PICK_PHONE =
            "com.drabelor.extra.PICK_PHONE";
    public static final String EXTRA_PICK_POSTAL =
            "com.drabelor.extra.PICK_POSTAL";

    /**
     * Used both as the fragment's tag in the add transaction and as the Bundle key when the
     * fragment reference is saved and restored.
     */
    private static final String CONTACT_LIST_TAG = "CONTACT_LIST_TAG";
    /**
     * Id in the activity's own LoaderManager, so it does not clash with the list fragment's
     * loader, which has the same value in the fragment's manager.
     */
    private static final int DETAILS_LOADER = 0;

    /**
     * Public so that PickContactListFragment can query with this projection, selection and sort
     * order and read its rows with the indexes below.
     */
    public interface ContactsQuery {
        String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Contacts.SORT_KEY_PRIMARY
        };

        /**
         * Keeps only contacts with a non-empty primary display name that are in a visible group.
         * The list fragment appends its MIME and name clauses to this with AND.
         */
        String SELECTION =
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " <> '' "
                + "AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";

        String SORT_ORDER = ContactsContract.Contacts.SORT_KEY_PRIMARY;

        /**
         * Positions in PROJECTION: 0 is _ID, 1 is LOOKUP_KEY and 2 is DISPLAY_NAME_PRIMARY.
         * Reordering the projection requires updating these.
         */
        int ID                  = 0;
        int LOOKUP_KEY          = 1;
        int DISPLAY_NAME        = 2;
    }

    /**
     * Columns for the rows in the chosen contact's data directory. For email and phone rows, DATA1
     * to DATA3 hold the value, type and label. For postal rows, DATA1 is the formatted address and
     * DATA4 to DATA10 are street through country.
     */
    private interface DetailsQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Contactables._ID,
                ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
                ContactsContract.CommonDataKinds.Contactables.DATA1,
                ContactsContract.CommonDataKinds.Contactables.DATA2,
                ContactsContract.CommonDataKinds.Contactables.DATA3,
                ContactsContract.CommonDataKinds.Contactables.DATA4,
                ContactsContract.CommonDataKinds.Contactables.DATA5,
                ContactsContract.CommonDataKinds.Contactables.DATA6,
                ContactsContract.CommonDataKinds.Contactables.DATA7,
                ContactsContract.CommonDataKinds.Contactables.DATA8,
                ContactsContract.CommonDataKinds.Contactables.DATA9,
                ContactsContract.CommonDataKinds.Contactables.DATA10
        };

        /**
         * Always matches all three MIME types whatever the pick flags say. The flags are applied
         * later, row by row, in onLoadFinished.
         */
        String SELECTION = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " IN ("
                + "'" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "', "
                + "'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "', "
                + "'" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "')";

        /**
         * Each index is one more than its DATA column number because _ID and MIMETYPE come first;
         * for example, CITY is 8 and refers to DATA7.
         */
        int ID              = 0;
        int MIMETYPE        = 1;
        int VALUE           = 2;
        int TYPE            = 3;
        int LABEL           = 4;
        int STREET          = 5;
        int POBOX           = 6;
        int NEIGHBORHOOD    = 7;
        int CITY            = 8;
        int REGION          = 9;
        int POSTCODE        = 10;
        int COUNTRY         = 11;
    }

    /**
     * Either created fresh or fetched back from saved state in instantiateFragments.
     */
    private PickContactListFragment mContactListFragment;

    /**
     * Set in onCreate from the Intent and read in onLoadFinished to decide which rows to keep.
     */
    private boolean mPickEmail;
    private boolean mPickPhone;
    private boolean mPickPostal;

    /**
     * Both are set from the ContactSelected event before the loader starts. onCreateLoader builds
     * its URI from mContactUri, so the loader must not start before the event arrives.
     */
    private String mDisplayName;
    private Uri mContactUri;
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                // Appends the Data content directory to the selected contact's URI, so the query
                // returns only that contact's data rows. Any other loader id yields null.
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    CursorLoader loader = null;
                    if (id == DETAILS_LOADER) {
                        Uri contentUri = Uri.withAppendedPath(
                                mContactUri,
                                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                        loader = new CursorLoader(
                                PickContactActivity.this, contentUri,
                                DetailsQuery.PROJECTION, DetailsQuery.SELECTION,
                                null, null);
                    }
                    return loader;
                }

                // Every row goes into at most one list: its MIME type must match and that kind's
                // flag must be on. The integer type column is mapped through aliasSystemLabel, and
                // the custom label is passed as read. An empty cursor still reaches
                // onDetailsLoaded with three empty lists, which produces RESULT_OK.
                @Override
                @DebugLog
                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                    if (loader.getId() == DETAILS_LOADER) {
                        ArrayList<SFSystemContactEmail> email =
                                new ArrayList<SFSystemContactEmail>();
                        ArrayList<SFSystemContactPhone> phone =
                                new ArrayList<SFSystemContactPhone>();
                        ArrayList<SFSystemContactAddress> postal =
                                new ArrayList<SFSystemContactAddress>();

                        // Starting from the position before the first row, moveToNext visits each
                        // row once.
                        while (cursor.moveToNext()) {
                            String mimetype = cursor.getString(DetailsQuery.MIMETYPE);
                            if (mPickEmail
                                    && ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                                    .equals(mimetype)) {
                                SFSystemContactEmail parsedEmail =
                                        new SFSystemContactEmail.Builder()
                                        .setEmailAddress(cursor.getString(DetailsQuery.VALUE))
                                        .setLabel(SFSystemContactEmail.aliasSystemLabel(cursor
                                                .getInt(DetailsQuery.TYPE)))
                                        .setCustomLabel(cursor.getString(DetailsQuery.LABEL))
                                        .build();

                                email.add(parsedEmail);
                            } else if (mPickPhone
                                    && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.
                                    equals(mimetype)) {
                                SFSystemContactPhone parsedPhone =
                                        new SFSystemContactPhone.Builder()
                                        .setPhoneNumber(cursor.getString(DetailsQuery.VALUE))
                                        .setLabel(SFSystemContactPhone.aliasSystemLabel(cursor
                                                .getInt(DetailsQuery.TYPE)))
                                        .setCustomLabel(cursor.getString(DetailsQuery.LABEL))
                                        .build();

                                phone.add(parsedPhone);
                            } else if (mPickPostal
                                    && ContactsContract.CommonDataKinds.StructuredPostal
                                    .CONTENT_ITEM_TYPE.equals(mimetype)) {
                                SFSystemContactAddress parsedAddress =
                                        new SFSystemContactAddress.Builder()
                                        .setFormattedAddress(
                                                cursor.getString(DetailsQuery.VALUE))
                                        .setLabel(SFSystemContactAddress.aliasSystemLabel(cursor
                                                .getInt(DetailsQuery.TYPE)))
                                        .setCustomLabel(cursor.getString(DetailsQuery.LABEL))
                                        .setStreet(cursor.getString(DetailsQuery.STREET))
                                        .setPoBox(cursor.getString(DetailsQuery.POBOX))
                                        .setNeighborhood(
                                                cursor.getString(DetailsQuery.NEIGHBORHOOD))
                                        .setCity(cursor.getString(DetailsQuery.CITY))
                                        .setRegion(cursor.getString(DetailsQuery.REGION))
                                        .setPostCode(
                                                cursor.getString(DetailsQuery.POSTCODE))
                                        .setCountry(
                                                cursor.getString(DetailsQuery.COUNTRY))
                                        .build();

                                postal.add(parsedAddress);
                            }
                        }
                        // This call sets the result and finishes the activity, so one load
                        // completes the pick.
                        onDetailsLoaded(email, phone, postal);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Do nothing.
                }
            };

    /**
     * The cancelled result is set before anything else, so back navigation or a permission failure
     * reports RESULT_CANCELED to the caller.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_fragment_container);

        setSupportActionBar(R.id.toolbar);

        setResult(RESULT_CANCELED);

        instantiateFragments(savedInstanceState);

        // The flags are read after the fragment is set up, but they are only used once a details
        // load finishes.
        mPickEmail = getIntent().getBooleanExtra(EXTRA_PICK_EMAIL, false);
        mPickPhone = getIntent().getBooleanExtra(EXTRA_PICK_PHONE, false);
        mPickPostal = getIntent().getBooleanExtra(EXTRA_PICK_POSTAL, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume rather than only at creation, so returning to the activity
        // without the permission also closes it.
        if (!PermissionUtils.hasReadContactsPermission(this)) {
            Toast.makeText(
                    this, R.string.pick_contact_error_permission,
                    Toast.LENGTH_LONG).show();
            finish();
        }

        // finish() does not end this method, so registration still happens here and is undone in
        // onPause. No ContactSelected events reach this activity while it is paused.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // With a non-null Bundle this only re-reads the saved fragment reference, the same one
        // onCreate already fetched.
        instantiateFragments(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        // Stores a reference to the fragment rather than its state, so instantiateFragments can
        // find the same instance after recreation.
        fm.putFragment(outState, CONTACT_LIST_TAG, mContactListFragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Posted by PickContactListFragment when a list row is tapped.
     */
    @Subscribe
    public void onContactSelected(SystemContactEvents.ContactSelected event) {
        mDisplayName = event.getDisplayName();
        mContactUri = event.getContactUri();

        LoaderManager lm = getSupportLoaderManager();
        Loader<Cursor> loader = lm.getLoader(DETAILS_LOADER);
        // If a loader already exists, initLoader would hand back its old results. restartLoader
        // discards them and queries again for the newly selected contact.
        if (loader == null) {
            lm.initLoader(DETAILS_LOADER, null, mLoaderCallbacks);
        } else {
            lm.restartLoader(DETAILS_LOADER, null, mLoaderCallbacks);
        }
    }

    /**
     * A null Bundle means a first launch: a new fragment is created and added under the tag.
     * Otherwise the fragment that the system recreated is looked up by the saved key.
     */
    private void instantiateFragments(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            mContactListFragment = new PickContactListFragment();

            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.fragment_container, mContactListFragment, CONTACT_LIST_TAG);
            tx.commit();
        } else {
            mContactListFragment = (PickContactListFragment)fm.getFragment(savedInstanceState,
                    CONTACT_LIST_TAG);
        }
    }

    /**
     * The result Intent carries the contact URI as its data and the full SFSystemContact as an
     * extra.
     */
    private void onDetailsLoaded(ArrayList<SFSystemContactEmail> email,
            ArrayList<SFSystemContactPhone> phone,
            ArrayList<SFSystemContactAddress> address) {
        SFSystemContact data = new SFSystemContact.Builder()
                .setDisplayName(mDisplayName)
                .setContactUri(mContactUri)
                .setEmails(email)
                .setPhoneNumbers(phone)
                .setAddresses(address)
                .build();
        setResult(RESULT_OK, new Intent()
                .setData(mContactUri)
                .putExtra(EXTRA_CONTACT, data));
        finish();
    }
}
