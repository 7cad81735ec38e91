/*
 * Lists support conversations filtered by a Display mode, which is read from the arguments and
 * defaults to UNARCHIVED. onCreateView wires the views and a child BlinderFragment.
 * onActivityCreated applies the mode-specific layout, and onResume registers on the Otto bus and
 * requests the list from SupportManagerIntentService. Each ConversationListAvailableEvent refills
 * the adapter and chooses among the list, the empty view and the no-results view. Completion and
 * failure events stop the swipe indicator. One refresh is skipped after a configuration change,
 * using a flag that is saved and restored.
 */
package com.drabelor.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFPushMessage;
import com.drabelor.data.SFSupportConversation;
import com.drabelor.event.BusProvider;
import com.drabelor.event.SupportEvents;
import com.drabelor.service.NotificationManagerIntentService;
import com.drabelor.service.SupportManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.BlinderFragment;
import com.drabelor.ui.MainActivity;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.widget.DrawerListFragment;
import com.drabelor.widget.SupportConversationListAdapter;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.util.Map;

public class SupportConversationListFragment extends Fragment implements DrawerListFragment {
    /**
     * Has the same string value as the activity's EXTRA_DISPLAY, so the intent built by the
     * show-archived listener is read correctly by SupportConversationListActivity.
     */
    private static final String EXTRA_DISPLAY = "com.drabelor.ui.extra.DISPLAY";
    private static final String PARAM_IS_CHANGING_CONFIGURATIONS =
            "com.drabelor.IS_CHANGING_CONFIGURATIONS";

    private Display mDisplay = Display.UNARCHIVED;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ViewGroup mEmptyView;
    private View mListFooterView;
    private ViewStub mNoResultsViewStub;
    private ViewGroup mNoResultsView;
    private BlinderFragment mBlinderFragment;
    private View mListContainer;
    private ViewGroup mShowArchivedView;
    private TextView mShowArchivedCountView;
    private View mSupportArticesView;
    private SupportConversationListAdapter mListAdapter;
    /**
     * Set to true when restored from a configuration change. The first onRefresh consumes it,
     * skipping exactly one fetch and resetting it.
     */
    private boolean mIsChangingConfigurations;
    /**
     * Tracks whether the unfiltered list had any conversation at all. It separates the empty view
     * (none exist) from the no-results view (none in this mode).
     */
    private boolean mHasConversations;
    private FloatingActionButton mFloatingActionButton;

    public enum Display {
        ALL,
        ARCHIVED,
        UNARCHIVED
    }

