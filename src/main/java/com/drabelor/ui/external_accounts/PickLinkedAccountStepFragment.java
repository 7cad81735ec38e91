/*
 * A flow step that lists linked accounts and lets the user choose one. While resumed, it is
 * registered on the event bus and asks LinkedAccountManagerIntentService for the list; the bus
 * events it gets back refill the adapter and switch the ContentSwapLayout between content, empty,
 * progress and error views. Clicking a confirmed account stores it in the bound mAccount field and
 * posts StepCompleted followed by NextStepRequested. Any other account, or an info click, opens
 * the detail screen instead. The FAB and the empty view's button both start LinkAccountActivity,
 * and the FAB is hidden when the list holds exactly five accounts.
 */
package com.drabelor.ui.external_accounts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.adapter.OnItemClickListener;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.event.BusProvider;
import com.drabelor.event.LinkedAccountEvents;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;
import com.drabelor.service.LinkedAccountManagerIntentService;
import com.drabelor.widget.ContentSwapLayout;
import com.drabelor.widget.LinkedAccountRecyclerViewAdapter;
import com.drabelor.widget.RecyclerListView;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Fragment for picking a linked account.
 */
public class PickLinkedAccountStepFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Key given to the BoundField annotation on mAccount.
     */
    public static final String KEY_ACCOUNT = "account";

    @Bind(R.id.container) ContentSwapLayout mSwapLayout;
    @Bind(R.id.content_layout) View mContentLayout;
    @Bind(R.id.swipe_to_refresh) SwipeRefreshLayout mSwipeRefreshLayout;
    @Bind(R.id.list) RecyclerListView mListView;
    @Bind(R.id.empty_layout) View mEmptyView;
    @Bind(R.id.fab) FloatingActionButton mFab;

    /**
     * Stays null until a confirmed account is clicked.
     */
    @BoundField(PickLinkedAccountStepFragment.KEY_ACCOUNT)
    private SFLinkedAccount mAccount;

    /**
     * Adapter.
     */
    private LinkedAccountRecyclerViewAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.linked_account_list, container, false);
        // Fills the @Bind fields through the generated view binder; they stay valid until
        // onDestroyView unbinds them.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup empty view button
        mEmptyView.findViewById(R.id.new_linked_account).setOnClickListener(mOnEmptyViewClickListener);
        
        // Set FAB click listener
        mFab.setOnClickListener(mOnFabClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "ExternalList");
        
        // This fragment has an options menu
        setHasOptionsMenu(true);
        
        // The adapter is created once per fragment instance and kept when the view is recreated.
        // The existing list data is reattached to each new list view.
        if (mAdapter == null) {
            mAdapter = new LinkedAccountRecyclerViewAdapter();
            mAdapter.setOnClickListener(mOnItemClickListener);
            mAdapter.setOnInfoClickListener(mOnInfoClickListener);
        }
        mListView.setAdapter(mAdapter);

        // And pull to refresh logic
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.goals_blue);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment registers before requesting the list so it is subscribed to receive the
        // events answering that request. onRefresh(false) skips the swipe spinner and relies on
        // the swap layout's progress view.
        BusProvider.getInstance().register(this);
        onRefresh(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment receives no list events while paused, and the next onResume requests the
        // list again.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.linked_account_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // A refresh from the menu shows the swipe indicator, like a pull gesture.
            case R.id.menu_item_refresh:
                onRefresh();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Bus event.
     */
    @Subscribe
    public void onLinkedAccountsAvailable(LinkedAccountEvents.LinkedAccountListAvailableEvent event) {
        // Only the map's values are shown, in the map's iteration order.
        Collection<SFLinkedAccount> linkedAccountCollection = event.getLinkedAccounts().values();
        
        // Replaces the whole list with a copy of the new values instead of merging it with the old
        // entries.
        mAdapter.clear();
        mAdapter.addAll(new ArrayList<>(linkedAccountCollection));
        mAdapter.notifyDataSetChanged();

        // Handle empty view
        if (!linkedAccountCollection.isEmpty()) {
            // A non-empty list shows the content layout, and an empty list shows the empty layout
            // with its new-account button.
            mSwapLayout.show(mContentLayout.getId());
        } else {
            mSwapLayout.show(mEmptyView.getId());
        }
        
        // Hide the FAB once the maximum number of linked accounts is reached
        if (linkedAccountCollection.size() == 5) {
            // Only a count of exactly 5 hides the FAB; any other count, including one above 5,
            // shows it.
            mFab.setVisibility(View.GONE);
        } else {
            mFab.setVisibility(View.VISIBLE);
        }
        
        // Stops the indicator whether the refresh came from a pull, the menu or onResume.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Bus event.
     */
    @Subscribe
    public void onRequestCompleted(LinkedAccountEvents.LinkedAccountListRequestCompleteEvent event) {
        // Only stops the spinner; the list itself is updated by LinkedAccountListAvailableEvent.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Bus event.
     */
    @Subscribe
    public void onRequestFailed(LinkedAccountEvents.LinkedAccountListRequestFailedEvent event) {
        // The error view replaces the screen only when there is nothing to show; an already filled
        // list stays visible after a failed refresh. The error view's retry action is
        // mOnRefreshClickListener.
        if (mAdapter.getItemCount() == 0) {
            mSwapLayout.showError(R.string.error_network_short, mOnRefreshClickListener);
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Do the refresh.
     */
    private void onRefresh(boolean showRefreshIndicator) {
        // Starts the service with the GET_LINKED_ACCOUNTS action; the results come back only as
        // the bus events handled above.
        Intent intent = new Intent(getActivity(), LinkedAccountManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_LINKED_ACCOUNTS");
        getActivity().startService(intent);

        // Progress is shown only when there is nothing on screen yet. For example, on a first load
        // with an empty adapter the progress view appears, but a refresh while the empty layout is
        // visible keeps that layout.
        if (mAdapter.getItemCount() == 0 && mEmptyView.getVisibility() != View.VISIBLE) {
            mSwapLayout.showProgress();
        }
        if (showRefreshIndicator) {
            mSwipeRefreshLayout.setRefreshing(true);
        } 
    }

    // ===========================================================
    // Listeners
    // ===========================================================

    /**
     * Item click listener.
     */
    private OnItemClickListener<SFLinkedAccount> mOnItemClickListener = new OnItemClickListener<SFLinkedAccount>() {

        @Override
        public void onItemClick(SFLinkedAccount item) {

            // If this linked account is confirmed- go to the next step
            if (item.getStatus() == SFLinkedAccount.Status.CONFIRMED) {
                mAccount = item;
                BusProvider.post(new FlowEvents.StepCompleted(PickLinkedAccountStepFragment.this));
                BusProvider.post(new FlowEvents.NextStepRequested());
            } else {

                // Go to the detail screen
                Intent intent = new Intent(getActivity(), LinkedAccountDetailActivity.class);
                // Passes the account under the literal key "account".
                intent.putExtra("account", item);
                startActivity(intent);
            }
        }
    };

    /**
     * Item info click listener
     */
    private OnItemClickListener<SFLinkedAccount> mOnInfoClickListener = new OnItemClickListener<SFLinkedAccount>() {

        @Override
        public void onItemClick(SFLinkedAccount item) {
            // Opens the detail screen whatever the account's status is, unlike a click on the row
            // itself.
            Intent intent = new Intent(getActivity(), LinkedAccountDetailActivity.class);
            intent.putExtra("account", item);
            startActivity(intent);
        }
    };

    /**
     * Empty view click listener.
     */
    private View.OnClickListener mOnEmptyViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            onNewLinkedAccount();
        }
    };
    
    /**
     * Refresh click listener
     */
    private View.OnClickListener mOnRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The error view is swapped for progress here, because onRefresh shows progress only
            // when the adapter is empty and the empty view is hidden. The call also turns on the
            // swipe indicator.
            mSwapLayout.showProgress();
            onRefresh();
        }
    };
    
    /**
     * FAB click listener
     */
    private View.OnClickListener mOnFabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNewLinkedAccount();
        }
    };

    /**
     * Refresh listener.
     */
    @Override
    public void onRefresh() {
        // Handles both the pull-to-refresh callback and the menu item, so the swipe indicator is
        // always shown.
        onRefresh(true);
    }

    /**
     * Create a new linked account.
     */
    private void onNewLinkedAccount() {
        // Started without a result; returning to this fragment triggers onResume, which fetches
        // the list again.
        startActivity(new Intent(getActivity(), LinkAccountActivity.class));
    }

}
