/*
 * Shows one linked account passed in as a fragment argument and lets the user rename, confirm or
 * delete it. onCreateView finds the views, then onActivityCreated reads the account, wires the
 * click listener and fills the header, number and transfer sections. Rename and confirm open other
 * screens with startActivityForResult, and their results come back in onActivityResult. Rename and
 * delete are sent as intents to LinkedAccountManagerIntentService. While resumed, the fragment
 * listens on the event bus, and a changed copy of this account in a new account list replaces
 * mLinkedAccount and refreshes the views, but not the transfer list.
 */
package com.drabelor.ui.external_accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.data.SFLinkedAccountTransfer;
import com.drabelor.event.BusProvider;
import com.drabelor.event.LinkedAccountEvents;
import com.drabelor.format.DateFormatter;
import com.drabelor.service.LinkedAccountManagerIntentService;
import com.drabelor.util.AccessibilityUtils;
import com.drabelor.widget.TransactionAmountView;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Presents the details of a linked account, including routing number,
 * account number, and scheduled transfers.
 */
public class LinkedAccountDetailFragment extends Fragment {
  /** Parcelable Extra: The {@link SFLinkedAccount} to be shown in details. */
  private static final String ARG_ACCOUNT = "account";

  /**
   * Request codes for startActivityForResult. They must differ so onActivityResult can tell the
   * name picker's result (0) from the confirmation screen's (1).
   */
  private static final int REQUEST_NAME = 0;
  private static final int REQUEST_CONFIRM = 1;

  /**
   * The account being shown. It is read from the arguments in onActivityCreated and replaced when
   * the bus delivers a different copy with the same id, so the listeners and populate methods rely
   * on onActivityCreated having run.
   */
  private SFLinkedAccount mLinkedAccount;
  /**
   * Shows the success message after the confirmation screen returns OK; it is built in
   * onActivityCreated.
   */
  private Zapper mZapper;
  private DateFormatter mDateFormatter;

  // Header section
  private TextView mNameView;
  private TextView mAccountTypeView;

  // Institution section
  private TextView mInstitutionView;

  // Account details section
  private TextView mRoutingNumberView;
  private TextView mAccountNumberView;
  /**
   * Groups that hold each number with its label. Their content description spells the number
   * through AccessibilityUtils.interleave with a space, while the text views keep the plain
   * digits.
   */
  private ViewGroup mRoutingNumberViewGroup;
  private ViewGroup mAccountNumberViewGroup;

  // Confirmation box
  private View mConfirmButton;

  // Transfers
  private View mTransfersView;
  /**
   * Holds the inflated transfer rows, which populateTransfers clears and refills. mTransfersView
   * wraps it with a count label and is hidden when there are no transfers.
   */
  private ViewGroup mTransferListView;

