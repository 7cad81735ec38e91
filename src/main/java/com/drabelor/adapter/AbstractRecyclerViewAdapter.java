/*
 * Base RecyclerView adapter that keeps its items in its own list, which also gives the item count,
 * and holds the click listener for subclasses to use. The mutators change only the list and never
 * notify the RecyclerView, so callers must trigger a refresh after changing items.
 */
package com.drabelor.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRecyclerViewAdapter<T> extends RecyclerView.Adapter {
    private List<T> mList = new ArrayList<>();
    private OnItemClickListener<T> mOnClickInterface;

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    public boolean isEmpty() {
        return this.mList.isEmpty();
    }

    public void clear() {
        this.mList.clear();
    }

    public boolean add(T item) {
        return this.mList.add(item);
    }

    public boolean addAll(List<T> list) {
        return this.mList.addAll(list);
    }

    public boolean remove(T item) {
        return this.mList.remove(item);
    }

    @NonNull
    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
        return this.mList.get(position);
    }

    public OnItemClickListener<T> getOnClickListener() {
        return this.mOnClickInterface;
    }

    public void setOnClickListener(OnItemClickListener<T> listener) {
        this.mOnClickInterface = listener;
    }
}
