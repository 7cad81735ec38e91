/*
 * Shows the last step of a linked account transfer. It builds its views once and, on each resume,
 * refills direction, amount and date from the bound fields. Taps on the amount or date post
 * ReviewStepRequested with the controller's constant for that step, and the submit button posts
 * StepCompleted, then NextStepRequested. The cancel button posts a FragmentItemClicked for
 * whatever subscriber handles it. The account, amount and schedule must be bound before the view
 * is created and resumed.
 */
package com.drabelor.ui.external_accounts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.data.SFTransferSchedule;
import com.drabelor.event.BusProvider;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;
import com.drabelor.util.SFAmount;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Final flow step of a linked account transfer: the account, direction, amount and date, where
 * the amount and date open their review steps. A scheduled transfer (argument is_scheduled) can
 * also be cancelled here.
 */
public class ReviewTransferStepFragment extends Fragment {

    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_DIRECTION = "direction";
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_SCHEDULE = "schedule";
    /**
     * Read from the fragment arguments, not bound by the flow like the keys above.
     */
    public static final String ARG_IS_SCHEDULED = "is_scheduled";

    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MMMM d", Locale.US);

    @BoundField(KEY_ACCOUNT)
    private SFLinkedAccount mAccount;
    @BoundField(KEY_DIRECTION)
    private LinkedAccountTransferFlowController.TransferDirection mDirection;
    @BoundField(KEY_AMOUNT)
    private SFAmount mAmount;
    @BoundField(KEY_SCHEDULE)
    private SFTransferSchedule mSchedule;

    private TextView mDirectionView;
    private TextView mAmountView;
    private TextView mDateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.linked_account_transfer_review_fragment, container, false);
        ((TextView) root.findViewById(R.id.linked_account_name)).setText(mAccount.getName());
        mDirectionView = (TextView) root.findViewById(R.id.transfer_direction);
        mAmountView = (TextView) root.findViewById(R.id.amount);
        mDateView = (TextView) root.findViewById(R.id.date);
        mAmountView.setOnClickListener(mOnClickListener);
        mDateView.setOnClickListener(mOnClickListener);
        root.findViewById(R.id.submit_button).setOnClickListener(mOnClickListener);

        View cancel = root.findViewById(R.id.cancel_transfer);
        // Missing arguments count as unscheduled, so the cancel button stays hidden.
        boolean isScheduled = getArguments() != null && getArguments().getBoolean(ARG_IS_SCHEDULED);
        cancel.setVisibility(isScheduled ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden; a GONE view gets no taps, so it only
        // matters for scheduled transfers.
        cancel.setOnClickListener(mOnClickListener);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run on every resume, so edits made in the review steps show on return.
        mDirectionView.setText(getString(
                mDirection == LinkedAccountTransferFlowController.TransferDirection.TO_SIMPLE
                        ? R.string.linked_account_direction_to_simple
                        : R.string.linked_account_direction_from_simple,
                mAccount.getName()));
        mAmountView.setText(mAmount.format(true));
        // Shows the withdrawal date, not the deposit date, e.g. "March 5".
        mDateView.setText(sDateFormat.format(mSchedule.getLocalWithdrawal()));
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids other than these four are ignored.
            switch (v.getId()) {
                case R.id.amount:
                    // The controller's REVIEW_AMOUNT constant tells the flow which earlier step to
                    // reopen; the updated value shows when onResume runs again.
                    BusProvider.post(new FlowEvents.ReviewStepRequested(LinkedAccountTransferFlowController.REVIEW_AMOUNT));
                    break;
                case R.id.date:
                    BusProvider.post(new FlowEvents.ReviewStepRequested(LinkedAccountTransferFlowController.REVIEW_SCHEDULE));
                    break;
                case R.id.submit_button:
                    // Same order as the other steps: StepCompleted lets the flow read this step
                    // before NextStepRequested advances it.
                    BusProvider.post(new FlowEvents.StepCompleted(ReviewTransferStepFragment.this));
                    BusProvider.post(new FlowEvents.NextStepRequested());
                    break;
                case R.id.cancel_transfer:
                    // Cancelling goes to any subscriber of FragmentItemClicked rather than through
                    // the flow events.
                    BusProvider.post(new FragmentItemClicked(R.id.cancel_transfer));
                    break;
            }
        }
    };
}
