/*
 * Shows the user's scheduled payments and linked-account transfers as a list with a blinder
 * overlay, pull-to-refresh and an empty view. Loading starts intent services for next payments,
 * linked accounts and balances, and the results come back as events on the shared bus while the
 * fragment is resumed. Two finished flags are cleared in loadData() and set again by each
 * completion or failure event. They keep a second load from starting while one is running, and
 * they keep the refresh spinner on until both sources have answered. The list itself is rebuilt
 * only from ScheduledActivityAvailableEvent, and tapping a row opens the matching payment or
 * transfer screen.
 */
package com.drabelor.ui.scheduled;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.drabelor.R;
import com.drabelor.adapter.HeaderArrayListAdapter;
import com.drabelor.adapter.ScheduledActivityListBuilder;
import com.drabelor.data.SFLinkedAccountTransfer;
import com.drabelor.data.SFPayment;
import com.drabelor.data.SFPaymentRequest;
import com.drabelor.data.SFScheduledActivity;
import com.drabelor.event.BusProvider;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.event.LinkedAccountEvents;
import com.drabelor.event.PaymentEvents;
import com.drabelor.event.ScheduledActivityAvailableEvent;
import com.drabelor.service.LinkedAccountManagerIntentService;
import com.drabelor.service.PaymentManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.BlinderFragment;
import com.drabelor.widget.DrawerListFragment;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ScheduledActivityListFragment extends Fragment implements DrawerListFragment {

    /* ---------- Constants ---------- */

    private static final String PARAM_IS_CHANGING_CONFIGURATIONS =
            "com.drabelor.IS_CHANGING_CONFIGURATIONS";

    private BlinderFragment mBlinderFragment;
    private HeaderArrayListAdapter mListAdapter;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mEmptyView;
    /**
     * Restored from saved state; when true, the next refresh skips loading once and then clears
     * it.
     */
    private boolean mIsChangingConfigurations;

    // flags for determining whether all transaction sources have finished
    // loading.
    private boolean mIsTransferRequestFinished = true;
    /**
     * Both start true so the first loadData() call can run; a flag is false only while its request
     * is outstanding.
     */
    private boolean mIsPaymentRequestFinished = true;

    public static ScheduledActivityListFragment newInstance() {
        return new ScheduledActivityListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scheduled_activity_list, container, false);

        // The child fragment manager restores the blinder after recreation, so an existing one is
        // reused and a new one is made only when none is found.
        FragmentManager fm = getChildFragmentManager();
        mBlinderFragment = (BlinderFragment) fm.findFragmentById(R.id.blinder_container);
        if (mBlinderFragment == null) {
            mBlinderFragment = BlinderFragment.newInstance();
        }
        // The listener is set even on a reused blinder so that its clicks reach this fragment
        // instance, and the blinder is added only when it is not already attached.
        mBlinderFragment.setOnBlinderClickListener(mOnBlinderClickListener);
        if (!mBlinderFragment.isAdded()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.blinder_container, mBlinderFragment);
            ft.commit();
        }

        mListView = (ListView) view.findViewById(android.R.id.list);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.goals_blue);

        mEmptyView = view.findViewById(android.R.id.empty);
        // The empty view's button is the only control wired here; its click is posted to the bus
        // as FragmentItemClicked rather than handled in this fragment.
        mEmptyView.findViewById(R.id.new_payment_transfer).setOnClickListener(mOnClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "ScheduledList");
        setHasOptionsMenu(true);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // The adapter is kept in a field and reused when it already exists, so rows built earlier
        // show at once; the blinder is hidden in that case because there is data to show.
        if (mListAdapter == null) {
            mListAdapter = new HeaderArrayListAdapter(getActivity());
        }
        mListView.setAdapter(mListAdapter);
        if (!mListAdapter.isEmpty()) {
            mBlinderFragment.hide();
        }

        // The restored flag is consumed by the next onRefresh(), which onResume() calls right
        // after.
        if (savedInstanceState != null) {
            mIsChangingConfigurations = savedInstanceState
                    .getBoolean(PARAM_IS_CHANGING_CONFIGURATIONS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before onRefresh() subscribes this fragment before the services it starts
        // can post their results.
        BusProvider.getInstance().register(this);

        onRefresh();                                    // load data
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        // Results posted while paused are missed, so let the refresh in onResume() load again.
        mIsPaymentRequestFinished = true;
        mIsTransferRequestFinished = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records whether the activity is being torn down for a configuration change;
        // onActivityCreated() reads it back.
        outState.putBoolean(PARAM_IS_CHANGING_CONFIGURATIONS, getActivity()
                .isChangingConfigurations());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.transaction_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // A menu refresh goes through the same path as resume, so it shows the spinner and
            // starts nothing while a load is running.
            case R.id.menu_item_refresh:
                onRefresh();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public String getTitle(Activity activity) {
        return activity.getString(R.string.label_scheduled);
    }

    /**
     * Handles when scheduled activity is available.
     */
    @Subscribe
    public void onScheduledActivityAvailable(ScheduledActivityAvailableEvent event) {
        // Only the values of the event's map are kept, and the builder turns them into the
        // adapter's rows, replacing the previous contents.
        List<SFScheduledActivity> scheduled = new ArrayList<>(event.getScheduledActivity().values());

        mListAdapter.clear();
        mListAdapter.addAll(ScheduledActivityListBuilder.buildScheduledActivityList(getActivity(),
                scheduled));

        // The empty view with its new-payment button is shown only when the builder produced no
        // rows.
        mEmptyView.setVisibility(mListAdapter.isEmpty() ? View.VISIBLE : View.GONE);

        // Both the blinder progress and the pull spinner end here, even if the flags still show a
        // source as running.
        mBlinderFragment.finishProgress();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Subscribe
    public void onNextPaymentsRequestComplete(PaymentEvents.NextPaymentsRequestCompleteEvent event) {
        mIsPaymentRequestFinished = true;
        onNewResultsAvailable();
    }

    @Subscribe
    public void onNextPaymentsRequestFailed(PaymentEvents.NextPaymentsRequestFailedEvent event) {
        // Failure counts as finished too, so a failed request cannot leave the spinner running or
        // block later loads.
        mIsPaymentRequestFinished = true;
        onNewResultsAvailable();
    }

    @Subscribe
    public void onLinkedAccountsRequestComplete(LinkedAccountEvents.LinkedAccountListRequestCompleteEvent event) {
        // Linked-account results mark the transfer source finished; the spinner stops only once
        // the payment source is done as well.
        mIsTransferRequestFinished = true;
        onNewResultsAvailable();
    }

    @Subscribe
    public void onLinkedAccountsRequestFailed(LinkedAccountEvents.LinkedAccountListRequestFailedEvent event) {
        mIsTransferRequestFinished = true;
        onNewResultsAvailable();
    }

    /**
     * If a load is already running, this refresh starts nothing new, because loadData() is guarded
     * by the finished flags.
     */
    @Subscribe
    public void onPaymentCreated(PaymentEvents.PaymentCreateRequestCompletedEvent event) {
        // a new payment was made so the list is now stale
        onRefresh();
    }

    /**
     * Starts the payment, linked account and user services to fetch new data, unless a
     * previous request is still running.
     */
    private void loadData() {
        // The three requests start only when both flags are true. For example, if a menu refresh
        // comes after onResume() started a load but before either result arrives, it finds both
        // flags false and does nothing. The balances request has no flag, so its result never
        // affects the spinner or this guard.
        if (mIsPaymentRequestFinished && mIsTransferRequestFinished) {
            mIsPaymentRequestFinished = false;
            mIsTransferRequestFinished = false;

            Intent intent = new Intent(getActivity(), PaymentManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_NEXT_PAYMENTS");
            getActivity().startService(intent);

            intent = new Intent(getActivity(), LinkedAccountManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_LINKED_ACCOUNTS");
            getActivity().startService(intent);

            intent = new Intent(getActivity(), UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_BALANCES");
            getActivity().startService(intent);
        }
    }

    /**
     * Similar to onRefresh() except handles being called in a pull-to-refresh situation.
     */
    private void onRefresh(boolean isSwipeRefresh) {
        // After a configuration-change restore, the first refresh only clears the flag, so it
        // neither shows the spinner nor loads; later calls load normally.
        if (!mIsChangingConfigurations) {
            // A swipe gesture already shows the layout's indicator, so it is turned on here only
            // for menu and resume refreshes.
            if (!isSwipeRefresh) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            loadData();
        } else {
            mIsChangingConfigurations = false;
        }
    }

    /**
     * Called by the refresh action in the action bar or when the fragment is in focus to grab more
     * recent data.
     */
    private void onRefresh() {
        onRefresh(false);
    }

    // method triggered as each data fragment finishes returning data
    private void onNewResultsAvailable() {
        // Called after each source finishes; while one source is still pending, the spinner stays
        // on.
        if (mIsPaymentRequestFinished && mIsTransferRequestFinished) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /* ---------- Listeners ---------- */

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Passes true because the pull gesture has already started the spinner.
                    ScheduledActivityListFragment.this.onRefresh(true);
                }
            };

    private View.OnClickListener mOnBlinderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A load is attempted only when a session exists, and this path calls loadData()
            // directly, bypassing the configuration-change check and the swipe spinner.
            Session session = SessionManager.getSession(getActivity());
            if (session != null) {
                mBlinderFragment.showProgress();
                loadData();
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only rows of view type 1 are cast to SFScheduledActivity and open a detail screen;
            // taps on other rows are ignored.
            if (mListAdapter.getItemViewType(position) == 1) {
                SFScheduledActivity item = (SFScheduledActivity)
                        mListAdapter.getItem(position).getData();
                switch (item.getType()) {
                    // Payments go to ScheduledPaymentActivity with both the payment and its
                    // request as extras.
                    case PAYMENT:
                        SFPayment payment = (SFPayment) item;
                        SFPaymentRequest request = payment.getPaymentRequest();

                        Intent intent = new Intent(getActivity(),
                                ScheduledPaymentActivity.class);
                        intent.putExtra("com.drabelor.extra.PAYMENT", payment);
                        intent.putExtra("com.drabelor.extra.PAYMENT_REQUEST", request);
                        startActivity(intent);
                        break;

                    case TRANSFER:
                        // Transfers go to ScheduledLinkedAccountTransferActivity, which throws if
                        // this extra is missing.
                        SFLinkedAccountTransfer transfer = (SFLinkedAccountTransfer) item;
                        intent = new Intent(getActivity(), ScheduledLinkedAccountTransferActivity.class);
                        intent.putExtra(ScheduledLinkedAccountTransferActivity.EXTRA_TRANSFER, transfer);
                        startActivity(intent);
                        break;
                }
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.new_payment_transfer:
                    // The click is broadcast rather than handled, leaving navigation to whichever
                    // subscriber handles FragmentItemClicked.
                    BusProvider.getInstance().post(new FragmentItemClicked(R.id.new_payment_transfer));
                    break;
            }
        }
    };
}
