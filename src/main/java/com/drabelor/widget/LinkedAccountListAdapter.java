/*
 * Renders SFLinkedAccount items as list rows showing a name, an institution, a status flag and an
 * account-type label. Rows are recycled: a row is inflated only when convertView is null, and its
 * child views are cached in a ViewHolder keyed by view id and stored as the row's tag, so later
 * binds skip findViewById. Each listed status sets both flag visibilities, so a reused row does
 * not keep the previous account's flags.
 */
package com.drabelor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.util.ViewHolder;

public class LinkedAccountListAdapter extends ArrayAdapter<SFLinkedAccount> {

  private LayoutInflater mInflater;

  public LinkedAccountListAdapter(Context context) {
    // The layout id here is only ArrayAdapter's default, because getView is overridden and
    // inflates the row itself.
    super(context, R.layout.linked_account_list_item);
    mInflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A null convertView means there is no row to reuse. The tag set below is what the cast after
    // this block expects.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.linked_account_list_item, parent, false);
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.setView(R.id.name, convertView.findViewById(R.id.name));
      viewHolder.setView(R.id.pending_flag, convertView.findViewById(R.id.pending_flag));
      viewHolder.setView(R.id.rejected_flag, convertView.findViewById(R.id.rejected_flag));
      viewHolder.setView(R.id.account_type_flag, convertView.findViewById(R.id.account_type_flag));
      viewHolder.setView(R.id.institution, convertView.findViewById(R.id.institution));
      convertView.setTag(viewHolder);
    }

    ViewHolder viewHolder = (ViewHolder) convertView.getTag();
    TextView name = (TextView) viewHolder.getView(R.id.name);
    View pendingFlag = viewHolder.getView(R.id.pending_flag);
    View rejectedFlag = viewHolder.getView(R.id.rejected_flag);
    TextView accountType = (TextView) viewHolder.getView(R.id.account_type_flag);
    TextView institution = (TextView) viewHolder.getView(R.id.institution);

    SFLinkedAccount account = getItem(position);

    name.setText(account.getName());
    institution.setText(account.getInstitution());

    // NEW, PENDING and PROCESSING all show the pending flag, CONFIRMED hides both flags, and
    // REJECTED shows only the rejected flag.
    switch (account.getStatus()) {
      case NEW:
      case PENDING:
      case PROCESSING:
        pendingFlag.setVisibility(View.VISIBLE);
        rejectedFlag.setVisibility(View.GONE);
        break;
      case CONFIRMED:
        pendingFlag.setVisibility(View.GONE);
        rejectedFlag.setVisibility(View.GONE);
        break;
      case REJECTED:
        pendingFlag.setVisibility(View.GONE);
        rejectedFlag.setVisibility(View.VISIBLE);
        break;
    }

    // Only CHECKING and SAVINGS set the label. Any other account type leaves the label's text as
    // it was.
    switch (account.getAccountType()) {
      case CHECKING:
        accountType.setText(R.string.linked_account_label_checking);
        break;
      case SAVINGS:
        accountType.setText(R.string.linked_account_label_savings);
        break;
    }

    return convertView;
  }
}