    public static SupportConversationListFragment newInstance(Display d) {
        final SupportConversationListFragment fragment = new SupportConversationListFragment();
        final Bundle args = new Bundle();
        args.putSerializable(EXTRA_DISPLAY, d);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, onActivityCreated leaves mDisplay at its UNARCHIVED default.
     */
    public static SupportConversationListFragment newInstance() {
        return new SupportConversationListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.support_conversation_list_fragment, container,
                false);

        // Configure BlinderFragment
        final FragmentManager fm = getChildFragmentManager();
        // A blinder restored by the child fragment manager is reused. Its listener is set again
        // because the listener belongs to this fragment instance.
        mBlinderFragment = (BlinderFragment) fm.findFragmentById(R.id.blinder_container);
        if (mBlinderFragment == null) {
            mBlinderFragment = BlinderFragment.newInstance();
        }
        mBlinderFragment.setOnBlinderClickListener(mOnBlinderClickListener);
        // Adding only when it is not already attached avoids stacking a second blinder into the
        // container.
        if (!mBlinderFragment.isAdded()) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.blinder_container, mBlinderFragment);
            ft.commit();
        }

        mListContainer = v.findViewById(R.id.list_container);
        mListView = (ListView) v.findViewById(android.R.id.list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);

        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.goals_blue);

        mNoResultsViewStub = (ViewStub) v.findViewById(R.id.no_results_stub);

        mEmptyView = (ViewGroup) v.findViewById(android.R.id.empty);
        // The empty view and the archived link start hidden; populateList and showArchivedCount
        // later decide their visibility.
        mEmptyView.setVisibility(View.GONE);

        mSupportArticesView = v.findViewById(R.id.support_articles);
        mSupportArticesView.setOnClickListener(mOnSupportArticlesClickListener);

        mShowArchivedView = (ViewGroup) v.findViewById(R.id.archived);
        mShowArchivedView.setVisibility(View.GONE);
        final View showArchivedButton = v.findViewById(R.id.show_archived_button);
        showArchivedButton.setOnClickListener(mOnShowArchivedClickListener);
        mShowArchivedCountView = (TextView) v.findViewById(R.id.archived_count);

        mFloatingActionButton = (FloatingActionButton) v.findViewById(R.id.fab);
        mFloatingActionButton.setOnClickListener(mOnNewConversationClickListener);

        mListFooterView = inflater.inflate(R.layout.list_empty_footer, null);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mDisplay = (Display) args.getSerializable(EXTRA_DISPLAY);
        }

        // ARCHIVED reports "archived", while UNARCHIVED and ALL both report "active".
        Analytics.with(getActivity())
                .screen("", "ConversationList",
                        new Properties().putValue("conversation-type",
                                mDisplay == Display.ARCHIVED ? "archived" : "active")
                        );

        if (savedInstanceState != null) {
            // Restores the flag saved in onSaveInstanceState, so the onRefresh(false) in onResume
            // skips the fetch once.
            mIsChangingConfigurations = savedInstanceState
                    .getBoolean(PARAM_IS_CHANGING_CONFIGURATIONS);
        }

        mListView.setOnItemClickListener(mOnItemClickListener);

        // Non-selectable footer below the list items
        mListView.addFooterView(mListFooterView, null, false);

        // The adapter outlives a destroyed view on the same fragment instance, so previous items
        // reappear at once when the view is recreated.
        if (mListAdapter == null) {
            mListAdapter = new SupportConversationListAdapter(getActivity());
        }
        mListView.setAdapter(mListAdapter);

        // Each stub can be inflated only once, and ALL inflates none, leaving mNoResultsView null
        // in that mode. ARCHIVED also hides the new-conversation button and the articles link.
        switch (mDisplay) {
            case ARCHIVED:
                mNoResultsViewStub.setLayoutResource(R.layout.empty_support_conversation_list_archived);
                mNoResultsView = (ViewGroup) mNoResultsViewStub.inflate();
                mNoResultsView.setVisibility(View.GONE);
                mFloatingActionButton.setVisibility(View.GONE);
                mSupportArticesView.setVisibility(View.GONE);
                break;
            case UNARCHIVED:
                mNoResultsViewStub.setLayoutResource(R.layout.empty_support_conversation_list_unarchived);
                mNoResultsView = (ViewGroup) mNoResultsViewStub.inflate();
                mNoResultsView.setVisibility(View.GONE);
                break;
            default:
                // No-op
        }

        final View emptyButton = mEmptyView.findViewById(R.id.empty_button);
        emptyButton.setOnClickListener(mOnNewConversationClickListener);

        // Hide the blinder if there is already something to show
        if (!mListAdapter.isEmpty() || mEmptyView.isShown()) {
            mBlinderFragment.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // An automatic refresh runs without the swipe spinner; the blinder progress appears only
        // when nothing else is displayed.
        onRefresh(false);

        // Uses no conversation id, unlike the detail activity, so every pending support
        // conversation notification is cancelled.
        NotificationManagerIntentService.cancel(
                getActivity(),
                SFPushMessage.Type.NOTIFY_SUPPORT_CONVERSATION);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the activity is being recreated for a configuration change, so the
        // restored fragment can skip a redundant fetch.
        outState.putBoolean(PARAM_IS_CHANGING_CONFIGURATIONS,
                getActivity().isChangingConfigurations());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // ARCHIVED gets no refresh menu item, but swipe-to-refresh still works there.
        if (Display.ARCHIVED != mDisplay) {
            inflater.inflate(R.menu.support_conversation_list, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;
        switch(item.getItemId()) {
            case R.id.menu_item_refresh:
                onRefresh();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public String getTitle(Activity activity) {
        return activity.getString(R.string.label_support);
    }

    /*==============================================================================================
     * Event subscription handlers
     *============================================================================================*/

    @Subscribe
    public void onSupportConversationsAvailable(SupportEvents.ConversationListAvailableEvent event) {
        // Computed from all conversations, before filtering by mode.
        mHasConversations = !event.getConversations().isEmpty();
        switch (mDisplay) {
            case ARCHIVED:
                populateList(event.getArchivedConversations());
                break;
            case UNARCHIVED:
                populateList(event.getUnarchivedConversations());
                // Only UNARCHIVED shows the link to archived conversations with its count.
                showArchivedCount(event.getArchivedCount());
                break;
            case ALL:
                populateList(event.getConversations());
                break;
            default:
                // No-op
        }

        // Runs for every mode, including a mode not matched by the switch, so the blinder's
        // progress always ends once data arrives.
        mBlinderFragment.finishProgress();
    }

    @Subscribe
    public void onRequestComplete(SupportEvents.ConversationListRequestCompletedEvent event) {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Subscribe
    public void onRequestFailed(SupportEvents.ConversationListRequestFailedEvent event) {
        // The error shows only when the list, the empty view and the no-results view are all off
        // screen; otherwise the earlier data stays visible.
        if (mListAdapter.isEmpty() && !mEmptyView.isShown() && !mNoResultsView.isShown()) {
            mBlinderFragment.showMessage(R.string.error_network_short);
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /*==============================================================================================
     * Listener callbacks
     *============================================================================================*/

    private final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The qualified call reaches the fragment's no-argument onRefresh. An unqualified call
            // would resolve to this listener method and recurse.
            SupportConversationListFragment.this.onRefresh();
        }
    };

    private final View.OnClickListener mOnSupportArticlesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(getActivity(), SupportArticlesActivity.class);
            startActivity(intent);
        }
    };

    private final View.OnClickListener mOnShowArchivedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(getActivity(), SupportConversationListActivity.class);
            intent.putExtra(EXTRA_DISPLAY, Display.ARCHIVED);

            final Intent parentIntent = new Intent(getActivity(), MainActivity.class);
            // The parent intent, targeting MainActivity with a fixed data URI, travels as an extra
            // of the archived-list intent.
            parentIntent.setData(Uri.parse("app://bank.example/support"));
            intent.putExtra("com.drabelor.extras.PARENT_INTENT", parentIntent);

            startActivity(intent);
        }
    };

    private final View.OnClickListener mOnNewConversationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomerSupportUtils.showSupportActions(getActivity());
        }
    };

    private final View.OnClickListener mOnBlinderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Session session = SessionManager.getSession(getActivity());
            if (session != null) {
                mBlinderFragment.showProgress();
                onRefresh();
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final SFSupportConversation supportConversation =
                            mListAdapter.getItem(position - mListView.getHeaderViewsCount());
                    final Intent intent = new Intent(getActivity(),
                            SupportConversationDetailActivity.class);
                    intent.putExtra(SupportConversationDetailActivity.EXTRA_SUPPORT_CONVERSATION,
                            supportConversation);
                    startActivity(intent);
                }
            };

    /*==============================================================================================
     * Internal/helper methods
     *============================================================================================*/

    private void onRefresh(boolean showRefreshIndicator) {
        // Trace for a rotation: onSaveInstanceState stores true, onActivityCreated restores it,
        // and onResume calls onRefresh(false), which skips the fetch and clears the flag. The next
        // refresh then fetches normally.
        if (!mIsChangingConfigurations) {
            final Intent service = new Intent(getActivity(), SupportManagerIntentService.class);
            service.setAction("com.drabelor.action.GET_SUPPORT_CONVERSATIONS");
            getActivity().startService(service);

            // The null check covers ALL mode, where no no-results view exists. Progress shows only
            // when no list, empty view or no-results view is visible.
            if (mListAdapter.isEmpty() && !mEmptyView.isShown()
                    && (mNoResultsView == null || !mNoResultsView.isShown())) {
                mBlinderFragment.showProgress();
            }

            if (showRefreshIndicator) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        } else {
            mIsChangingConfigurations = false;
        }
    }

    private void onRefresh() {
        onRefresh(true);
    }

    private void populateList(Map<String, SFSupportConversation> conversations) {
        // Clearing first makes each event replace the contents instead of appending to them.
        mListAdapter.clear();

        if (conversations.isEmpty()) {
            // Example: an archived screen with 3 active but 0 archived conversations. Here
            // mHasConversations is true and the filtered map is empty, so the no-results view is
            // shown. With no conversations at all, the empty view appears, whose own button starts
            // a new conversation, and the floating button is hidden.
            if (mHasConversations) {
                mEmptyView.setVisibility(View.GONE);
                mNoResultsView.setVisibility(View.VISIBLE);
                if (mDisplay != Display.ARCHIVED) {
                    mFloatingActionButton.setVisibility(View.VISIBLE);
                }
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mNoResultsView.setVisibility(View.GONE);
                mFloatingActionButton.setVisibility(View.GONE);
            }

            mListContainer.setVisibility(View.GONE);
        } else {
            mListAdapter.addAll(conversations.values());
            // The order of the map values is not relied on; the adapter's sort sets the displayed
            // order.
            mListAdapter.sort();
            mEmptyView.setVisibility(View.GONE);
            if (mNoResultsView != null) {
                mNoResultsView.setVisibility(View.GONE);
            }
            if (mDisplay != Display.ARCHIVED) {
                mFloatingActionButton.setVisibility(View.VISIBLE);
            }
            mListContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showArchivedCount(int count) {
        // A count of 0 hides the archived link; a count of 4 shows it with the text "4".
        if (count == 0) {
            mShowArchivedView.setVisibility(View.GONE);
        } else {
            mShowArchivedCountView.setText(String.valueOf(count));
            mShowArchivedView.setVisibility(View.VISIBLE);
        }
    }
}
