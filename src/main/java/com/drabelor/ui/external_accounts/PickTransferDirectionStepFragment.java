/*
 * Runs the flow step where the transfer direction is chosen. Two labels name the bound linked
 * account, one for money into the account and one for money out to the linked account. Tapping
 * either stores the direction in its bound field and posts StepCompleted, then NextStepRequested.
 * The account must be bound before onCreateView, as its name is read there.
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
import com.drabelor.event.BusProvider;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;

/**
 * Flow step for the way a linked account transfer goes: into the account from the linked
 * account, or out of it to the linked account.
 */
public class PickTransferDirectionStepFragment extends Fragment {

    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_DIRECTION = "direction";

    @BoundField(KEY_ACCOUNT)
    private SFLinkedAccount mAccount;
    @BoundField(KEY_DIRECTION)
    private LinkedAccountTransferFlowController.TransferDirection mDirection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.linked_account_transfer_direction_fragment, container, false);
        TextView to = (TextView) root.findViewById(R.id.transfer_direction_to);
        TextView from = (TextView) root.findViewById(R.id.transfer_direction_from);
        // The same account name fills both string templates, so only the wording shows the
        // direction.
        to.setText(getString(R.string.linked_account_direction_to_simple, mAccount.getName()));
        from.setText(getString(R.string.linked_account_direction_from_simple, mAccount.getName()));
        to.setOnClickListener(mOnClickListener);
        from.setOnClickListener(mOnClickListener);
        return root;
    }

    /**
     * One listener serves both labels; any tapped view other than transfer_direction_to counts as
     * FROM_SIMPLE.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The bound field is set before StepCompleted, so the flow reads the choice.
            mDirection = v.getId() == R.id.transfer_direction_to
                    ? LinkedAccountTransferFlowController.TransferDirection.TO_SIMPLE
                    : LinkedAccountTransferFlowController.TransferDirection.FROM_SIMPLE;
            // StepCompleted goes first, so the flow stores the direction before it advances.
            BusProvider.post(new FlowEvents.StepCompleted(PickTransferDirectionStepFragment.this));
            BusProvider.post(new FlowEvents.NextStepRequested());
        }
    };
}