  /**
   * Create an instance of this fragment.
   *
   * @param account The account to be shown in detail.
   * @return An instance of this fragment.
   */
  public static LinkedAccountDetailFragment newInstance(@NonNull SFLinkedAccount account) {
    // Passes the account as a parcelable argument so it survives fragment recreation;
    // onActivityCreated reads it back under the same key.
    LinkedAccountDetailFragment fragment = new LinkedAccountDetailFragment();
    Bundle arguments = new Bundle();
    arguments.putParcelable(ARG_ACCOUNT, account);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK results are acted on, so a cancelled name pick or confirmation leaves the
    // account untouched.
    if (requestCode == REQUEST_NAME && resultCode == Activity.RESULT_OK) {
      onPickNameResult(data);
    } else if (requestCode == REQUEST_CONFIRM && resultCode == Activity.RESULT_OK) {
      mZapper.zap(R.string.linked_account_confirmed);
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.linked_account_detail_fragment, container, false);

    mConfirmButton = layout.findViewById(R.id.confirm_button);

    mNameView = (TextView) layout.findViewById(R.id.linked_account_name);
    mAccountTypeView = (TextView) layout.findViewById(R.id.account_type_flag);

    mInstitutionView = (TextView) layout.findViewById(R.id.institution);

    mRoutingNumberViewGroup = (ViewGroup) layout.findViewById(R.id.routing_number_group);
    mRoutingNumberView = (TextView) layout.findViewById(R.id.routing_number);
    mAccountNumberViewGroup = (ViewGroup) layout.findViewById(R.id.account_number_group);
    mAccountNumberView = (TextView) layout.findViewById(R.id.account_number);

    mTransfersView = layout.findViewById(R.id.transfers_view);
    mTransferListView = (ViewGroup) layout.findViewById(R.id.transfer_list);

    return layout;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Records a screen view with an empty category and the name ExternalDetail.
    Analytics.with(getActivity()).screen("", "ExternalDetail");
    // Without this, onCreateOptionsMenu is not called and the delete item does not appear.
    setHasOptionsMenu(true);

    mLinkedAccount = getArguments().getParcelable(ARG_ACCOUNT);
    mZapper = new Zapper.Builder(getActivity(), R.layout.zap_success).build();
    mDateFormatter = new DateFormatter(getActivity());

    // mOnClickListener is a field initializer, so it already exists here. One listener serves both
    // views and branches on the view id.
    mNameView.setOnClickListener(mOnClickListener);
    mConfirmButton.setOnClickListener(mOnClickListener);

    // The views were found in onCreateView, which runs before this method, so the populate calls
    // can write to them.
    populateViews();
    populateTransfers();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.linked_account_detail, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    // Delete is handled here and reported as consumed. Any other item falls through to the default
    // handling, and its result is returned.
    switch (item.getItemId()) {
      case R.id.delete_linked_account:
        onDeleteAccount();
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The fragment is registered only between onResume and onPause, so account list updates posted
    // while it is paused are not delivered to it.
    BusProvider.register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    BusProvider.unregister(this);
  }

  @Subscribe
  public void onLinkedAccountsAvailable(LinkedAccountEvents.LinkedAccountListAvailableEvent event) {
    Map<String, SFLinkedAccount> accountMap = event.getLinkedAccounts();

    // Looks up this account by id in the new map. Nothing changes when the account is missing
    // (null) or equal to the current copy, so an unchanged list does not redraw.
    SFLinkedAccount newAccount = accountMap.get(mLinkedAccount.getId());
    if (newAccount != null && !newAccount.equals(mLinkedAccount)) {
      mLinkedAccount = newAccount;
      // Only the text views and the confirm button are refreshed; the transfer rows built in
      // onActivityCreated stay as they were.
      populateViews();
    }
  }

  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.linked_account_name: {
          Intent intent =
              new Intent(getActivity(), PickLinkedAccountNameActivity.class);
          // The picker gets the whole account under the same key as this fragment's argument, and
          // its result comes back with REQUEST_NAME.
          intent.putExtra(ARG_ACCOUNT, mLinkedAccount);
          startActivityForResult(intent, REQUEST_NAME);
          break;
        }
        case R.id.confirm_button: {
          Intent intent =
              new Intent(getActivity(), LinkedAccountConfirmActivity.class);
          intent.putExtra("com.drabelor.extra.LINKED_ACCOUNT", mLinkedAccount);
          startActivityForResult(intent, REQUEST_CONFIRM);
          break;
        }
      }
    }
  };

  private void populateViews() {
    mNameView.setText(mLinkedAccount.getName());
    mAccountTypeView.setText(mLinkedAccount.getAccountType().toString());
    mInstitutionView.setText(mLinkedAccount.getInstitution());
    mRoutingNumberView.setText(mLinkedAccount.getRoutingNumber());
    mRoutingNumberViewGroup.setContentDescription(
        getString(R.string.routing_number_with_label,
            AccessibilityUtils.interleave(mLinkedAccount.getRoutingNumber(), " ")));
    mAccountNumberView.setText(mLinkedAccount.getAccountNumber());
    mAccountNumberViewGroup.setContentDescription(
        getString(R.string.account_number_with_label,
            AccessibilityUtils.interleave(mLinkedAccount.getAccountNumber(), " ")));

    // The confirm button is shown only for PROCESSING; every other status hides it.
    switch (mLinkedAccount.getStatus()) {
      case PROCESSING:
        mConfirmButton.setVisibility(View.VISIBLE);
        break;
      default:
        mConfirmButton.setVisibility(View.GONE);
        break;
    }
  }

  private void populateTransfers() {
    Map<String, SFLinkedAccountTransfer> transferMap = mLinkedAccount.getTransfers();
    // A null or empty map hides the whole transfers section and skips building rows.
    if (transferMap == null || transferMap.isEmpty()) {
      mTransfersView.setVisibility(View.GONE);
      return;
    }

    // Sort transfers
    mTransferListView.removeAllViews();
    // Earlier rows were cleared just above, so a repeat call does not add duplicates. The map
    // values are then sorted by the transfers' own natural ordering, not by the map's iteration
    // order.
    ArrayList<SFLinkedAccountTransfer> transfers = new ArrayList<>(transferMap.size());
    transfers.addAll(transferMap.values());
    Collections.sort(transfers);
    for (SFLinkedAccountTransfer transfer : transfers) {
      View transferView = LayoutInflater.from(getActivity())
          .inflate(R.layout.linked_account_transfer_item, mTransferListView, false);
      TextView dateView = (TextView) transferView.findViewById(R.id.transfer_date);
      TransactionAmountView amountView =
          (TransactionAmountView) transferView.findViewById(R.id.transfer_amount);

      dateView.setText(mDateFormatter.formatMediumDate(transfer.getDisplayDate()));
      // Shows the absolute amount and picks the type from the sign: a positive amount is a DEBIT,
      // and zero or a negative amount is a CREDIT. For example, -2500 is shown as 2500 CREDIT.
      amountView.setAmount(transfer.getAmount().abs(),
          transfer.getAmount().getLong() > 0 ? TransactionAmountView.Type.DEBIT
              : TransactionAmountView.Type.CREDIT);

      mTransferListView.addView(transferView);
    }

    TextView transfersLabel = (TextView) mTransfersView.findViewById(R.id.transfers_label);
    // The plural label is chosen by count. For 3 transfers, 3 is passed both as the quantity that
    // selects the plural form and as the format argument.
    transfersLabel.setText(getResources().getQuantityString(
        R.plurals.transfers_count,
        transfers.size(),
        transfers.size()));

    mTransfersView.setVisibility(View.VISIBLE);
  }

  private void onDeleteAccount() {
    Intent intent = new Intent(getActivity(), LinkedAccountManagerIntentService.class);
    intent.setAction("com.drabelor.action.DELETE_LINKED_ACCOUNT");
    intent.putExtra("com.drabelor.extra.EXTRA_LINKED_ACCOUNT", mLinkedAccount);
    // Deletion runs in the service, and the host activity is finished right away without waiting
    // for a result.
    getActivity().startService(intent);
    getActivity().finish();
  }

  private void onPickNameResult(Intent data) {
    // The name picker's result must carry the new name as the "name" extra.
    CharSequence newName = data.getCharSequenceExtra("name");
    // Builds a renamed copy from the current account. mLinkedAccount itself is not changed here,
    // so the shown name updates only when a later account list event brings the renamed account
    // while the fragment is resumed.
    SFLinkedAccount.Builder builder = new SFLinkedAccount.Builder(mLinkedAccount);
    builder.setName(newName.toString());

    Intent intent = new Intent(getActivity(), LinkedAccountManagerIntentService.class);
    intent.setAction("com.drabelor.action.UPDATE_LINKED_ACCOUNT");
    intent.putExtra("com.drabelor.extra.EXTRA_LINKED_ACCOUNT", builder.build());
    getActivity().startService(intent);
  }
}
