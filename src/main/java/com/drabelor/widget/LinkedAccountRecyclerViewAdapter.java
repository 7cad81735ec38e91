/*
 * Shows linked bank accounts in a RecyclerView, one inflated row per account. Each row shows the
 * account's name and institution, a flag for its status and a label for its type. The adapter
 * creates rows in onCreateViewHolder, and onBindViewHolder passes the item at each position to the
 * holder's bind. Tapping a row goes to the click listener held by the base adapter. Tapping the
 * details area goes to a separate info listener set through setOnInfoClickListener.
 */
package com.drabelor.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.adapter.AbstractRecyclerViewAdapter;
import com.drabelor.adapter.OnItemClickListener;
import com.drabelor.data.SFLinkedAccount;

public class LinkedAccountRecyclerViewAdapter extends
        AbstractRecyclerViewAdapter<SFLinkedAccount> {

    /**
     * Read inside the details click handler when a tap happens, not when the row is bound, so a
     * listener set after binding still gets later taps.
     */
    private OnItemClickListener<SFLinkedAccount> mOnInfoClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params while leaving it to RecyclerView to attach it.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.linked_account_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder creates only this ViewHolder type, whatever
     * viewType is.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).bind(getItem(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final View mView;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            // Each child view is stored as a tag on the row under its own id, so bind can fetch it
            // without searching the view tree on every rebind.
            mView.setTag(R.id.name, mView.findViewById(R.id.name));
            mView.setTag(R.id.institution, mView.findViewById(R.id.institution));
            mView.setTag(R.id.pending_flag, mView.findViewById(R.id.pending_flag));
            mView.setTag(R.id.rejected_flag, mView.findViewById(R.id.rejected_flag));
            mView.setTag(R.id.account_type_flag, mView.findViewById(R.id.account_type_flag));
            mView.setTag(R.id.account_details, mView.findViewById(R.id.account_details));
        }

        public void bind(@NonNull final SFLinkedAccount account) {
            TextView name = (TextView) mView.getTag(R.id.name);
            TextView institution = (TextView) mView.getTag(R.id.institution);
            TextView pendingFlag = (TextView) mView.getTag(R.id.pending_flag);
            TextView rejectedFlag = (TextView) mView.getTag(R.id.rejected_flag);
            TextView accountTypeFlag = (TextView) mView.getTag(R.id.account_type_flag);
            View details = (View) mView.getTag(R.id.account_details);

            name.setText(account.getName());
            institution.setText(account.getInstitution());

            // Each case sets all three views because holders are recycled and a row may still show
            // another account's state. A status not listed here leaves the visibility the previous
            // bind set.
            switch (account.getStatus()) {
                case NEW:
                case PENDING:
                case PROCESSING:
                    details.setVisibility(View.GONE);
                    pendingFlag.setVisibility(View.VISIBLE);
                    rejectedFlag.setVisibility(View.GONE);
                    break;
                case CONFIRMED:
                    details.setVisibility(View.VISIBLE);
                    pendingFlag.setVisibility(View.GONE);
                    rejectedFlag.setVisibility(View.GONE);
                    break;
                case REJECTED:
                    details.setVisibility(View.GONE);
                    pendingFlag.setVisibility(View.GONE);
                    rejectedFlag.setVisibility(View.VISIBLE);
                    break;
            }

            // Only CHECKING and SAVINGS set text. Any other type keeps whatever label the recycled
            // row last showed.
            switch (account.getAccountType()) {
                case CHECKING:
                    accountTypeFlag.setText(R.string.linked_account_label_checking);
                    break;
                case SAVINGS:
                    accountTypeFlag.setText(R.string.linked_account_label_savings);
                    break;
            }

            // The adapter's listener is read once per bind, so a replacement set later reaches
            // this row only after it is bound again.
            final OnItemClickListener<SFLinkedAccount> listener = getOnClickListener();
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(account);
                }
            });
            details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnInfoClickListener.onItemClick(account);
                }
            });
        }
    }

    public static enum ViewType {
        ACCOUNT,
        ACCOUNT_INFO
    }

    /**
     * Takes effect for every row at once, including rows already bound, because the handler reads
     * the field at tap time.
     */
    public void setOnInfoClickListener(OnItemClickListener<SFLinkedAccount> listener) {
        mOnInfoClickListener = listener;
    }
}
