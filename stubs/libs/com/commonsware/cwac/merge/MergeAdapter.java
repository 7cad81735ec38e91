/*
 * Stand-in for CWAC MergeAdapter (not served by any registry): one ListAdapter over the views and
 * adapters added to it, in order; a piece that is set inactive takes no rows.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    private final List<Piece> mPieces = new ArrayList<Piece>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(new Piece(adapter, null, true));
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    public void addView(View view, boolean enabled) {
        mPieces.add(new Piece(null, view, enabled));
        notifyDataSetChanged();
    }

    public void setActive(View view, boolean active) {
        for (Piece piece : mPieces) {
            if (piece.view == view) {
                piece.active = active;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            count += piece.count();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Piece piece = pieceAt(position);
        return piece.view != null ? piece.view : piece.adapter.getItem(mOffset);
    }

    @Override
    public long getItemId(int position) {
        Piece piece = pieceAt(position);
        return piece.view != null ? position : piece.adapter.getItemId(mOffset);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            count += piece.typeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int base = 0;
        int offset = position;
        for (Piece piece : mPieces) {
            if (offset < piece.count()) {
                if (piece.view != null) {
                    return base;
                }
                int type = piece.adapter.getItemViewType(offset);
                return type < 0 ? type : base + type;
            }
            offset -= piece.count();
            base += piece.typeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Piece piece = pieceAt(position);
        return piece.view != null ? piece.view : piece.adapter.getView(mOffset, convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Piece piece = pieceAt(position);
        return piece.view != null ? piece.enabled : piece.adapter.isEnabled(mOffset);
    }

    private int mOffset;

    /** The piece that holds a row; mOffset is then the row's place within it. */
    private Piece pieceAt(int position) {
        int offset = position;
        for (Piece piece : mPieces) {
            if (offset < piece.count()) {
                mOffset = offset;
                return piece;
            }
            offset -= piece.count();
        }
        // A position past the last active row throws here, so in this stub getItem, getItemId,
        // getView and isEnabled throw, whereas CWAC's MergeAdapter returns null, -1, null or false
        // for such a position.
        throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
    }

    private static final class Piece {
        final ListAdapter adapter;
        final View view;
        final boolean enabled;
        boolean active = true;

        Piece(ListAdapter adapter, View view, boolean enabled) {
            this.adapter = adapter;
            this.view = view;
            this.enabled = enabled;
        }

        int count() {
            if (!active) {
                return 0;
            }
            return view != null ? 1 : adapter.getCount();
        }

        int typeCount() {
            return view != null ? 1 : adapter.getViewTypeCount();
        }
    }
}
