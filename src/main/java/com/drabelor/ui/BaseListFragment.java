/*
 * List screen built on BaseFragment. Its content holds a ListView, an empty-view container, a
 * swipe-to-refresh layout and a floating action button. onActivityCreated wires the empty view, a
 * non-selectable footer, and item, refresh and button listeners to overridable hooks. It also
 * re-binds an adapter kept from an earlier view. Swipe refresh starts disabled until a subclass
 * enables it, and a deferred focus request is cancelled in onDestroyView.
 */
package com.drabelor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drabelor.R;

public class BaseListFragment extends BaseFragment {

    private final Handler mHandler = new Handler();

    private ViewGroup mEmptyContainer;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mList;
    private ListAdapter mAdapter;
    private View mListFooterView;
    private FloatingActionButton mFloatingActionButton;

    @Override
    public View onCreateContentView(LayoutInflater inflater,
                                    ViewGroup container, Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.base_list_fragment, container, false);
        mList = (ListView) view.findViewById(android.R.id.list);
        mEmptyContainer =
                (ViewGroup) view.findViewById(android.R.id.empty);
        mSwipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        // Inflated without a parent and added later as the list footer.
        mListFooterView = inflater.inflate(R.layout.list_empty_footer, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mList.setEmptyView(mEmptyContainer);
        mList.setOnItemClickListener(mOnItemClickListener);
        // The footer is added with isSelectable false, before the adapter is set below, which
        // older ListView versions require.
        mList.addFooterView(mListFooterView, null, false);

        if (mAdapter != null) {
            // An adapter kept from an earlier view is cleared and set again so it binds to this
            // new ListView.
            ListAdapter adapter = mAdapter;
            mAdapter = null;
            setListAdapter(adapter);
        }

        // The focus request is deferred through mHandler instead of running inside
        // onActivityCreated.
        mHandler.post(mRequestFocus);
        // Stays disabled until setSwipeRefreshEnabled(true) is called.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.goals_blue);
        mFloatingActionButton.setOnClickListener(mOnFabClickListener);
    }

    @Override
    public void onDestroyView() {
        // Removed before the view is torn down so a pending focus request never touches an old
        // list.
        mHandler.removeCallbacks(mRequestFocus);
        super.onDestroyView();
    }

    /**
     * Empty hook; subclasses override it and the three hooks that follow.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    protected void onFloatingActionButtonClicked() {
    }

    public void onSwipeRefresh() {
    }

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onSwipeRefresh();
                }
            };

    private final AdapterView.OnItemClickListener mOnItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // This listener is only attached to mList, so parent is that ListView.
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    private View.OnClickListener mOnFabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFloatingActionButtonClicked();
        }
    };

    private final Runnable mRequestFocus = new Runnable() {
        public void run() {
            mList.focusableViewAvailable(mList);
        }
    };

    @SuppressWarnings("unused")
    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // Needs mList, so it only works once onCreateContentView has run.
        mList.setAdapter(adapter);
    }

    @SuppressWarnings("unused")
    public void setSelection(int position) {
        mList.setSelection(position);
    }

    public int getSelectedItemPosition() {
        return mList.getSelectedItemPosition();
    }

    public long getSelectedItemId() {
        return mList.getSelectedItemId();
    }

    public ListView getListView() {
        return mList;
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    @SuppressWarnings("unused")
    public void setEmptyView(int resId) {
        // The container supplies layout params, but attachToRoot is false because
        // setEmptyView(View) adds the view itself.
        setEmptyView(LayoutInflater.from(getActivity()).
                inflate(resId, mEmptyContainer, false));
    }

    public void setEmptyView(View emptyView) {
        // Any previous empty view is removed, so the container holds one child at most.
        mEmptyContainer.removeAllViews();
        mEmptyContainer.addView(emptyView);
    }

    public View getEmptyView() {
        // Returns null while the container has no child.
        return mEmptyContainer.getChildAt(0);
    }

    public FloatingActionButton getFloatingActionButton() {
        return mFloatingActionButton;
    }

    public void setSwipeRefreshEnabled(boolean enabled) {
        mSwipeRefreshLayout.setEnabled(enabled);
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

}
