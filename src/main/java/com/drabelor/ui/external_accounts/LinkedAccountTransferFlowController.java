/*
 * Drives a multi-step transfer flow: account, direction, amount and review, plus two review-only
 * steps for editing the amount and the schedule. Each step binds keys that match the @BoundField
 * fields, which hold the flow's shared state. On resume, if schedule data is missing, it asks
 * LinkedAccountManagerIntentService for linked accounts and shows progress. The
 * TransferSchedulesAvailableEvent stores the inbound and outbound schedules, starts the flow and
 * shows the content. Finishing the flow builds a signed transfer and sends it to the same service;
 * the completed or failed event then reports the outcome, and success returns to the first step.
 */
package com.drabelor.ui.external_accounts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.drabelor.event.LinkedAccountEvents;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.ReviewFlowController;
import com.drabelor.flow.Step;
import com.drabelor.http.SFTransferSchedulesResponse;
import com.drabelor.service.LinkedAccountManagerIntentService;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.ContentSwapLayout;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

import java.util.Date;

/**
 * Flow controller for linked accounts transfers.
 *
 * Steps:
 * 1. Pick linked account
 * 2. Pick direction the money is going (TO, FROM)
 * 3. Pick amount
 * 4. Review and submit the transfer; amount and schedule can be changed from the review
 */
public class LinkedAccountTransferFlowController extends ReviewFlowController {
  /** Direction of the transfer. */
  public enum TransferDirection {
    /** Transfer INTO a Simple account, from the linked account. */
    TO_SIMPLE,
    /** Transfer OUT OF a Simple account, to the linked account. */
    FROM_SIMPLE,
  }

  /**
   * Tags of the four main steps; onStepCompleted and onStepAborted switch on them.
   */
  private static final String TAG_PICK_ACCOUNT = "pick_account";
  private static final String TAG_PICK_DIRECTION = "pick_direction";
  private static final String TAG_PICK_AMOUNT = "pick_amount";
  private static final String TAG_REVIEW = "review";

  /**
   * Tags of the two review-time steps added with addReviewStep in setupFlow.
   */
  public static final String REVIEW_AMOUNT = "review_amount";
  public static final String REVIEW_SCHEDULE = "review_schedule";

  private static final String KEY_ACCOUNT = "account";
  private static final String KEY_DIRECTION = "direction";
  private static final String KEY_AMOUNT = "amount";
  private static final String KEY_SCHEDULE = "schedule";
  private static final String KEY_INBOUND_SCHEDULES = "inbound_schedules";
  private static final String KEY_OUTBOUND_SCHEDULES = "outbound_schedules";

  @BoundField(KEY_ACCOUNT)
  private SFLinkedAccount mAccount;
  @BoundField(KEY_DIRECTION)
  private TransferDirection mDirection;
  @BoundField(KEY_AMOUNT)
  private SFAmount mAmount;
  @BoundField(KEY_SCHEDULE)
  private SFTransferSchedule mSchedule;
  /**
   * The schedule responses are not put in the saved state, so after recreation they are null and
   * onResume fetches them again.
   */
  @BoundField(KEY_INBOUND_SCHEDULES)
  private SFTransferSchedulesResponse mInboundSchedules;
  @BoundField(KEY_OUTBOUND_SCHEDULES)
  private SFTransferSchedulesResponse mOutboundSchedules;

  private Zapper mSuccessZapper;
  private Zapper mErrorZapper;

