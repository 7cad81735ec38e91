/*
 * Lists goals to pick from, optionally preceded by a Safe-To-Spend entry. Each resume registers on
 * the event bus and, unless the fragment was just restored during a configuration change, marks
 * both results stale and starts two services to fetch allowed goals and balances. Goal, balance
 * and completion events all funnel into onGoalsAndBalancesAvailable, which rebuilds the adapter
 * only when both values are present and both are fresh. Tapping an item posts the event that item
 * supplies. A failed request shows a network message only while the list is empty.
 */
package com.drabelor.ui.goals;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.adapter.GoalPickerItem;
import com.drabelor.adapter.OnItemClickListener;
import com.drabelor.data.SFGoal;
import com.drabelor.event.BalanceEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.ui.BaseFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.GoalPickerRecyclerViewAdapter;
import com.drabelor.widget.RecyclerListView;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoalPickerFragment extends BaseFragment
        implements OnItemClickListener<GoalPickerItem> {

    private static final String ARG_SELECTED_ITEM = "com.drabelor.arg.SELECTED_ITEM";
    private static final String ARG_HIDDEN_ITEM = "com.drabelor.arg.HIDDEN_ITEM";
    private static final String ARG_SHOW_STS = "com.drabelor.arg.SHOW_STS";
    private static final String PARAM_IS_CHANGING_CONFIGURATIONS =
            "com.drabelor.IS_CHANGING_CONFIGURATIONS";

    private GoalPickerRecyclerViewAdapter mAdapter;

    /**
     * Read from saved state in onActivityCreated, before onResume runs onRefresh, which consumes
     * it once and resets it.
     */
    private boolean mIsChangingConfigurations = false;
    private boolean mShowSts = false;
    private GoalPickerItem mSelectedItem;
    private GoalPickerItem mHiddenItem;

    /**
     * Both flags start true and onRefresh sets them false; each turns true again only on its
     * completion event, so values that arrive before the refresh completes are stored but not
     * shown.
     */
    private boolean mIsUnarchivedGoalsFresh = true;
    private boolean mIsSafeToSpendAmountFresh = true;
    private SFAmount mSafeToSpendAmount;
    private Map<String, SFGoal> mUnarchivedGoals;

    @Bind(android.R.id.list) RecyclerListView mListView;

    @Override
    public View onCreateContentView(LayoutInflater inflater,
                                    ViewGroup container,
                                    Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.base_recyclerlistview_fragment, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    public static GoalPickerFragment newInstance(GoalPickerItem selectedItem,
                                                 GoalPickerItem hiddenItem,
                                                 boolean showSts) {
        GoalPickerFragment fragment = new GoalPickerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SELECTED_ITEM, selectedItem);
        args.putParcelable(ARG_HIDDEN_ITEM, hiddenItem);
        args.putBoolean(ARG_SHOW_STS, showSts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("", "GoalPicker");

        mSelectedItem = getArguments().getParcelable(ARG_SELECTED_ITEM);
        mHiddenItem = getArguments().getParcelable(ARG_HIDDEN_ITEM);
        mShowSts = getArguments().getBoolean(ARG_SHOW_STS, false);

        mAdapter = new GoalPickerRecyclerViewAdapter(mSelectedItem);
        mAdapter.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        // The blinder is hidden only if the new adapter already holds items; otherwise it stays
        // until a load or a failure updates it.
        if (!mAdapter.isEmpty()) {
            hideBlinder();
        }
        if (savedInstanceState != null) {
            mIsChangingConfigurations =
                    savedInstanceState.getBoolean(PARAM_IS_CHANGING_CONFIGURATIONS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // onRefresh runs on every resume, so returning to the screen refetches both goals and
        // balances.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the activity is being torn down for a configuration change, so the
        // re-created fragment skips one refresh.
        boolean isChangingConfigurations = getActivity().isChangingConfigurations();
        outState.putBoolean(PARAM_IS_CHANGING_CONFIGURATIONS, isChangingConfigurations);
    }

    @Override
    public void onItemClick(GoalPickerItem item) {
        BusProvider.post(item.getEvent());
    }

    @Override
    protected void onBlinderClick() {
        showBlinderProgress();
        onRefresh();
    }

    @Subscribe
    public void onGoalsAvailable(GoalsEvents.GoalsListAvailableEvent event) {
        mUnarchivedGoals = event.getUnarchivedGoals();
        onGoalsAndBalancesAvailable();
    }

    @Subscribe
    public void onBalancesAvailable(BalanceEvents.BalancesAvailableEvent event) {
        mSafeToSpendAmount = event.getBalances().getSafeToSpend();
        onGoalsAndBalancesAvailable();
    }

    public void onGoalsAndBalancesAvailable() {
        // Example: if goals have arrived but mSafeToSpendAmount is still null, nothing is
        // rendered; the later balances event triggers the rebuild.
        if (mSafeToSpendAmount != null && mUnarchivedGoals != null
                && mIsSafeToSpendAmountFresh && mIsUnarchivedGoalsFresh) {

            List<GoalPickerItem> items = GoalPickerItem.withGoals(mUnarchivedGoals.values());
            if (mShowSts) {
                // Safe-To-Spend is inserted at index 0, but the sort below decides where it
                // finally appears.
                items.add(0, GoalPickerItem.withSafeToSpend(getResources(), mSafeToSpendAmount));
            }
            if (mHiddenItem != null) {
                // Removal relies on GoalPickerItem equality; if the hidden item is not in the
                // list, nothing changes.
                items.remove(mHiddenItem);
            }
            // An archived selection is appended so it still appears; the rest of the list comes
            // from the unarchived-goals map.
            if (mSelectedItem != null && mSelectedItem.isArchived()) {
                items.add(mSelectedItem);
            }
            Collections.sort(items);

            mAdapter.clear();
            mAdapter.addAll(items);
            mAdapter.notifyDataSetChanged();

            // An empty result after a successful load shows a no-results message instead of a
            // blank list.
            if (mAdapter.isEmpty()) {
                showBlinderMessage(R.string.error_no_results_short);
            }
            finishBlinderProgress();
        }
    }

    @Subscribe
    public void onGoalsRequestCompleted(GoalsEvents.GoalsListRequestCompleteEvent event) {
        // Goal completion marks the list fresh without a success check; failure arrives as a
        // separate event.
        mIsUnarchivedGoalsFresh = true;
        onGoalsAndBalancesAvailable();
    }

    @Subscribe
    public void onGoalsRequestFailed(GoalsEvents.GoalsListRequestFailedEvent event) {
        onEitherRequestFailed();
    }

    @Subscribe
    public void onBalancesRequestCompleted(BalanceEvents.BalancesRequestCompleted event) {
        // Balances report success and failure on the same completion event, so a failure is routed
        // to onEitherRequestFailed here.
        if (event.isSuccess()) {
            mIsSafeToSpendAmountFresh = true;
            onGoalsAndBalancesAvailable();
        } else {
            onEitherRequestFailed();
        }
    }

    public void onEitherRequestFailed() {
        // When items are already shown, a failed refresh keeps the old list and only stops the
        // progress indicator.
        if (mAdapter.isEmpty()) {
            showBlinderMessage(R.string.error_network_short);
        } else {
            finishBlinderProgress();
        }
    }

    private void onRefresh() {
        // Skipped once when the fragment was restored during a configuration change; clearing the
        // flag lets the next resume refresh again.
        if (!mIsChangingConfigurations) {
            mIsSafeToSpendAmountFresh = false;
            mIsUnarchivedGoalsFresh = false;
            Intent getGoalsIntent = new Intent(getActivity(), GoalsManagerIntentService.class);
            getGoalsIntent.setAction("com.drabelor.action.GET_ALLOWED_GOALS");
            // Both service requests set the ignore-rate-limit extra to true.
            getGoalsIntent.putExtra("com.drabelor.extra.IGNORE_RATE_LIMIT", true);
            getActivity().startService(getGoalsIntent);

            Intent getBalancesIntent = new Intent(getActivity(), UserManagerIntentService.class);
            getBalancesIntent.setAction("com.drabelor.action.GET_BALANCES");
            getBalancesIntent.putExtra("com.drabelor.extra.IGNORE_RATE_LIMIT", true);
            getActivity().startService(getBalancesIntent);
        } else {
            mIsChangingConfigurations = false;
        }
    }
}
