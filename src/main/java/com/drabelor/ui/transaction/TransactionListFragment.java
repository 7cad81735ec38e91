/*
 * Shows a paged, sectioned list of transactions, with banners for static notifications and
 * counters for scheduled activity and pending deposits above it. Fetches go out as intents to
 * TransactionManagerIntentService, and results come back as Otto bus events, which are received
 * only between onResume and onPause. The flags mIsFirstBatchLoaded, mIsFetchingBatch,
 * mIsInErrorState and mAllTransactionsFetched together decide when scrolling near the end requests
 * another page. mOldestTransactionId is the paging cursor. When an OnItemPickedListener is set,
 * the fragment acts as a picker: the counters and banners are hidden, and clicks go to the
 * listener.
 */
package com.drabelor.ui.transaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.adapter.OnItemClickListener;
import com.drabelor.adapter.SectionedListItem;
import com.drabelor.adapter.TransactionListAdapter;
import com.drabelor.adapter.TransactionListBuilder;
import com.drabelor.adapter.TransactionListItem;
import com.drabelor.data.SFStaticNotification;
import com.drabelor.data.SFTransaction;
import com.drabelor.event.BusProvider;
import com.drabelor.event.DepositEvents;
import com.drabelor.event.NetworkEvent;
import com.drabelor.event.ScheduledActivityAvailableEvent;
import com.drabelor.event.StaticNotificationEvents;
import com.drabelor.event.TransactionEvents;
import com.drabelor.service.TransactionManagerIntentService;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.MainActivity;
import com.drabelor.ui.StaticNotificationActivity;
import com.drabelor.ui.scheduled.ScheduledActivity;
import com.drabelor.util.ThemeUtils;
import com.drabelor.widget.ContentSwapLayout;
import com.drabelor.widget.DrawerListFragment;
import com.drabelor.widget.RecyclerViewFastScroller;
import com.drabelor.widget.ThinIndeterminateProgressBar;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays a list of all transactions.
 * Collaborates with TransactionManagerIntentService to initiate network requests to
 * fetch and refresh transaction lists.
 */