  /**
   * Set by the view binder in onCreateView and cleared in onDestroyView. It switches between
   * progress, error and the step content.
   */
  @Bind(R.id.swap) ContentSwapLayout mSwapLayout;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.linked_account_transfer_flow, container, false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    ButterKnife.unbind(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On recreation the four user choices come back from the bundle and setupFlow is not called
    // here; a fresh start builds the steps instead.
    if (savedInstanceState != null) {
      mAccount = savedInstanceState.getParcelable(KEY_ACCOUNT);
      mDirection = (TransferDirection) savedInstanceState.getSerializable(KEY_DIRECTION);
      mAmount = savedInstanceState.getParcelable(KEY_AMOUNT);
      mSchedule = savedInstanceState.getParcelable(KEY_SCHEDULE);
    } else {
      setupFlow();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mSuccessZapper = new Zapper.Builder(getActivity(), R.layout.zap_success).build();
    mErrorZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();
  }

  @Override
  public void onResume() {
    super.onResume();
    BusProvider.register(this);
    // Refreshes when either schedule list is missing, such as on first start or after recreation.
    if (mInboundSchedules == null || mOutboundSchedules == null) {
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

  @Override
  protected int getFragmentContainer() {
    return R.id.content;
  }

  @Override
  protected void onFlowCompleted() {
    SFLinkedAccountTransfer transfer = new SFLinkedAccountTransfer.Builder()
        .setUserId(mAccount.getUserId())
        .setAccountId(mAccount.getId())
        .setAccountName(mAccount.getName())
        .setAmount(mDirection == TransferDirection.TO_SIMPLE ? mAmount.negate() : mAmount)
        .setInitiateOn(mSchedule.getInitiateOn())
        .build();

    Intent intent = new Intent(getActivity(), LinkedAccountManagerIntentService.class);
    intent.setAction("com.banksimplke.action.CREATE_LINKED_ACCOUNT_TRANSFER");
    intent.putExtra("com.drabelor.extra.LINKED_ACCOUNT_TRANSFER", transfer);
    getActivity().startService(intent);
    // Progress stays up until a TransferCompleted or TransferFailed event shows the content again.
    mSwapLayout.showProgress();
  }

  @Override
  protected void onStepCompleted(Step step) {
    // Only the direction step triggers work here; completing any other step changes nothing.
    switch (step.getTag()) {
      case TAG_PICK_DIRECTION:
        // Default transfer schedule based on the direction the money is going.
        setEarliestScheduleForDirection();
        break;
    }
  }

  @Override
  protected void onStepAborted(Step step) {
    switch (step.getTag()) {
      case TAG_PICK_AMOUNT:
        // Backing out of the amount step clears the amount.
        mAmount = null;
        break;
      case TAG_REVIEW:
        // Backing out of review drops any schedule chosen there and restores the earliest one for
        // the current direction.
        setEarliestScheduleForDirection();
        break;
    }
  }

  @Subscribe
  public void onTransferSchedulesAvailable(LinkedAccountEvents.TransferSchedulesAvailableEvent event) {
    mInboundSchedules = event.getInboundSchedules();
    mOutboundSchedules = event.getOutboundSchedules();

    // If the date picker is on screen, it gets the schedule list matching the current direction:
    // inbound for TO_SIMPLE, outbound otherwise.
    Fragment fragment = getDisplayedFragment();
    if (fragment != null && fragment instanceof PickTransferDateStepFragment) {
      PickTransferDateStepFragment schedulePicker = (PickTransferDateStepFragment) fragment;
      schedulePicker.setTransferSchedules(
          mDirection == TransferDirection.TO_SIMPLE ? mInboundSchedules : mOutboundSchedules);
    }

    // The flow starts only after the schedules are stored, so setEarliestScheduleForDirection has
    // data when the direction step completes.
    startFlow();
    mSwapLayout.show(R.id.content);
  }

  @Subscribe
  public void onTransferSchedulesFailed(LinkedAccountEvents.LinkedAccountListRequestFailedEvent event) {
    // Retry calls refresh, which shows progress again and re-requests the data.
    mSwapLayout.showError(R.string.error_network_short, mOnRetryClickListener);
  }

  @Subscribe
  public void onTransferCompleted(LinkedAccountEvents.TransferCompleted event) {
    mSuccessZapper.zap(getString(R.string.linked_account_transfer_created));
    // After a successful transfer the flow returns to its first step.
    popToFirst();
    mSwapLayout.show(R.id.content);
  }

  @Subscribe
  public void onTransferFailed(LinkedAccountEvents.TransferFailed event) {
    mErrorZapper.zap(getString(R.string.linked_account_transfer_failed));
    mSwapLayout.show(R.id.content);
  }

  private void setupFlow() {
    // Steps are added in flow order, and each bind names the same key on both sides.
    addStep(Step.withFragment(TAG_PICK_ACCOUNT, PickLinkedAccountStepFragment.class)
        .bind(KEY_ACCOUNT, KEY_ACCOUNT)
        .build());

    addStep(Step.withFragment(TAG_PICK_DIRECTION, PickTransferDirectionStepFragment.class)
        .bind(KEY_ACCOUNT, KEY_ACCOUNT)
        .bind(KEY_DIRECTION, KEY_DIRECTION)
        .build());

    addStep(Step.withFragment(TAG_PICK_AMOUNT, PickTransferAmountStepFragment.class)
        .bind(KEY_DIRECTION, KEY_DIRECTION)
        .bind(KEY_AMOUNT, KEY_AMOUNT)
        .build());

    addStep(Step.withFragment(TAG_REVIEW, ReviewTransferStepFragment.class)
        .bind(KEY_ACCOUNT, KEY_ACCOUNT)
        .bind(KEY_DIRECTION, KEY_DIRECTION)
        .bind(KEY_AMOUNT, KEY_AMOUNT)
        .bind(KEY_SCHEDULE, KEY_SCHEDULE)
        .build());

    // The review amount step reuses the amount picker, with its submit button labelled by the
    // btn_text_done string.
    Bundle submitLabel = new Bundle();
    submitLabel.putString("submit_label", getString(R.string.btn_text_done));
    addReviewStep(Step.withFragment(REVIEW_AMOUNT, PickTransferAmountStepFragment.class)
        .args(submitLabel)
        .bind(KEY_DIRECTION, KEY_DIRECTION)
        .bind(KEY_AMOUNT, KEY_AMOUNT)
        .build());

    // The schedule picker receives both schedule lists along with the direction used to choose
    // between them.
    addReviewStep(Step.withFragment(REVIEW_SCHEDULE, PickTransferDateStepFragment.class)
        .bind(KEY_DIRECTION, KEY_DIRECTION)
        .bind(KEY_SCHEDULE, KEY_SCHEDULE)
        .bind(KEY_INBOUND_SCHEDULES, KEY_INBOUND_SCHEDULES)
        .bind(KEY_OUTBOUND_SCHEDULES, KEY_OUTBOUND_SCHEDULES)
        .build());
  }

  private View.OnClickListener mOnRetryClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      refresh();
    }
  };

  private void refresh() {
    Intent intent = new Intent(getActivity(), LinkedAccountManagerIntentService.class);
    intent.setAction("com.drabelor.action.GET_LINKED_ACCOUNTS");
    getActivity().startService(intent);
    mSwapLayout.showProgress();
  }

  private void setEarliestScheduleForDirection() {
    // mDirection must be set before this runs; a null value throws NullPointerException at the
    // switch.
    switch (mDirection) {
      case TO_SIMPLE:
        setEarliestSchedule(mInboundSchedules);
        break;
      case FROM_SIMPLE:
        setEarliestSchedule(mOutboundSchedules);
        break;
    }
  }

  private void setEarliestSchedule(SFTransferSchedulesResponse schedules) {
    // The default is the schedule matching the response's first withdrawal date, and schedules
    // must be non-null.
    Date firstWithdrawalDate = schedules.getFirstWithdrawalDate();
    mSchedule = schedules.getScheduleForWithdrawalDate(firstWithdrawalDate);
  }
}
