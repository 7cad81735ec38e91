/*
 * Binds a money-movement item to a row holding an icon, a title and a description, and forwards
 * taps on the row to an optional listener. The child views are cached as tags on the row when it
 * is created, so bind only fetches and fills them.
 */
package com.drabelor.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.adapter.OnItemClickListener;

public class MoveMoneyViewHolder extends RecyclerView.ViewHolder {

    private final View mItemView;
    /**
     * Replaced on every bind. The click handler reads it at tap time, so a tap always reports the
     * item most recently bound to this row.
     */
    private MoveMoneyListItem mItem;

    public MoveMoneyViewHolder(View itemView) {
        super(itemView);
        // Caches each child view as a tag on the row, keyed by its own id, so bind avoids
        // findViewById.
        itemView.setTag(R.id.icon, itemView.findViewById(R.id.icon));
        itemView.setTag(R.id.title, itemView.findViewById(R.id.title));
        itemView.setTag(R.id.description, itemView.findViewById(R.id.description));
        mItemView = itemView;
    }

    public void bind(@NonNull MoveMoneyListItem item,
                     @Nullable final OnItemClickListener<MoveMoneyListItem> onClickInterface) {
        mItem = item;
        ImageView iconView = (ImageView) mItemView.getTag(R.id.icon);
        TextView titleView = (TextView) mItemView.getTag(R.id.title);
        TextView descriptionView = (TextView) mItemView.getTag(R.id.description);

        iconView.setImageResource(item.getIcon());
        titleView.setText(item.getTitle());
        descriptionView.setText(item.getDescription());

        // When null, no new handler is set and a handler from an earlier bind stays in place.
        // Because that handler reads mItem, it still reports the currently bound item.
        if (onClickInterface != null) {
            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickInterface.onItemClick(mItem);
                }
            });
        }
    }

    public MoveMoneyListItem getItem() {
        return mItem;
    }
}