public class TransactionListFragment extends Fragment
						 			 implements DrawerListFragment {
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onActivityCreated; only these
	 * four values go in the bundle, not the transaction items.
	 */
	private static final String PARAM_IS_CHANGING_CONFIGURATIONS =
		"com.drabelor.IS_CHANGING_CONFIGURATIONS";
	private static final String PARAM_ALL_TRANSACTIONS_FETCHED =
		"com.drabelor.ALL_TRANSACTIONS_FETCHED";
	private static final String PARAM_SCHEDULED_COUNT =
		"com.drabelor.SCHEDULED_COUNT";
	private static final String PARAM_PENDING_DEPOSIT_COUNT =
		"com.drabelor.PENDING_DEPOSIT_COUNT";

	/**
	 * When set, a click on a transaction goes here instead of opening TransactionDetailActivity,
	 * and the update methods hide the scheduled, pending and notification views.
	 */
	public interface OnItemPickedListener {
		public void onItemPicked(SFTransaction transaction);
	}

	@Bind(R.id.app_bar_layout) AppBarLayout mAppBarLayout;
	@Bind(R.id.main_content) ViewGroup mContentView;
	@Bind(R.id.coordinator_layout) CoordinatorLayout mCoordinatorLayout;
	@Bind(android.R.id.list) RecyclerView mListView;
	@Bind(R.id.fast_scroller) RecyclerViewFastScroller mFastScroller;
	@Bind(R.id.swipe_refresh_layout) SwipeRefreshLayout mSwipeRefreshLayout;
	@Bind(R.id.list_progress_bar) ThinIndeterminateProgressBar mLoadingView;
	@Bind(R.id.show_scheduled_activity) View mScheduledView;
	@Bind(R.id.show_pending_activity) View mPendingDepositView;
	@Bind(R.id.scheduled_count) TextView mScheduledCountView;
	@Bind(R.id.pending_count) TextView mPendingDepositCountView;
    @Bind(R.id.static_notification_layout) ViewGroup mStaticNotificationLayout;

	private ContentSwapLayout mContainer;
	private TransactionListAdapter mTransactionsAdapter;
	private OnItemPickedListener mOnItemPickedListener;
	/**
	 * Id of the last item in the adapter, sent as the BEFORE_TRANSACTION_ID extra; it stays null
	 * until a non-empty list arrives, so the first request carries a null cursor.
	 */
	private String mOldestTransactionId;
	/**
	 * When restored as true after recreation, the next onRefresh call does nothing but clear this
	 * flag, which skips one refresh; onResume clears it directly when the adapter is empty.
	 */
	private boolean mIsChangingConfigurations = false;
	/**
	 * Set true in onNextBatch and cleared by the completed and failed events and by onResume, so
	 * at most one page request is outstanding from scrolling.
	 */
	private boolean mIsFetchingBatch = false;
	private boolean mIsFirstBatchLoaded = false;
	private boolean mAllTransactionsFetched = false;
	private boolean mIsInErrorState = false;
	private int mScheduledCount = 0;
	private int mPendingDepositCount = 0;
    private List<SFStaticNotification> mStaticNotifications;

	// called when the list scrolls, looking to append a new batch
	// when the end is near
	private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// The cast holds because onActivityCreated installs the superslim LayoutManager on
			// this list.
			int lastVisibleItem = ((LayoutManager) recyclerView.getLayoutManager())
				.findLastVisibleItemPosition();

			int totalItemCount = recyclerView.getLayoutManager().getItemCount();

			// All five conditions must hold. For example, with 40 items and item 39 visible, a
			// page is requested; mIsFetchingBatch is then true at once, so later scroll events
			// send no duplicates until a result event clears it.
			if (mIsFirstBatchLoaded && !mIsFetchingBatch && !mAllTransactionsFetched &&
				!mIsInErrorState && (lastVisibleItem >= totalItemCount - 1)) {
				mLoadingView.setVisibility(View.VISIBLE);	
				onNextBatch();
			}
		}
	};

	/**
	 * Called when the user manually pulls down from the list. Initiates
	 * a refresh on the list which goes to fetch any new transactions, rather
	 * than grabbing the next batch (page) of results.
	 */
	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener =
		new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// perform the refresh but don't show the swipe indicator - the user
			// is already pulling down and knows; avoid the double refresh
			TransactionListFragment.this.onRefresh(false);
		}
	};

	private AppBarLayout.OnOffsetChangedListener mOnOffsetChangedListener =
			new AppBarLayout.OnOffsetChangedListener() {
				@Override
				public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
					// only enable refresh if the bar is at the top
					mSwipeRefreshLayout.setEnabled(verticalOffset == 0);
				}
			};

	/**
	 * Called when the user clicks the error view shown while no transactions
	 * are loaded. Shows the progress view and fetches the next batch.
	 */
	private View.OnClickListener mOnBlinderClickListener =
		new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mIsInErrorState is not reset here; onTransactionListRequestCompleted clears it when
			// the fetch succeeds.
			mContainer.showProgress();
			onNextBatch();
		}
	};

	private View.OnClickListener mOnRetryListener =
		new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the error flag first lets scroll paging work again, then the page after
			// mOldestTransactionId is requested again.
			mIsInErrorState = false;
			onNextBatch();
		}
	};

	/**
	 * Listener to intercept when an item in the transactions list is clicked.
	 * Transaction items are either handed to the OnItemPickedListener, if one
	 * is set, or opened in the transaction details page.
	 */
	private OnItemClickListener<SectionedListItem> mItemClickListener =
		new OnItemClickListener<SectionedListItem> () {
		@Override
		public void onItemClick(SectionedListItem item) {
			// Only TransactionListItem clicks do anything; other SectionedListItem kinds are
			// ignored.
			if (item instanceof TransactionListItem) {
				SFTransaction transaction = ((TransactionListItem) item).getData();
				if (mOnItemPickedListener == null) {
					// follow normal navigation to transaction details page
					Intent intent = new Intent(getActivity(), TransactionDetailActivity.class);
					// Passing the transaction object as an extra requires SFTransaction to be
					// Parcelable or Serializable.
					intent.putExtra("com.drabelor.extra.TRANSACTION", transaction);
					startActivity(intent);
				} else {
					mOnItemPickedListener.onItemPicked(transaction);
				}
			}
		}
	};

	/**
	 * Moves the fast scroller thumb whenever the adapter reports a full data change, which
	 * onTransactionsAvailable triggers with notifyDataSetChanged.
	 */
	final RecyclerView.AdapterDataObserver mFastScrollRefreshObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			mFastScroller.refreshScrollbarPosition();
		}
	};

	/**
	 * Factory method.
	 */
	public static TransactionListFragment newInstance() {
		TransactionListFragment fragment = new TransactionListFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.transaction_list, container, false);
		// The root view is a ContentSwapLayout, which switches between the progress, error, empty
		// and main content children.
		mContainer = (ContentSwapLayout) mainView;
        ButterKnife.bind(this, mainView);
		return mainView;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound view references once the view is gone; they are rebound in the next
        // onCreateView.
        ButterKnife.unbind(this);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "TransactionList");

		setHasOptionsMenu(true);

		mListView.setLayoutManager(new LayoutManager(getActivity()));
		mFastScroller.setRecyclerView(mListView);

		mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.goals_blue);

		if (savedInstanceState != null) {
			mIsChangingConfigurations = savedInstanceState.getBoolean(
				PARAM_IS_CHANGING_CONFIGURATIONS);
			mAllTransactionsFetched = savedInstanceState.getBoolean(
				PARAM_ALL_TRANSACTIONS_FETCHED);
			mScheduledCount = savedInstanceState.getInt(PARAM_SCHEDULED_COUNT);
			mPendingDepositCount = savedInstanceState.getInt(PARAM_PENDING_DEPOSIT_COUNT);
		}

		// The adapter is created only while the field is null, so if this same fragment object
		// gets a new view, its earlier items are reattached and the data observer is not
		// registered twice.
		if (mTransactionsAdapter == null) {
			mTransactionsAdapter = new TransactionListAdapter();
			mTransactionsAdapter.registerAdapterDataObserver(mFastScrollRefreshObserver);
		}

		mTransactionsAdapter.setOnClickListener(mItemClickListener);
		mListView.setAdapter(mTransactionsAdapter);

		mListView.addOnScrollListener(mOnScrollListener);
		// A non-empty adapter here means items survived from this object's earlier view, so paging
		// may start without waiting for a bus event.
		if (!mTransactionsAdapter.isEmpty()) {
			// saved state: transactions have been loaded so don't expect OTTO
			mIsFirstBatchLoaded = true;
		}

		// scroll the scheduled view on request
		AppBarLayout.LayoutParams paramsScheduled = (AppBarLayout.LayoutParams)
			mScheduledView.getLayoutParams();
		// SCROLL with ENTER_ALWAYS_COLLAPSED lets the counter bar scroll off with the list and
		// come back only when the list is scrolled back to the top.
		paramsScheduled.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
									   AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
		mScheduledView.setLayoutParams(paramsScheduled);
	
		// scroll the pending deposit view on request
		AppBarLayout.LayoutParams paramsPendingDeposit = (AppBarLayout.LayoutParams)
				mPendingDepositView.getLayoutParams();
		paramsPendingDeposit.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
				AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
		mPendingDepositView.setLayoutParams(paramsPendingDeposit);

		// set counts for pending deposits and scheduled activity (these may not have arrived yet)
		updatePendingDepositView();
		updateScheduledView();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// view loaded; now expand the toolbar by flinging the app bar behavior
		CoordinatorLayout.LayoutParams mainParams = (CoordinatorLayout.LayoutParams)
				mAppBarLayout.getLayoutParams();
		AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) mainParams.getBehavior();
		if(behavior != null) {
			// A fling with a large negative vertical velocity fully expands the app bar; the null
			// child and false consumed flag just feed the behavior's fling handling.
			behavior.onNestedFling(mCoordinatorLayout, mAppBarLayout, null, 0, -10000, false);
		}

		// scroll the list back to the top
		mListView.scrollToPosition(0);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The bus is registered only while resumed, so events posted while paused are not
		// delivered to this fragment.
		BusProvider.getInstance().register(this);

		mAppBarLayout.addOnOffsetChangedListener(mOnOffsetChangedListener);

		// bring the notification banners to the top
		ViewCompat.setElevation(mStaticNotificationLayout, 16.0F);

		// Any completion event sent while paused was missed, so the fetching flag and loading bar
		// are reset here; otherwise scroll paging could stay blocked.
		mIsFetchingBatch = false;
		mLoadingView.setVisibility(View.GONE);
		// With nothing loaded, the first page is fetched behind the progress view. Otherwise a
		// background refresh runs, which a restored mIsChangingConfigurations flag turns into a
		// no-op once.
		if (mTransactionsAdapter.isEmpty()) {
			mContainer.showProgress();
			mIsChangingConfigurations = false;
			onNextBatch();
		} else {
			// we already have some transactions: let's do a background refresh
			onRefresh(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
		mAppBarLayout.removeOnOffsetChangedListener(mOnOffsetChangedListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Records whether the activity is being recreated for a configuration change, so the
		// refresh in the next onResume is skipped.
		outState.putBoolean(
			PARAM_IS_CHANGING_CONFIGURATIONS,
			getActivity().isChangingConfigurations());
		outState.putBoolean(
			PARAM_ALL_TRANSACTIONS_FETCHED,
			mAllTransactionsFetched);
		outState.putInt(PARAM_SCHEDULED_COUNT, mScheduledCount);
		outState.putInt(PARAM_PENDING_DEPOSIT_COUNT, mPendingDepositCount);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.transaction_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_item_refresh:
				onRefresh();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public String getTitle(Activity activity) {
		return activity.getString(R.string.label_activity);
	}

	@Subscribe
	public void onNetworkConnected(NetworkEvent.Connected event) {
		// A refresh with the visible indicator is requested only when no transactions are shown,
		// so reconnecting does not reload a list that is already filled.
		if ((mTransactionsAdapter == null) || mTransactionsAdapter.isEmpty()) {
			onRefresh();
		}
	}

    @Subscribe
    public void onStaticNotificationsAvailable(StaticNotificationEvents.StaticNotificationsAvailable event) {
        // The notifications map values are copied and sorted by SFStaticNotification's natural
        // ordering before the banners are rebuilt.
        mStaticNotifications = new ArrayList<>(event.getNotifications().values());
        Collections.sort(mStaticNotifications);
        updateNotificationsView();
    }

	@Subscribe
	public void onTransactionsAvailable(TransactionEvents.TransactionsAvailableEvent event) {
		// build the sectioned list of transactions for display
		List<SFTransaction> allTransactions = new ArrayList<>(event.getTransactions().values());
		List<SectionedListItem> items =
			TransactionListBuilder.buildTransactionList(getActivity(), allTransactions);
		mTransactionsAdapter.clear();
		mTransactionsAdapter.addAll(items);
		mTransactionsAdapter.notifyDataSetChanged();
		if (mTransactionsAdapter.getItemCount() > 0) {
			// The last adapter item is taken as the oldest transaction and becomes the cursor for
			// the next page; the cast expects that item's data to be an SFTransaction.
			SFTransaction oldestTransaction =
				(SFTransaction) mTransactionsAdapter
					.getItem(mTransactionsAdapter.getItemCount() - 1).getData();
			mOldestTransactionId = oldestTransaction.getId();
			mIsFirstBatchLoaded = true;
		}

		// show the finished list
		mContainer.show(mContentView.getId());
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Subscribe
	public void onTransactionListRequestCompleted(TransactionEvents.TransactionListRequestCompletedEvent
												  event) {
		// A completed page request marks the first batch as loaded even when it brought nothing,
		// so an empty result shows the empty layout instead of the progress view.
		mIsFetchingBatch = false;
		mIsFirstBatchLoaded = true;
		mIsInErrorState = false;

		// if no transactions at all - show that
		if (mTransactionsAdapter.isEmpty()) {
			mContainer.show(R.id.empty_layout);
			mContentView.setEnabled(false);
		} else {
			// keep what we have
			mContainer.show(mContentView.getId());
			mContentView.setEnabled(true);
		}
		mLoadingView.setVisibility(View.GONE);
	}

	/*
	 * Called if fetching a batch of transactions failed.
	 * If we currently have no transactions loaded, show the error view;
	 * otherwise keep the list and offer a retry in a Snackbar.
	 */
	@Subscribe
	public void onTransactionListRequestFailed(TransactionEvents.TransactionListRequestFailedEvent
											   event) {
		// The error flag stops scroll paging until a retry or a refresh. With no cursor yet, the
		// first batch is marked not loaded, so onRefresh then asks for new transactions instead of
		// retrying a page.
		mIsInErrorState = true;
		mIsFetchingBatch = false;
		if (mOldestTransactionId == null) {
			mIsFirstBatchLoaded = false;
		}
		if (mTransactionsAdapter.isEmpty()) {
			mContainer.showError(R.string.error_network_short, mOnBlinderClickListener);
		} else {
			mContainer.show(mContentView.getId());
			// The loading bar is hidden only when a first batch is marked loaded, and the
			// Snackbar's retry action resumes paging from the current cursor.
			if (mIsFirstBatchLoaded) {
				mLoadingView.setVisibility(View.GONE);
			}
			Snackbar.make(mContainer, R.string.error_transaction_list_page_failed, Snackbar.LENGTH_LONG)
					.setAction(R.string.btn_text_retry, mOnRetryListener).show();
		}

		mSwipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Called when the transaction manager determines that there are no more
	 * transactions available in the system.
	 */
	@Subscribe
	public void onTransactionLimitReached(TransactionEvents.TransactionLimitReachedEvent event) {
		// Stops the scroll listener from requesting further pages; the flag is also saved across
		// recreation.
		mAllTransactionsFetched = true;
		mLoadingView.setVisibility(View.GONE);
	}

	@Subscribe
	public void onNewTransactionsRequestCompleted(TransactionEvents.NewTransactionsRequestCompletedEvent
												  event) {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Subscribe
	public void onNewTransactionsRequestFailed(TransactionEvents.NewTransactionsRequestFailedEvent
											   event) {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Subscribe
	public void onScheduledActivityAvailable(ScheduledActivityAvailableEvent event) {
		// The counter shows the number of entries in the scheduled activity collection;
		// updateScheduledView hides the bar when it is zero.
		mScheduledCount =  event.getScheduledActivity().size();
		updateScheduledView();
	}

	@Subscribe
	public void onDepositCountsAvailable(DepositEvents.CountsAvailableEvent event) {
		mPendingDepositCount =  event.getDepositCounts().getPending();
		updatePendingDepositView();
	}

	public void setOnItemPickedListener(OnItemPickedListener listener) {
		// Views are hidden or shown again only at the next update call (onActivityCreated or a
		// count or notification event), not at once.
		mOnItemPickedListener = listener;
	}

	private void onNextBatch() {
		// The fetching flag is set before the service starts, so scroll events arriving before the
		// result cannot send a second request.
		mIsFetchingBatch = true;
		Intent intent = new Intent(getActivity(), TransactionManagerIntentService.class);
		intent.setAction("com.drabelor.action.GET_TRANSACTIONS");
		intent.putExtra("com.drabelor.extra.BEFORE_TRANSACTION_ID", mOldestTransactionId);
		getActivity().startService(intent);
	}

	/**
	 * Example: after a failed page load with items on screen, both flags are true, so a refresh
	 * retries that page; otherwise it requests transactions newer than those held.
	 */
	private void onRefresh(boolean showRefreshIndicator) {
		if (!mIsChangingConfigurations) {
			if (mIsFirstBatchLoaded && mIsInErrorState) {
				// if anything failed already, do that; otherwise, go get new
				// transactions
				onNextBatch();
			} else {
				Intent intent = new Intent(getActivity(), TransactionManagerIntentService.class);
				intent.setAction("com.drabelor.action.GET_NEW_TRANSACTIONS");
				getActivity().startService(intent);
			}

			// if init is due to user swiping down, indicator is not shown and
			// we'll not double-show a refresh indicator
			if (showRefreshIndicator) {
				mSwipeRefreshLayout.setRefreshing(true);
			}

			// When hosted by MainActivity, the host is also refreshed with the current session
			// from SessionManager.
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).refresh(SessionManager.getSession(getActivity()));
			}
		} else {
			// Swallows exactly this one refresh after a configuration change, then allows later
			// refreshes.
			mIsChangingConfigurations = false;
		}
	}

	private void onRefresh() {
		onRefresh(true);
	}

    private void updateNotificationsView() {

        // In picker mode the banners are hidden whatever notifications have arrived.
        if (mOnItemPickedListener != null) {
            mStaticNotificationLayout.setVisibility(View.GONE);
            return;
        }

        if ((mStaticNotifications != null) && (mStaticNotifications.size() > 0)) {

            mStaticNotificationLayout.setVisibility(View.VISIBLE);
            // Old banners are removed before the loop so that each event leaves exactly one banner
            // per notification.
            mStaticNotificationLayout.removeAllViewsInLayout();

            for (final SFStaticNotification notification : mStaticNotifications) {

                // new view
                View notificationBanner = inflateNotificationView(
                    getActivity(), mStaticNotificationLayout, notification);

                // The loop variable is final, so each banner's listener opens
                // StaticNotificationActivity with its own notification.
                notificationBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),
                            StaticNotificationActivity.class);
                        intent.putExtra("NOTIFICATION", notification);
                        startActivity(intent);
                    }
                });

                mStaticNotificationLayout.addView(notificationBanner);
            }
            mStaticNotificationLayout.invalidate();
        } else {
            mStaticNotificationLayout.setVisibility(View.GONE);
        }
    }

    private View inflateNotificationView(Context context, ViewGroup parent, SFStaticNotification notification) {

        // inflate the view
        TextView bannerView = (TextView) LayoutInflater.from(context).inflate(R.layout.static_notification_banner, parent, false);

        // Backgrounds, colors and icons are read from theme attributes, so the banners follow the
        // current theme.
        int bankginfo = ThemeUtils.getResId(context, R.attr.bannerBkgInfo);
        int bkgwarning  = ThemeUtils.getResId(context, R.attr.bannerBkgWarning);
        int bkgcritical  = ThemeUtils.getResId(context, R.attr.bannerBkgCritical);

        int textColorInfo  = ThemeUtils.getColor(context, R.attr.bannerTextColorInfo);
        int textColorWarning  = ThemeUtils.getColor(context, R.attr.bannerTextColorWarning);
        int textColorCritical  = ThemeUtils.getColor(context, R.attr.bannerTextColorCritical);

        int iconInfo = ThemeUtils.getResId(context, R.attr.bannerIconInfo);
        int iconWarning = ThemeUtils.getResId(context, R.attr.bannerIconWarning);
        int iconCritical = ThemeUtils.getResId(context, R.attr.bannerIconCritical);

        // set the text from the notification
        bannerView.setText(notification.getSubject());

        // style the view by notification level
        switch (notification.getLevel()) {

            // Each level sets a background, a text color and an icon in the end (right) drawable
            // slot; a level with no case keeps the layout's default styling.
            case INFO:
                bannerView.setBackgroundResource(bankginfo);
                bannerView.setTextColor(textColorInfo);
                bannerView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconInfo, 0);
                break;

            case WARNING: {
                bannerView.setBackgroundResource(bkgwarning);
                bannerView.setTextColor(textColorWarning);
                bannerView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconWarning, 0);
            }
            break;

            case CRITICAL: {
                bannerView.setBackgroundResource(bkgcritical);
                bannerView.setTextColor(textColorCritical);
                bannerView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconCritical, 0);
            }
            break;
        }

        // The subject also serves as the accessibility description, and the tag keeps the
        // notification on the banner view.
        bannerView.setContentDescription(notification.getSubject());
        bannerView.setTag(notification);

        return bannerView;
    }

	/**
	 * The count text is set even when the bar is then hidden for a zero count.
	 */
	private void updateScheduledView() {
		if (mOnItemPickedListener != null) {
			mScheduledView.setVisibility(View.GONE);
		} else {
			// set count and hide if necessary
			mScheduledCountView.setText(String.valueOf(mScheduledCount));
			if (mScheduledCount > 0) {
				mScheduledView.setVisibility(View.VISIBLE);
			} else {
				mScheduledView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Mirrors updateScheduledView for the pending deposit count delivered by
	 * onDepositCountsAvailable.
	 */
	private void updatePendingDepositView() {
		if (mOnItemPickedListener != null) {
			mPendingDepositView.setVisibility(View.GONE);
		} else {
			// set count and hide if necessary
			mPendingDepositCountView.setText(String.valueOf(mPendingDepositCount));
			if (mPendingDepositCount > 0) {
				mPendingDepositView.setVisibility(View.VISIBLE);
			} else {
				mPendingDepositView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Bound by ButterKnife in onCreateView to the scheduled counter bar; it opens
	 * ScheduledActivity without extras.
	 */
	@OnClick(R.id.show_scheduled_activity)
	protected void onScheduledActivityClick() {
		Intent intent = new Intent(getActivity(), ScheduledActivity.class);
		startActivity(intent);
	}
}
