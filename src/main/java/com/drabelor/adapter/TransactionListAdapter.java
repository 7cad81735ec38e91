/*
 * Binds a flat list of sectioned items to RecyclerView rows for the SuperSLiM layout manager,
 * which groups rows under sticky headers. Each item reports its own view type, 0 for a header row
 * and 1 for a transaction row. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the item to the matching class and binds it. It then stamps the row's
 * layout params with the section's first position and the header flag, which the layout manager
 * uses to group rows into sections.
 */
package com.drabelor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.widget.TransactionView;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

public class TransactionListAdapter extends AbstractRecyclerViewAdapter<SectionedListItem> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_list_header, parent, false);
                 break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_list_item, parent, false);
        }
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough; each bind
        // looks up the child views again instead of caching them in the holder.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {};
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        // The cast assumes the RecyclerView uses the SuperSLiM LayoutManager, whose params carry
        // the section data set below.
        LayoutManager.LayoutParams layoutParams = (LayoutManager.LayoutParams) itemView.getLayoutParams();
        layoutParams.setSlm(LinearSLM.ID);

        switch (getItemViewType(position)) {
            case 0:
                TextView headerView = (TextView) holder.itemView.findViewById(R.id.header);
                HeaderListItem headerListItem = (HeaderListItem) getItem(position);
                headerListItem.bind(headerView);
                layoutParams.setFirstPosition(headerListItem.getSectionFirstPosition());
                layoutParams.isHeader = true;
                itemView.setLayoutParams(layoutParams);

                break;
            case 1:
                final TransactionView transactionView = (TransactionView) holder.itemView.findViewById(R.id.transaction);
                final TransactionListItem transactionListItem = (TransactionListItem) getItem(position);
                transactionListItem.bind(transactionView);
                // A click handler is attached only when a listener is registered, and it passes
                // the bound item rather than the adapter position.
                final OnItemClickListener<SectionedListItem> listener = getOnClickListener();
                if (listener != null) {
                    transactionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(transactionListItem);
                        }
                    });
                }

                layoutParams.setFirstPosition(transactionListItem.getSectionFirstPosition());
                layoutParams.isHeader = false;
                itemView.setLayoutParams(layoutParams);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemViewType();
    }
}
