/*
 * Lets the user change the amount or start date of an existing scheduled linked-account transfer,
 * or cancel it. A fixed review step shows the transfer, and two review steps edit the amount and
 * the date; fields are shared by key through @BoundField and the steps' bind() calls. On resume it
 * requests linked accounts and shows progress. The flow starts once both the transfer's account
 * and the transfer schedules have arrived, in either order. When a step completes, a changed
 * amount or date is sent to the linked-account service as an update.
 */
package com.drabelor.ui.scheduled;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.data.SFLinkedAccountTransfer;
import com.drabelor.data.SFTransferSchedule;
import com.drabelor.event.BusProvider;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.event.LinkedAccountEvents;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.ReviewFlowController;
import com.drabelor.flow.Step;
import com.drabelor.http.SFTransferSchedulesResponse;
import com.drabelor.service.LinkedAccountManagerIntentService;
import com.drabelor.ui.external_accounts.LinkedAccountTransferFlowController;
import com.drabelor.ui.external_accounts.PickTransferAmountStepFragment;
import com.drabelor.ui.external_accounts.PickTransferDateStepFragment;
import com.drabelor.ui.external_accounts.ReviewTransferStepFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.ContentSwapLayout;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

public class ScheduledLinkedAccountTransferFlowController extends ReviewFlowController {

    /* ---------- Public Constants ---------- */

    public static final String TAG_REVIEW_TRANSFER = "review_transfer";
    public static final String REVIEW_AMOUNT = "review_amount";
    public static final String REVIEW_SCHEDULE = "review_schedule";

    /* ---------- Private Constants ---------- */

    private static final String ARG_TRANSFER = "transfer";

    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_AMOUNT = "amount";
    private static final String KEY_SCHEDULE = "schedule";
    private static final String KEY_OUTBOUND_SCHEDULES = "outbound_schedules";
    private static final String KEY_INBOUND_SCHEDULES = "inbound_schedules";

    @BoundField(KEY_ACCOUNT)
    private SFLinkedAccount mAccount;

    @BoundField(KEY_DIRECTION)
    private LinkedAccountTransferFlowController.TransferDirection mDirection;

    @BoundField(KEY_AMOUNT)
    private SFAmount mAmount;

    @BoundField(KEY_SCHEDULE)
    private SFTransferSchedule mSchedule;

    /**
     * The schedule lists are not saved in onSaveInstanceState(), so they are null after a restore
     * and onResume() fetches again.
     */
    @BoundField(KEY_INBOUND_SCHEDULES)
    private SFTransferSchedulesResponse mInboundSchedules;

    @BoundField(KEY_OUTBOUND_SCHEDULES)
    private SFTransferSchedulesResponse mOutboundSchedules;

    /**
     * The transfer being edited, read from the arguments; it is the baseline for change detection
     * and the target of cancellation.
     */
    private SFLinkedAccountTransfer mTransfer;

    private Zapper mZapper;

    @Bind(R.id.swap)
    ContentSwapLayout mSwapLayout;

    /* ---------- Static Factory Methods ---------- */

    public static ScheduledLinkedAccountTransferFlowController newInstance(@NonNull SFLinkedAccountTransfer transfer) {
        // The transfer is passed as an argument so it survives recreation along with the fragment.
        ScheduledLinkedAccountTransferFlowController fragment = new ScheduledLinkedAccountTransferFlowController();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TRANSFER, transfer);
        fragment.setArguments(args);

