/*
 * A flow step that takes a transfer amount through a child PickAmountFragment placed in
 * keypad_container. onActivityCreated finds or adds the child. Each onResume configures it: the
 * amount type comes from mDirection, the allowed range from MIN_AMOUNT to MAX_AMOUNT, the button
 * label from ARG_SUBMIT_LABEL or a default, and the starting amount from mAmount or zero. Bus
 * events from the picker keep mAmount current. A selected amount completes the step and requests
 * the next one, and errors are shown through a Zapper.
 */
package com.drabelor.ui.external_accounts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

/**
 * Fragment for picking the size of a linked account transfer.
 */
public class PickTransferAmountStepFragment extends Fragment {

    /**
     * Keys given to the BoundField annotations on mAmount and mDirection.
     */
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_DIRECTION = "direction";

    // Minimum and maximum amounts allowed for a linked account transfer
    private static final SFAmount MIN_AMOUNT = SFAmount.valueOfCents(100L);
    /**
     * Range in cents: 100 to 1,000,000, which is 1.00 to 10,000.00 in whole units. Both limits are
     * passed to the picker on every resume.
     */
    private static final SFAmount MAX_AMOUNT = SFAmount.valueOfCents(1000000L);
    
    /**
     * Optional fragment argument; when it is absent, the button reads btn_text_next.
     */
    public static final String ARG_SUBMIT_LABEL = "submit_label";

    @Bind(R.id.primary_header) TextView mHeader;
    
    /**
     * Updated on every AmountChanged event, so coming back to this step restores the last typed
     * amount and not only the last submitted one.
     */
    @BoundField(KEY_AMOUNT) private SFAmount mAmount;
    /**
     * Must be set before onResume, because a switch on a null enum throws NullPointerException.
     */
    @BoundField(KEY_DIRECTION) private LinkedAccountTransferFlowController.TransferDirection mDirection;

    private PickAmountFragment mPickAmountFragment;
    private Zapper mZapper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.linked_account_transfer_amount_fragment, container, false);
        ButterKnife.bind(this, v);
        return v;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeader.setText(R.string.linked_account_transfer_amount_header);    
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "ExternalTransferAmount");
        
        // After recreation the child fragment manager has already restored the picker, so it is
        // reused. The isAdded check stops it from being added a second time.
        mPickAmountFragment = (PickAmountFragment) getChildFragmentManager().findFragmentById(R.id.keypad_container);
        if (mPickAmountFragment == null) {
            mPickAmountFragment = PickAmountFragment.newInstance();
        }
        if (!mPickAmountFragment.isAdded()) {
            FragmentTransaction tx = getChildFragmentManager().beginTransaction();
            tx.setCustomAnimations(R.anim.dummy, R.anim.dummy, R.anim.dummy, R.anim.dummy);
            tx.add(R.id.keypad_container, mPickAmountFragment);
            tx.commit();
        }
        
        // Setup the zapper
        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.register(this);
        
        // TO_SIMPLE maps to CREDIT and FROM_SIMPLE maps to DEBIT; any other direction leaves the
        // picker's amount type unchanged.
        switch(mDirection) {
            case TO_SIMPLE:
                mPickAmountFragment.setAmountType(PickAmountFragment.AmountType.CREDIT);
                break;
            case FROM_SIMPLE:
                mPickAmountFragment.setAmountType(PickAmountFragment.AmountType.DEBIT);
                break;
            default:
                break;
        }
        
        // Setup max and min
        mPickAmountFragment.setMinAmount(MIN_AMOUNT);
        // Reapplied on each resume, together with the label and the amount below, so the picker
        // always matches this step's settings.
        mPickAmountFragment.setMaxAmount(MAX_AMOUNT);
        
        // A null arguments bundle and a missing label both fall back to the default text.
        String label = null;
        if(getArguments() != null) {
            label = getArguments().getString(ARG_SUBMIT_LABEL);
        }
        if (label == null) {
            label = getString(R.string.btn_text_next);
        }
        mPickAmountFragment.setLabel(label);
        
        // Setup the previous amount- if necessary
        if (mAmount != null) {
            // For example, returning to this step after typing an amount shows that amount again;
            // on a first visit the picker starts at zero.
            mPickAmountFragment.setAmount(mAmount);
        } else {
            mPickAmountFragment.setAmount(SFAmount.getZero());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }
    
    /**
     * Bus event.
     */
    @Subscribe
    public void onAmountChanged(PickAmountEvents.AmountChanged event) {
        // Records the typed amount without completing the step.
        mAmount = event.getAmount();
    }
    
    /**
     * Bus event.
     */
    @Subscribe
    public void onAmountSelected(PickAmountEvents.AmountSelected event) {
        // The amount is stored before StepCompleted is posted, so the bound value is the selected
        // one when the flow handles the event.
        mAmount = event.getAmount();
        BusProvider.post(new FlowEvents.StepCompleted(PickTransferAmountStepFragment.this));
        BusProvider.post(new FlowEvents.NextStepRequested());
    }
    
    /**
     * Bus event.
     */
    @Subscribe
    public void onAmountError(PickAmountEvents.AmountError event) {
        // Shows the picker's error, such as an amount outside the range, as a zap and leaves the
        // step open.
        mZapper.zap(event.getError());
    }
    
}
