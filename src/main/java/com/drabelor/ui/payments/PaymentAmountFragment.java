/*
 * Prompts for a payment amount for one contact and passes the chosen amount on. A
 * PaymentContactAvailableEvent fills the two headers, and an AmountSelected event is posted again
 * as a PaymentAmountSelectedEvent that carries the modal flag read from the arguments. Both events
 * come over the bus, which this fragment listens to only between onResume and onPause.
 */
package com.drabelor.ui.payments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentEvents;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.util.SFAmount;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

/**
 * A {@link android.support.v4.app.Fragment} that prompts for a person or company payment amount.
 */
public class PaymentAmountFragment extends Fragment {

    private static final String IS_MODAL = "IS_MODAL";

    private TextView mPrimaryHeader;
    private TextView mSecondaryHeader;

    private boolean mIsModal;

    public PaymentAmountFragment() {
    }

    public static PaymentAmountFragment newInstance(boolean isModal) {
        PaymentAmountFragment fragment = new PaymentAmountFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_MODAL, isModal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.payment_amount_fragment, container, false);

        mPrimaryHeader = (TextView) view.findViewById(R.id.primary_header);
        mSecondaryHeader = (TextView) view.findViewById(R.id.secondary_header);
        // The secondary header is made visible here, but its text is set only when the contact
        // event arrives.
        mSecondaryHeader.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("", "PaymentAmount");
        // Without arguments the flag keeps its default of false.
        if (getArguments() != null) {
            mIsModal = getArguments().getBoolean(IS_MODAL, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
    Bus Listeners
     */
    @Subscribe
    public void onContactAvailable(PaymentEvents.PaymentContactAvailableEvent event) {
        // Electronic contacts and all others get different primary headers, and the secondary
        // header names the contact in both cases.
        if (event.getContact().isElectronic()) {
            mPrimaryHeader.setText(R.string.payment_amount_header_electronic);
        } else {
            mPrimaryHeader.setText(R.string.payment_amount_header_check);
        }
        mSecondaryHeader.setText(getString(R.string.payment_amount_subheader, event.getContact().getContactName()));
    }

    @Subscribe
    public void onAmountSelected(PickAmountEvents.AmountSelected event) {
        SFAmount amount = event.getAmount();
        // The amount is posted again with mIsModal attached; this fragment does nothing else with
        // the selection.
        BusProvider.getInstance().post(
                new PaymentEvents.PaymentAmountSelectedEvent(amount, mIsModal));
    }
}