        return fragment;
    }

    /* ---------- Overrides ---------- */

    @Override
    protected int getFragmentContainer() {
        // Step fragments are placed in the content view, which the swap layout shows once the flow
        // starts.
        return R.id.content;
    }

    /* ---------- Lifecycle ---------- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.linked_account_transfer_flow, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // On restore, the user's edits come from saved state instead of being derived from the
            // transfer again, and setupFlow() is not run a second time.
            mTransfer = getArguments().getParcelable(ARG_TRANSFER);
            mAccount = savedInstanceState.getParcelable(KEY_ACCOUNT);
            mDirection = (LinkedAccountTransferFlowController.TransferDirection)
                    savedInstanceState.getSerializable(KEY_DIRECTION);
            mAmount = savedInstanceState.getParcelable(KEY_AMOUNT);
            mSchedule = savedInstanceState.getParcelable(KEY_SCHEDULE);
        } else {
            mTransfer = getArguments().getParcelable(ARG_TRANSFER);

            if (mTransfer == null) {
                throw new IllegalArgumentException("Missing required argument 'ARG_TRANSFER'!");
            }

            // initialize fields
            mAmount = mTransfer.getAmount().abs();
            // The amount is kept as a magnitude and the direction separately: a credit maps to
            // TO_SIMPLE and anything else to FROM_SIMPLE, and onStepCompleted() puts the sign
            // back.
            if (mTransfer.isCredit()) {
                mDirection = LinkedAccountTransferFlowController.TransferDirection.TO_SIMPLE;
            } else {
                mDirection = LinkedAccountTransferFlowController.TransferDirection.FROM_SIMPLE;
            }
            setupFlow();
        }

        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.register(this);

        // Fetch when the account, schedule or schedule lists are missing. After a restore the lists
        // are not in saved state, so they are fetched again.
        if (mAccount == null || mSchedule == null
                || mInboundSchedules == null || mOutboundSchedules == null) {
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_ACCOUNT, mAccount);
        outState.putSerializable(KEY_DIRECTION, mDirection);
        outState.putParcelable(KEY_AMOUNT, mAmount);
        outState.putParcelable(KEY_SCHEDULE, mSchedule);
    }

    /* ---------- Action ---------- */

    @Override
    protected void onStepCompleted(Step step) {
        boolean isModified = false;
        // Changes are detected against the original transfer: the amount against its absolute
        // value, and the schedule's initiate date against the transfer's. For example, a TO_SIMPLE
        // transfer of 25.00 edited to 30.00 differs, so an update is sent with amount -30.00, or
        // 30.00 for FROM_SIMPLE. If neither differs, no request is made. The check needs mAmount
        // and mSchedule to be set.
        if (!mAmount.equals(mTransfer.getAmount().abs()) ||
                !mSchedule.getInitiateOn().equals(mTransfer.getInitiateOn())) {
            isModified = true;
        }

        if (isModified) {
            SFLinkedAccountTransfer transfer = new SFLinkedAccountTransfer.Builder(mTransfer)
                    .setAmount((mDirection == LinkedAccountTransferFlowController.TransferDirection.TO_SIMPLE)
                            ? mAmount.negate() : mAmount)
                    .setInitiateOn(mSchedule.getInitiateOn())
                    .build();

            Intent intent = new Intent(getActivity(), LinkedAccountManagerIntentService.class);
            intent.setAction("com.banksimplke.action.UPDATE_LINKED_ACCOUNT_TRANSFER");
            intent.putExtra("com.drabelor.extra.LINKED_ACCOUNT_TRANSFER", transfer);
            // The result is reported on the bus, and only failure is handled here, through
            // onUpdateFailed().
            getActivity().startService(intent);
        }
    }

    @Subscribe
    public void onUpdateFailed(LinkedAccountEvents.TransferUpdateFailed event) {
        mZapper.zap(R.string.linked_account_transfer_update_failed);
    }

    @Subscribe
    public void onLinkedAccountsAvailable(LinkedAccountEvents.LinkedAccountListAvailableEvent event) {
        // The account is looked up by the transfer's account id; if it is not among the linked
        // accounts, the swap layout shows a not-found error and the flow does not start from this
        // handler.
        mAccount = event.getLinkedAccounts().get(mTransfer.getAccountId());
        if (mAccount == null) {
            mSwapLayout.showError(R.string.error_not_found, null);
            return;
        }

        // The flow starts here only if the schedules have already arrived and a schedule was
        // chosen; otherwise onTransferSchedulesAvailable() starts it.
        if (mSchedule != null) {
            startFlow();

            mSwapLayout.show(R.id.content);
        }
    }

    @Subscribe
    public void onTransferSchedulesAvailable(LinkedAccountEvents.TransferSchedulesAvailableEvent event) {
        mInboundSchedules = event.getInboundSchedules();
        mOutboundSchedules = event.getOutboundSchedules();

        // A schedule that is already set, as after a restore, is kept; otherwise the one matching
        // the transfer's initiate date is taken from the inbound list for TO_SIMPLE or the
        // outbound list for FROM_SIMPLE.
        if (mSchedule == null) {
            switch (mDirection) {
                case TO_SIMPLE:
                    mSchedule = mInboundSchedules.getScheduleForInitiateOn(mTransfer.getInitiateOn());
                    break;
                case FROM_SIMPLE:
                    mSchedule = mOutboundSchedules.getScheduleForInitiateOn(mTransfer.getInitiateOn());
                    break;
                default:
                    break;
            }
        }

        // Starts the flow only when the account has already arrived, mirroring the check in
        // onLinkedAccountsAvailable().
        if (mAccount != null) {
            startFlow();

            mSwapLayout.show(R.id.content);
        }
    }

    @Subscribe
    public void onFragmentItemClicked(FragmentItemClicked event) {
        switch (event.getItemId()) {
            case R.id.cancel_transfer:
                // Cancelling sends a delete for the original transfer and closes the screen at
                // once, without waiting for the service's result.
                Intent intent = new Intent(getActivity(), LinkedAccountManagerIntentService.class);
                intent.setAction("com.drabelor.action.DELETE_LINKED_ACCOUNT_TRANSFER");
                intent.putExtra("com.drabelor.extra.LINKED_ACCOUNT_TRANSFER", mTransfer);
                getActivity().startService(intent);

                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /* ---------- Private Methods ---------- */

    private void setupFlow() {
        Bundle args = new Bundle();
        // The review step is flagged with is_scheduled and binds all four edit fields, so it
        // receives the account, direction, amount and schedule.
        args.putBoolean("is_scheduled", true);
        addStep(Step.withFragment(TAG_REVIEW_TRANSFER, ReviewTransferStepFragment.class)
                .args(args)
                .bind(KEY_ACCOUNT, KEY_ACCOUNT)
                .bind(KEY_DIRECTION, KEY_DIRECTION)
                .bind(KEY_AMOUNT, KEY_AMOUNT)
                .bind(KEY_SCHEDULE, KEY_SCHEDULE)
                .build());

        args = new Bundle();
        args.putString("submit_label",
                getString(R.string.btn_text_save));
        // The amount step binds only direction and amount, and its submit button carries the Save
        // label.
        addReviewStep(Step.withFragment(REVIEW_AMOUNT, PickTransferAmountStepFragment.class)
                .args(args)
                .bind(KEY_DIRECTION, KEY_DIRECTION)
                .bind(KEY_AMOUNT, KEY_AMOUNT)
                .build());

        // The date step gets the same Save label and binds both schedule lists, along with the
        // direction and KEY_SCHEDULE, which it writes back.
        args.clear();
        args.putString("submit_label",
                getString(R.string.btn_text_save));
        addReviewStep(Step.withFragment(REVIEW_SCHEDULE, PickTransferDateStepFragment.class)
                .args(args)
                .bind(KEY_DIRECTION, KEY_DIRECTION)
                .bind(KEY_SCHEDULE, KEY_SCHEDULE)
                .bind(KEY_INBOUND_SCHEDULES, KEY_INBOUND_SCHEDULES)
                .bind(KEY_OUTBOUND_SCHEDULES, KEY_OUTBOUND_SCHEDULES)
                .build());
    }

    private void refresh() {
        // Only the linked-account list is requested here; the progress view stays until an event
        // handler shows the content or an error.
        Intent intent = new Intent(getActivity(), LinkedAccountManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_LINKED_ACCOUNTS");
        getActivity().startService(intent);

        mSwapLayout.showProgress();
    }
}
