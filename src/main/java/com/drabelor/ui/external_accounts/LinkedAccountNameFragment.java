package com.drabelor.ui.external_accounts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.EditText;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.ui.pickers.PickTextFragment;

/**
 * Pick, or change, the name for a linked account. This is a specialized version of the
 * {@link PickTextFragment} that uses an {@link SFLinkedAccount} to populate the starting
 * labels and name.
 */
public class LinkedAccountNameFragment extends PickTextFragment {
  private static final String ARG_ACCOUNT = "account";

  public static LinkedAccountNameFragment newInstance(@NonNull SFLinkedAccount account) {
    LinkedAccountNameFragment fragment = new LinkedAccountNameFragment();
    Bundle arguments = new Bundle();
    arguments.putParcelable(ARG_ACCOUNT, account);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The account comes from the arguments set in newInstance. Its institution becomes the
    // subtitle, and its current name starts as the editable text.
    SFLinkedAccount account = getArguments().getParcelable(ARG_ACCOUNT);

    setTitle(R.string.linked_account_name_header);
    setSubtitle(account.getInstitution());
    setHint(R.string.linked_account_name_hint);
    setText(account.getName());
  }

  @Override
  protected void configureEditText(@NonNull EditText editText) {
    editText.setSingleLine(true);
    editText.setHorizontallyScrolling(true);
  }
}
