/*
 * Shows the pay flow for one instant contact, whose id arrives in the fragment arguments, with a
 * single send-transfer step bound to the contact and current user fields. On resume it registers
 * on the event bus and asks intent services for limits and for whichever of user and contact is
 * missing. Results come back as bus events only while resumed, and the flow starts once both
 * fields are set. A blinder child fragment covers the screen with progress or error messages, and
 * tapping it retries the missing fetches.
 */
package com.drabelor.ui.instant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFUser;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.event.InstantTransferEvents;
import com.drabelor.event.UserEvents;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.LinearFlowController;
import com.drabelor.flow.Step;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.ui.BlinderFragment;
import com.squareup.otto.Subscribe;

public class InstantPayFlowController extends LinearFlowController {
    public static final String ARG_CONTACT_ID = "contact-id";
    private static final String TAG_SEND_TRANSFER = "send-transfer";
    private BlinderFragment mBlinderFragment;
    /**
     * The id of the contact to pay
     */
    private String mContactId;
    /**
     * The contact we're paying
     */
    @BoundField(KEY_CONTACT)
    private SFInstantContact mContact;
    /**
     * The current user
     */
    @BoundField(KEY_USER)
    private SFUser mUser;
    /**
     * A view to indicate an error
     */
    private View mNotFoundView;
    /**
     * Used both as the BoundField names on the fields above and in the step's bind calls in
     * onCreate, so a renamed key must match in both places.
     */
    private static final String KEY_CONTACT = "contact";
    private static final String KEY_USER = "user";
    /**
     * Listener for the blinder
     */
    private final View.OnClickListener mOnBlinderClickListener = new View.OnClickListener() {
        // Retry path after an error message: shows progress again and refetches only what is still
        // null, so data already loaded is kept.
        @Override
        public void onClick(View v) {
            mBlinderFragment.showProgress();
            if (mUser == null) {
                fetchUser();
            }
            if (mContact == null) {
                fetchContact();
            }
        }
    };

    /**
     * The id travels in the arguments so it survives fragment recreation; onCreate rejects a null
     * or empty id.
     */
    public static InstantPayFlowController newInstance(String contactId) {
        final InstantPayFlowController fragment = new InstantPayFlowController();
        final Bundle args = new Bundle();
        args.putString(ARG_CONTACT_ID, contactId);
        fragment.setArguments(args);
        return fragment;
    }


    //// Overridden methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The not-found error view starts hidden and is only shown by a 404 from the contact
        // fetch.
        View v = inflater.inflate(R.layout.instant_pay_flow, container, false);
        mNotFoundView = v.findViewById(R.id.not_found_error);
        TextView errorMessage = (TextView) mNotFoundView.findViewById(R.id.error_message);
        errorMessage.setText(R.string.instant_contact_not_found);
        mNotFoundView.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read the contact id from the arguments
        mContactId = getArguments().getString(ARG_CONTACT_ID);
        // A null or empty id throws here rather than letting fetchContact send a request with no
        // contact.
        if (TextUtils.isEmpty(mContactId)) {
            throw new IllegalStateException("Failed to include required fragment arguments!");
        }
        // Set up the steps on first creation
        if (savedInstanceState == null) {
            // Steps are added only when there is no saved state, so the single step is not added a
            // second time on recreation.
            addStep(Step.withFragment(TAG_SEND_TRANSFER, SendInstantTransferStepFragment.class)
                    .bind(KEY_CONTACT, KEY_CONTACT)
                    .bind(KEY_USER, KEY_USER)
                    .build());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentManager fm = getChildFragmentManager();
        // After recreation the blinder already lives in the child manager under this container id
        // and is reused; otherwise a new one is made.
        mBlinderFragment = (BlinderFragment) fm
                .findFragmentById(R.id.blinder_container);
        if (mBlinderFragment == null) {
            mBlinderFragment = BlinderFragment.newInstance();
        }
        // Set on every call, including on a reused blinder, so clicks reach this controller
        // instance's fields.
        mBlinderFragment.setOnBlinderClickListener(mOnBlinderClickListener);
        if (!mBlinderFragment.isAdded()) {
            final FragmentTransaction ft = getChildFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.blinder_container, mBlinderFragment);
            ft.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus results arriving while paused are
        // not delivered to this fragment.
        BusProvider.register(this);
        // Refresh data if needed
        fetchLimits();
        // When both fields are null, progress is shown twice and both requests go out in parallel;
        // onNewData waits for the second answer.
        if (mContact == null) {
            mBlinderFragment.showProgress();
            fetchContact();
        }
        if (mUser == null) {
            mBlinderFragment.showProgress();
            fetchUser();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister for bus events
        BusProvider.unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onContactListAvailable(InstantContactEvents.ContactsListAvailable e) {
        // The list is keyed by contact id; if this id is absent the field ends up null and the
        // flow is not started.
        mContact = e.getContacts().get(mContactId);
        if (mContact != null) {
            onNewData();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onContactFetched(InstantContactEvents.FetchCompleted e) {
        mContact = e.getContact();
        onNewData();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onContactFetchFailed(InstantContactEvents.FetchFailed e) {
        // A 404 means the contact does not exist, so the not-found view replaces the blinder; any
        // other code offers a retryable network message.
        switch (e.getResponseCode()) {
            case 404:
                mNotFoundView.setVisibility(View.VISIBLE);
                mBlinderFragment.finishProgress();
                break;
            default:
                mBlinderFragment.showMessage(R.string.error_network_short);
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUserFetched(UserEvents.UserAvailableEvent e) {
        mUser = e.getUser();
        onNewData();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUserFetchFailed(UserEvents.UserRequestFailedEvent e) {
        // A failure after a user was already loaded is ignored, keeping the flow running on the
        // existing user.
        if (mUser == null) {
            mBlinderFragment.showMessage(R.string.error_network_short);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onTransferCompleted(InstantTransferEvents.TransferCompleted o) {
        // The host activity is closed after a successful transfer.
        Toast.makeText(getActivity(), R.string.instant_success,
                Toast.LENGTH_LONG).show();
        getActivity().finish();
    }

    //// Private methods

    /**
     * If the user and contact are both present, lets start the flow
     */
    private void onNewData() {
        // Both are required: if the user arrives first nothing happens, and the later contact
        // event then starts the flow and clears the progress.
        if (mUser != null && mContact != null) {
            startFlow();
            mBlinderFragment.finishProgress();
        }
    }

    /**
     * Fetch the contact being paid
     */
    private void fetchContact() {
        // The contact id goes in as an extra so the service fetches just this contact; the answer
        // returns as a FetchCompleted or FetchFailed event.
        final Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_CONTACT");
        intent.putExtra("com.drabelor.extra.CONTACT_ID", mContactId);
        getActivity().startService(intent);
    }

    /**
     * Refresh the current user
     */
    private void fetchUser() {
        final Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_USER");
        getActivity().startService(intent);
    }

    /**
     * Refresh the remaining instant limit
     */
    private void fetchLimits() {
        // Requested on every resume, with the extra set to true.
        final Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_REMAINING_LIMITS");
        intent.putExtra("com.drabelor.extra.IGNORE_RATE_LIMIT", true);
        getActivity().startService(intent);
    }
}
