/*
 * Builds a menu of ways to move money in a recycler list and opens the matching screen when an
 * entry is tapped. onCreateContentView inflates the layout and keeps the list view.
 * onActivityCreated creates the adapter once, fills it with five entries only while it is empty,
 * and then attaches it. While resumed, the fragment listens on the event bus, so an
 * account-features event can remove the instant-transfer and deposit entries. A tap is routed by
 * the entry's resource id through a switch that builds the Intent to launch.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;
import com.drabelor.adapter.OnItemClickListener;
import com.drabelor.data.SFAccountFeature;
import com.drabelor.event.BusProvider;
import com.drabelor.event.UserEvents;
import com.drabelor.ui.deposit.DepositAmountActivity;
import com.drabelor.ui.external_accounts.LinkedAccountTransferActivity;
import com.drabelor.ui.instant.InstantTransferActivity;
import com.drabelor.ui.payments.PaymentWizardActivity;
import com.drabelor.util.CameraUtils;
import com.drabelor.widget.DrawerListFragment;
import com.drabelor.widget.MoveMoneyAdapter;
import com.drabelor.widget.MoveMoneyListItem;
import com.drabelor.widget.RecyclerListView;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

/**
 * The Move Money menu of options that allow the user to move money.
 */
public class MoveMoneyFragment extends BaseFragment implements DrawerListFragment {
    /**
     * Created once per fragment instance and reused if onActivityCreated runs again, so entries
     * removed by onAccountFeaturesAvailable stay removed.
     */
    private MoveMoneyAdapter mAdapter;
    private RecyclerListView mRecyclerView;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_recyclerlistview_fragment, container, false);
        mRecyclerView = (RecyclerListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("", "MoveMoneyList");

        if (mAdapter == null) {
            mAdapter = new MoveMoneyAdapter();
            mAdapter.setOnClickListener(mOnItemClickListener);
        }

        // The emptiness check keeps a reused adapter from getting a second copy of the five
        // entries; only a fresh adapter is filled.
        if (mAdapter.isEmpty()) {
            mAdapter.add(new MoveMoneyListItem(getActivity(),
                    R.id.move_money_item_instant, R.drawable.instant,
                    R.string.move_money_menu_instant, R.string.move_money_menu_instant_description));
            mAdapter.add(new MoveMoneyListItem(getActivity(),
                    R.id.move_money_item_check, R.drawable.mail_check,
                    R.string.move_money_menu_check,
                    R.string.move_money_menu_check_description));
            mAdapter.add(new MoveMoneyListItem(getActivity(),
                    R.id.move_money_item_bills, R.drawable.pay_bills,
                    R.string.move_money_menu_bills,
                    R.string.move_money_menu_bills_description));
            mAdapter.add(new MoveMoneyListItem(getActivity(),
                    R.id.move_money_item_external, R.drawable.external_transfer,
                    R.string.move_money_menu_external,
                    R.string.move_money_menu_external_description));
            mAdapter.add(new MoveMoneyListItem(getActivity(),
                    R.id.move_money_item_deposit, R.drawable.deposit,
                    R.string.move_money_menu_deposit,
                    R.string.move_money_menu_deposit_description));
        }

        mRecyclerView.setAdapter(mAdapter);
        hideBlinder();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so feature events posted while paused never
        // reach this fragment. Because onResume follows onActivityCreated, mAdapter is already
        // built when the handler runs.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public String getTitle(Activity activity) {
        return activity.getString(R.string.label_payments);
    }

    private OnItemClickListener<MoveMoneyListItem> mOnItemClickListener =
            new OnItemClickListener<MoveMoneyListItem>() {
                @Override
                public void onItemClick(MoveMoneyListItem item) {
                    Intent intent = null;

                    // Matches the id passed as the second argument to each MoveMoneyListItem; an
                    // id with no case leaves intent null, and nothing is launched.
                    switch (item.getResId()) {
                        case R.id.move_money_item_instant:
                            intent = new Intent(getActivity(), InstantTransferActivity.class);
                            break;
                        case R.id.move_money_item_check:
                            intent = new Intent(getActivity(), PaymentWizardActivity.class);
                            // The check and bills entries open the same PaymentWizardActivity and
                            // differ only in this extra: 1 for check, 0 for bills.
                            intent.putExtra("com.drabelor.extra.CONTACT_TYPE", 1);
                            break;
                        case R.id.move_money_item_bills:
                            intent = new Intent(getActivity(), PaymentWizardActivity.class);
                            intent.putExtra("com.drabelor.extra.CONTACT_TYPE", 0);
                            break;
                        case R.id.move_money_item_external:
                            intent = new Intent(getActivity(), LinkedAccountTransferActivity.class);
                            break;
                        case R.id.move_money_item_deposit:
                            intent = new Intent(getActivity(), DepositAmountActivity.class);
                            break;
                    }

                    if (intent != null) {
                        getActivity().startActivity(intent);
                    }
                }
            };

    @Subscribe
    public void onAccountFeaturesAvailable(UserEvents.AccountFeaturesAvailableEvent event) {
        SFAccountFeature c2c = event.getAccountFeature("c2c");
        SFAccountFeature rdc = event.getAccountFeature("RDC");

        // A disabled "c2c" feature removes the instant-transfer entry.
        if (!c2c.isEnabled()) {
            mAdapter.removeItemById(R.id.move_money_item_instant);
        }

        // The deposit entry is dropped when "RDC" is disabled or the device has no camera; the
        // camera check runs only when RDC is enabled.
        if (!rdc.isEnabled() || !CameraUtils.hasCamera(getActivity())) {
            mAdapter.removeItemById(R.id.move_money_item_deposit);
        }
    }
}
