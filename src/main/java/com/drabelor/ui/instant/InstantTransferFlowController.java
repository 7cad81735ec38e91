package com.drabelor.ui.instant;

import android.content.Intent;
import android.os.Bundle;

import com.drabelor.R;
import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFUser;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantTransferEvents;
import com.drabelor.event.UserEvents;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.LinearFlowController;
import com.drabelor.flow.Step;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

/**
 * Fragment controlling the instant transfer flow.
 */
public class InstantTransferFlowController extends LinearFlowController {

    /**
     * Step id for the pick contact step
     */
    private static final String TAG_PICK_CONTACT = "pick_contact";

    /**
     * Step id for the send transfer step
     */
    private static final String TAG_SEND_TRANSFER = "send_transfer";

    /**
     * Key for storing the user
     */
    private static final String KEY_USER = "user";

    /**
     * Key for storing the contact
     */
    private static final String KEY_CONTACT = "contact";

    /**
     * The user to transfer from
     */
    @BoundField(KEY_USER)
    private SFUser mUser;

    /**
     * The contact to transfer to
     */
    @BoundField(KEY_CONTACT)
    private SFInstantContact mContact;

    private Zapper mSuccessZapper;

    //// Overridden methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either restore the user and contact fields or else initialize
        // the flow
        if (savedInstanceState != null) {
            // After recreation, the user and contact come from saved state rather than a new
            // fetch, and steps are set up only on first creation.
            mContact = savedInstanceState.getParcelable(KEY_CONTACT);
            mUser = savedInstanceState.getParcelable(KEY_USER);
        } else {
            setupFlow();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built each time the activity is created, using that activity.
        mSuccessZapper = new Zapper.Builder(getActivity(), R.layout.zap_success).build();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Store the contact and user so that we can restore as needed
        outState.putParcelable(KEY_CONTACT, mContact);
        // Either value may still be null when nothing has loaded yet.
        outState.putParcelable(KEY_USER, mUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register for bus events
        BusProvider.register(this);

        // Refresh user data if needed
        if (mUser == null) {
            final Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_USER");
            getActivity().startService(intent);
        }

        // Refresh the remaining transfer limits
        Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_REMAINING_LIMITS");
        getActivity().startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister for bus events
        BusProvider.unregister(this);
    }

    //// Event methods

    @SuppressWarnings("unused")
    @Subscribe
    public void onUserAvailable(UserEvents.UserAvailableEvent e) {
        final SFUser user = e.getUser();
        // The flow restarts only when the user actually changes, so the same user delivered again
        // leaves the current step in place. e.getUser() must not be null.
        if (!user.equals(mUser)) {
            mUser = user;
            startFlow();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUserRequestFailed(UserEvents.UserRequestFailedEvent e) {
        // No-op
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onTransferCompleted(InstantTransferEvents.TransferCompleted o) {
        // After a success the activity stays open and returns to the first step, ready for another
        // transfer.
        mSuccessZapper.zap(R.string.instant_success);
        popToFirst();
    }

    //// Private method

    private void setupFlow() {
        // Setup the flow with relevant pages and properly bind to the Step
        addStep(Step.withFragment(TAG_PICK_CONTACT, PickInstantContactStepFragment.class)
                .bind(KEY_CONTACT, KEY_CONTACT)
                .bind(KEY_USER, KEY_USER)
                .build());
        // Both steps bind the same keys, so the contact picked in the first step reaches the send
        // step.
        addStep(Step.withFragment(TAG_SEND_TRANSFER, SendInstantTransferStepFragment.class)
                .bind(KEY_CONTACT, KEY_CONTACT)
                .bind(KEY_USER, KEY_USER)
                .build());
    }
}
