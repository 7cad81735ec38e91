/*
 * Lists money-movement options in a RecyclerView and can find or remove an option by its integer
 * id. Each row is inflated from one layout and bound through MoveMoneyViewHolder. Binding also
 * hands over the adapter's current click listener.
 */
package com.drabelor.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;
import com.drabelor.adapter.AbstractRecyclerViewAdapter;

public class MoveMoneyAdapter extends AbstractRecyclerViewAdapter<MoveMoneyListItem> {

    /**
     * Linear scan in list order that returns the first item whose getResId matches, or null if
     * none does.
     */
    public MoveMoneyListItem getItemById(int resId) {
        MoveMoneyListItem ret;
        for (int i = 0; i < getItemCount(); i++) {
            ret = getItem(i);
            if (ret.getResId() == resId) {
                return ret;
            }
        }
        return null;
    }

    public void removeItemById(int resId) {
        MoveMoneyListItem item = getItemById(resId);
        remove(item);
    }

    @Override
    public MoveMoneyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.move_money_list_item, parent, false);
        return new MoveMoneyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MoveMoneyViewHolder vh = (MoveMoneyViewHolder) holder;
        // The listener is fetched on every bind, so rows bound after a listener change get the new
        // one.
        vh.bind(getItem(position), getOnClickListener());
    }
}
