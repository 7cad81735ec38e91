/*
 * Shows the user's unarchived goals under a summary header, with refresh, sorting, goal creation
 * and detail navigation. Each resume asks the goals service for goals; the answer arrives on the
 * event bus, refills the list adapter, sorts it by the chosen order and fills or hides the header.
 * A merge adapter stacks the header over the goal list but reports empty only when there are no
 * goals, which decides when the empty view and the error message appear. The chosen sort order is
 * kept in the activity's private preferences as an enum ordinal.
 */
package com.drabelor.ui.goals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.app.GoalSortDialogFragment;
import com.drabelor.data.SFGoal;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.ui.BaseListFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.DrawerListFragment;
import com.drabelor.widget.GoalsListAdapter;
import com.drabelor.widget.GoalsListAdapter.SortOrder;
import com.commonsware.cwac.merge.MergeAdapter;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class GoalsListFragment extends BaseListFragment
        implements DrawerListFragment {

    /**
     * Saved flag that makes onRefresh skip one fetch after a configuration change.
     */
    private static final String PARAM_IS_CHANGING_CONFIGURATIONS =
            "com.drabelor.IS_CHANGING_CONFIGURATIONS";
    /**
     * Holds SortOrder.ordinal(), so reordering the SortOrder constants changes what stored values
     * mean.
     */
    private static final String PREF_GOAL_SORT_ORDER = "com.drabelor.pref.GOAL_SORT_ORDER";

    private static final String DIALOG_FRAGMENT_TAG = "DIALOG_TAG";

    private GoalsMergeAdapter mMergeAdapter;
    private GoalsListAdapter mListAdapter;
    private boolean mIsChangingConfigurations = false;
    /**
     * Stays DATE when no valid stored index is found.
     */
    private SortOrder mSortOrder = SortOrder.DATE;

    // Header views.
    private View mHeader;
    private ViewGroup mHeaderGoalsCountGroup;
    private ViewGroup mHeaderContributedAmountGroup;
    private ViewGroup mHeaderDailyContributionAmountGroup;
    private TextView mHeaderContributedAmount;
    private TextView mHeaderContributedAmountLabel;
    private TextView mHeaderDailyContributionAmount;
    private TextView mHeaderDailyContributionAmountLabel;
    private TextView mHeaderGoalsCount;
    private TextView mHeaderGoalsCountLabel;

    public static GoalsListFragment newInstance() {
        return new GoalsListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("", "GoalList");
        setHasOptionsMenu(true);
        mHeader = LayoutInflater.from(getActivity())
                .inflate(R.layout.goals_list_header, getListView(), false);
        // The list adapter is kept while the fragment instance lives, so a recreated view reuses it
        // and keeps its goals; the merge adapter is made for each view, around its new header.
        mMergeAdapter = new GoalsMergeAdapter();
        // The header goes in as a non-enabled row, so it is not a clickable list item.
        mMergeAdapter.addView(mHeader, false);
        if (mListAdapter == null) {
            mListAdapter = new GoalsListAdapter(getActivity(),
                    GoalsListAdapter.SortOrder.DATE);
        }
        mMergeAdapter.addAdapter(mListAdapter);
        setListAdapter(mMergeAdapter);
        setEmptyView(R.layout.empty_goals);

        // Set up the "new goal" button for the empty state.
        getEmptyView().findViewById(R.id.new_goal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewGoal();
            }
        });

        // Header goal summary views.
        mHeaderGoalsCountGroup = (ViewGroup) mHeader.findViewById(R.id.goals_count_group);
        mHeaderGoalsCount = (TextView) mHeader.findViewById(R.id.goals_count);
        mHeaderGoalsCountLabel = (TextView) mHeader.findViewById(R.id.goals_count_label);

        mHeaderContributedAmountGroup = (ViewGroup) mHeader.findViewById(R.id.contributed_amount_group);
        mHeaderContributedAmount = (TextView) mHeader.findViewById(R.id.contributed_amount);
        mHeaderContributedAmountLabel = (TextView) mHeader.findViewById(R.id.contributed_amount_label);

        mHeaderDailyContributionAmountGroup = (ViewGroup) mHeader.findViewById(R.id.daily_contribution_amount_group);
        mHeaderDailyContributionAmount = (TextView) mHeader.findViewById(R.id.daily_contribution_amount);
        mHeaderDailyContributionAmountLabel = (TextView) mHeader.findViewById(R.id.daily_contribution_amount_label);

        // A reused adapter that already holds goals needs no loading cover, so the list and the
        // add button show straight away.
        if (!mListAdapter.isEmpty()) {
            hideBlinder();
            getFloatingActionButton().setVisibility(View.VISIBLE);
        }

        // Restores whether the previous instance was saved during a configuration change.
        if (savedInstanceState != null) {
            mIsChangingConfigurations = savedInstanceState.getBoolean(PARAM_IS_CHANGING_CONFIGURATIONS);
        }
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        int sortOrder = preferences.getInt(PREF_GOAL_SORT_ORDER, 0);
        SortOrder[] sortValues = SortOrder.values();
        // Only an index inside SortOrder.values() is used; any other stored number leaves the DATE
        // default.
        if (sortOrder >= 0 && sortOrder < sortValues.length) {
            mSortOrder = SortOrder.values()[sortOrder];
        }
        setSwipeRefreshEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // Fetches on every resume without the refresh indicator; onRefresh skips this once after a
        // configuration change.
        onRefresh(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores whether the activity is being recreated for a configuration change, read back in
        // onActivityCreated.
        outState.putBoolean(PARAM_IS_CHANGING_CONFIGURATIONS, getActivity().isChangingConfigurations());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.goal_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The menu refresh also reloads balances and turns on the refresh indicator, unlike
            // the resume and swipe paths.
            case R.id.menu_item_refresh:
                refreshBalances();
                onRefresh();
                break;
            case R.id.menu_item_sort:
                onSort();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public String getTitle(Activity activity) {
        return activity.getString(R.string.label_goals);
    }

    @Override
    public void onSwipeRefresh() {
        onRefresh(false);
    }

    /////// BaseListFragment methods
    @Override
    protected void onFloatingActionButtonClicked() {
        onNewGoal();
    }

    /////// Event Subscriptions

    @Subscribe
    public void onGoalsAvailable(GoalsEvents.GoalsListAvailableEvent event) {
        // Clearing first makes each event replace the whole list instead of appending to it.
        mListAdapter.clear();
        if (event.getUnarchivedGoals().isEmpty()) {
            // With no goals the header is switched off and the add button hidden; the empty view
            // then appears because the merge adapter reports empty.
            mMergeAdapter.setActive(mHeader, false);
            getFloatingActionButton().setVisibility(View.GONE);
        } else {
            // Goals are copied out of the event's values and sorted by mSortOrder, so display
            // order never depends on the event's own order.
            List<SFGoal> goals = new ArrayList<>(event.getUnarchivedGoals().values());
            mListAdapter.addAll(goals);
            mListAdapter.sort(mSortOrder);
            mListAdapter.animateGoals();
            getFloatingActionButton().setVisibility(View.VISIBLE);

            int goalsCount = event.getUnarchivedGoals().size();
            mHeaderGoalsCount.setText(String.valueOf(goalsCount));
            mHeaderGoalsCountLabel.setText(getResources().getQuantityText(R.plurals.goals_count, goalsCount));
            SFAmount contributed = event.getContributed();
            // A missing contributed total hides its group; a zero daily contribution hides its
            // group too, yet it is still formatted into the header's content description.
            if (contributed == null) {
                mHeaderContributedAmountGroup.setVisibility(View.GONE);
            } else {
                mHeaderContributedAmount.setText(contributed.format(true));
                mHeaderContributedAmountGroup.setVisibility(View.VISIBLE);
            }

            SFAmount dailyContribution = event.getDailyContribution();
            if (dailyContribution.isZero()) {
                mHeaderDailyContributionAmountGroup.setVisibility(View.GONE);
            } else {
                mHeaderDailyContributionAmountGroup.setVisibility(View.VISIBLE);
                mHeaderDailyContributionAmount.setText(SFGoal.formatDailyContribution(dailyContribution));
            }

            mHeader.setContentDescription(getString(R.string.goals_header_content_description,
                    goalsCount, dailyContribution.format(true)));

            mMergeAdapter.setActive(mHeader, true);
        }
    }

    @Subscribe
    public void onRequestFailed(GoalsEvents.GoalsListRequestFailedEvent event) {
        // The error shows only when there are no goals left on screen; the refresh indicator stops
        // in both cases.
        if (mMergeAdapter.isEmpty()) {
            showBlinderMessage(R.string.error_network_short);
        }
        setRefreshing(false);
    }

    @Subscribe
    public void onRequestComplete(GoalsEvents.GoalsListRequestCompleteEvent event) {
        finishBlinderProgress();
        setRefreshing(false);
    }

    @Subscribe
    public void onSortSelected(GoalsEvents.GoalSortSelectedEvent event) {
        // Picking the order already in use does nothing; otherwise the list is resorted and the
        // ordinal saved with apply, which writes in the background.
        if (!mSortOrder.equals(event.getSortOrder())) {
            mSortOrder = event.getSortOrder();
            mListAdapter.sort(mSortOrder);

            // Save sort preference.
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(PREF_GOAL_SORT_ORDER, mSortOrder.ordinal());
            editor.apply();
        }
    }

    /////////// Private methods.

    private void onNewGoal() {
        Intent intent = new Intent(getActivity(), GoalCreateActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the goals service for goals, except on the first call after a configuration change,
     * which only clears the flag. Example: after a rotation, onResume calls this and sends no
     * request; the next swipe or menu refresh does send one.
     */
    private void onRefresh(final boolean showRefreshIndicator) {
        if (!mIsChangingConfigurations) {
            Intent intent = new Intent(getActivity(), GoalsManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_ALLOWED_GOALS");
            getActivity().startService(intent);
            if (mListAdapter.isEmpty() && !getEmptyView().isShown()) {
                // Only show the progress bar if we don't have any goals yet and
                // we are not showing the empty view. This handles the case
                // where onRefresh is called because the action bar "refresh"
                // item was clicked or when pulling to refresh while the empty
                // view is showing.
                showBlinderProgress();
            }
            if (showRefreshIndicator) {
                setRefreshing(true);
            }
        } else {
            mIsChangingConfigurations = false;
        }
    }

    /**
     * Used by the refresh menu item and the blinder tap, both of which show the refresh indicator.
     */
    private void onRefresh() {
        onRefresh(true);
    }

    private void onSort() {
        DialogFragment dialog = GoalSortDialogFragment.newInstance(mSortOrder);
        dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    /**
     * Asks the user service for fresh balances; this fragment has no subscriber for the answer.
     */
    private void refreshBalances() {
        Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_BALANCES");
        getActivity().startService(intent);
    }

    @Override
    protected void onBlinderClick() {
        // Tapping the blinder, as after a failed load, shows progress and retries with the refresh
        // indicator.
        showBlinderProgress();
        onRefresh();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions include the header row, so the item comes from the merge adapter; only SFGoal
        // items open the detail screen.
        Object item = mMergeAdapter.getItem(position);
        if (item instanceof SFGoal) {
            SFGoal goal = (SFGoal) item;
            Intent intent = new Intent(getActivity(), GoalDetailActivity.class);
            intent.putExtra("com.drabelor.extra.GOAL", goal);
            startActivity(intent);
        }
    }

    /**
     * Reports empty from the goal adapter alone, so the header by itself never counts as content;
     * AdapterView checks isEmpty to decide whether to show the empty view.
     */
    private class GoalsMergeAdapter extends MergeAdapter {
        @Override
        public boolean isEmpty() {
            return mListAdapter.isEmpty();
        }
    }

}
