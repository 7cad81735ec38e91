/*
 * Confirms an incoming Instant Transfer contact request. The activity is opened either by a deep
 * link whose last path segment names the request, or from inside the app with a parcelable contact
 * extra. With an extra, it shows the request detail fragment at once. With a deep link, onResume
 * asks InstantTransferManagerIntentService for the pending requests, and the bus callbacks look
 * the id up: a match shows the fragment, while no match or a failed fetch navigates up. The
 * activity listens on the bus only between onResume and onPause, so events posted while it is
 * paused do not reach it. When the confirm completes, a deep-linked launch shows a toast and
 * navigates up, and an in-app launch returns RESULT_OK and finishes.
 */
package com.drabelor.ui.instant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.data.SFInstantContact;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.squareup.otto.Subscribe;

public class InstantConfirmActivity extends SecureBaseFragmentActivity {
    /**
     * Key of the SFInstantContact parcelable extra used when the activity is started from inside
     * the app.
     */
    public static final String EXTRA_CONTACT = "contact";

    /**
     * Set only on the deep-link path; once the confirm completes it picks between
     * toast-and-navigate-up and setResult-and-finish.
     */
    private boolean mWasDeepLinked;
    private String mRequestId;
    private SFInstantContact mContactRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // detect whether this was launched from a deep link or the own app
        Uri requestUri = getIntent().getData();

        if (requestUri != null) {
            mWasDeepLinked = true;
            // For a URI whose path ends in /requests/42, mRequestId becomes "42"; a URI with no
            // path segment yields null or empty and bails out below.
            mRequestId = requestUri.getLastPathSegment();
            if (TextUtils.isEmpty(mRequestId)) {
                bailOutOnNoContact();
                // The return skips the rest of onCreate, including setContentView, after bailing
                // out.
                return;
            }
        } else {
            Bundle extraBundle = getIntent().getExtras();
            if (extraBundle != null) {
                mContactRequest = extraBundle.getParcelable(EXTRA_CONTACT);
            }
        }

        // Reached when there is no data URI and the contact extra is absent or null; a deep link
        // with an empty id has already returned above.
        if (mRequestId == null && mContactRequest == null) {
            throw new IllegalArgumentException("Either a valid request URI or a \"contact\" extra is required for "
                    + getClass().getName());
        }

        // if the contact is already present, show the fragment which will request the user info
        if (mContactRequest != null) {
            showFragment();
        }

        setContentView(R.layout.toolbar_fragment_container);
        setSupportActionBar(R.id.toolbar);
        // The default result is canceled, so an in-app caller sees RESULT_CANCELED unless the
        // confirm completes.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // if the contact is not already present, request the contact requests
        if (mContactRequest == null) {
            // Runs on every resume until a contact is found, so coming back to the activity
            // requests the list again; the answer arrives through onRequestListAvailable and
            // onFetchCompleted.
            fetchRequests();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onRequestListAvailable(
            InstantContactEvents.ContactRequestsListAvailable event) {
        // This guard keeps a later list event from replacing a contact already shown, such as one
        // that came from the extra.
        if (mContactRequest == null) {
            // The lookup by mRequestId yields null when the fetched requests hold no such id,
            // which leads to bailing out.
            mContactRequest = event.getContactRequests().get(mRequestId);
            // if there still is no contact to work with, bail out
            if (mContactRequest == null) {
                bailOutOnNoContact();
            } else {
                showFragment();
            }
        }
    }

    @Subscribe
    public void onFetchCompleted(
            InstantContactEvents.ContactRequestsRequestCompleted event) {
        // on failure, bail out immediately
        if (!event.isSuccess()) {
            bailOutOnNoContact();
        }
    }

    @Subscribe
    public void onContactConfirmCompleted(
            InstantContactEvents.ConfirmRequestCompleted event) {
        // on success of the service we can bail out
        // if we were deep-linked, navigate up instead of finish
        if (mWasDeepLinked) {
            Toast.makeText(this, R.string.instant_request_confirmed, Toast.LENGTH_LONG).show();
            // InstantContactRequestDetailFragment subscribes to the same event and pops the back
            // stack, while this handler ends the activity.
            navigateUp();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        InstantContactRequestDetailFragment.newInstance(mContactRequest))
                .commit();
    }

    private void bailOutOnNoContact() {
        navigateUp();
    }

    private void fetchRequests() {
        Intent intent = new Intent(this, InstantTransferManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_CONTACT_REQUESTS");
        startService(intent);
    }
}
