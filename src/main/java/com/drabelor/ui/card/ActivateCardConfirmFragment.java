/*
 * Shows the outcome screen of card activation. It sends the activation request to
 * CardManagerIntentService and covers the screen with blinder progress while the request runs. The
 * request comes in as a Parcelable argument built by newInstance and is read back in
 * onActivityCreated. Failures arrive on the Otto bus as ActivateCardFailedEvent, which reaches
 * this fragment only between onResume and onPause. The retry button posts a FragmentItemClicked
 * event for the host to handle, and the support button places a support call.
 */
package com.drabelor.ui.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFCardActivationRequest;
import com.drabelor.event.BusProvider;
import com.drabelor.event.CardEvents;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.service.CardManagerIntentService;
import com.drabelor.ui.BaseFragment;
import com.drabelor.util.CustomerSupportUtils;
import com.squareup.otto.Subscribe;

/**
 * This fragment displays the confirmation screen during the card activation
 * flow.
 */
public class ActivateCardConfirmFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the activation request and onActivityCreated reads
     * it back.
     */
    private static final String ARG_CARD_ACTIVATION = "com.drabelor.arg.CARD_ACTIVATION";

    private TextView mMessageView;
    private SFCardActivationRequest mCardActivation;
    /**
     * True until the request has been sent by a freshly created fragment; it starts false when the
     * fragment is restored from saved state, so a recreation does not resend the request.
     */
    private boolean mActivatePending;

    /**
     * Creates a new instance of this fragment.
     *
     * @param activation The card activation data
     * @return A new fragment instance
     */
    public static ActivateCardConfirmFragment newInstance(SFCardActivationRequest activation) {
        ActivateCardConfirmFragment fragment = new ActivateCardConfirmFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CARD_ACTIVATION, activation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A OnClickListener for one of the buttons.
     */
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by view id; any other id is
            // ignored.
            switch (v.getId()) {
                case R.id.retry_button:
                    // The retry itself is left to whichever subscriber receives this event on the
                    // bus rather than resending from here.
                    BusProvider.getInstance()
                            .post(new FragmentItemClicked(R.id.retry_button));
                    break;

                case R.id.call_support_button:
                    CustomerSupportUtils.call(getActivity());
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activate_card_confirm_fail, container, false);

        mMessageView = (TextView) view.findViewById(R.id.message);
        view.findViewById(R.id.retry_button)
                .setOnClickListener(mOnButtonClickListener);
        view.findViewById(R.id.call_support_button)
                .setOnClickListener(mOnButtonClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        mCardActivation = args.getParcelable(ARG_CARD_ACTIVATION);
        // A null savedInstanceState means first creation rather than a restore, e.g. after
        // rotation.
        mActivatePending = savedInstanceState == null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before the request is sent so a failure reported for it can reach onFailure.
        BusProvider.getInstance().register(this);
        // Only the first resume after this screen is first shown sends the activation request.
        if (mActivatePending) {
            mActivatePending = false;
            activate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onBlinderClick() {
        // Tapping the blinder, e.g. after the network error message, sends the same request again.
        activate();
    }

    @Subscribe
    public void onFailure(CardEvents.ActivateCardFailedEvent event) {
        // The message is made visible first so each branch below only hides it or sets its text; a
        // code that is not listed, e.g. 401, leaves it visible with its current text.
        mMessageView.setVisibility(View.VISIBLE);
        switch (event.getResponseCode()) {
            case 403:
            case 400:
            case 500:
                // Hide the message for these errors.
                mMessageView.setVisibility(View.GONE);
                break;
            case 404:
                mMessageView.setText(R.string.card_fail_missing);
                break;
            case 204:
                // Card already activated.
                mMessageView.setText(R.string.card_fail_already_activated);
                break;
            case -1:
                // Network failure.
                showBlinderMessage(R.string.error_network_short);
                return;
        }
        finishBlinderProgress();
    }

    /**
     * Activates the card.
     */
    private void activate() {
        showBlinderProgress();

        final Intent intent = new Intent(getActivity(), CardManagerIntentService.class);
        intent.setAction("com.drabelor.action.ACTIVATE_CARD");
        // The request reaches the service as an Intent extra under this key, with the
        // ACTIVATE_CARD action selecting the operation.
        intent.putExtra("com.drabelor.extra.CARD_ACTIVATION", mCardActivation);
        getActivity().startService(intent);
    }
}
