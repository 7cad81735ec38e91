/*
 * Dialog that breaks the safe-to-spend figure into available, scheduled-bills and goals amounts,
 * with a label counting unarchived goals. Views are looked up in onCreateView, and balances arrive
 * through bus events only while the dialog is resumed. The last balances shown are saved to the
 * instance state and restored in onActivityCreated, so a recreated dialog shows them before the
 * next event. setBalances is the single path that fills the amount fields, and it ignores null or
 * unchanged input.
 */
package com.drabelor.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFBalances;
import com.drabelor.event.BalanceEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ThemeUtils;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

public class SafeToSpendHomeFragment extends DialogFragment {

    /**
     * Bundle key under which mBalances is parcelled across recreation.
     */
    private static final String PARAM_BALANCES = "BALANCES";

    private TextView mAvailableBalance;
    private TextView mScheduledBalance;
    private TextView mGoalsBalance;
    private TextView mGoalsBalanceLabel;
    private TextView mSafeToSpendBalance;

    /**
     * The last balances drawn, used both to skip redundant redraws and for saved state.
     */
    private SFBalances mBalances;

    public SafeToSpendHomeFragment() {
        // Required empty public constructor
    }

    public static SafeToSpendHomeFragment newInstance() {
        return new SafeToSpendHomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog has no title and uses the Holo light min-width dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.safe_to_spend_home_fragment, container, false);

        mAvailableBalance = (TextView) v.findViewById(R.id.available_balance);
        mScheduledBalance = (TextView) v.findViewById(R.id.scheduled_balance);
        mGoalsBalance = (TextView) v.findViewById(R.id.goals_balance);
        mGoalsBalanceLabel = (TextView) v.findViewById(R.id.goals_balance_label);
        mSafeToSpendBalance = (TextView) v.findViewById(R.id.safe_to_spend_balance);

        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Both the back key and a tap outside the dialog dismiss it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Records a screen view with an empty category and the name "SafeToSpend".
        Analytics.with(getActivity()).screen("", "SafeToSpend");

        // Only a recreated dialog has saved state; a first open waits for a bus event.
        if (savedInstanceState != null) {
            // This runs after onCreateView, so the text views that setBalances writes already
            // exist.
            setBalances((SFBalances) savedInstanceState.getParcelable(PARAM_BALANCES));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events posted while the dialog is paused are not received.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This may store null if no balance ever arrived.
        outState.putParcelable(PARAM_BALANCES, mBalances);
    }

    @Subscribe
    public void onBalancesAvailable(BalanceEvents.BalancesAvailableEvent e) {
        // setBalances itself ignores a null balance.
        setBalances(e.getBalances());
    }

    @Subscribe
    public void onGoalsAvailable(GoalsEvents.GoalsListAvailableEvent e) {
        // TODO:  maybe show the goal summary instead?
        int count = e.getUnarchivedGoals().size();
        // The plural resource chooses its form from count, which is also substituted into the
        // text, so 1 and 3 can get different wording.
        mGoalsBalanceLabel.setText(getResources().getQuantityString(R.plurals.sts_goals_count,
                count, count));
    }

    @DebugLog
    public void setBalances(final SFBalances balances) {
        // Receiving the same balances again is a no-op, and null keeps the previous display.
        if (balances != null && !balances.equals(mBalances)) {
            mBalances = balances;

            SFAmount available = balances.getAvailable();
            mAvailableBalance.setText(available.format(true));
            mAvailableBalance.setContentDescription(available.getContentDescription());

            SFAmount scheduled = balances.getBills();
            // Zero amounts use the secondary text colour and non-zero ones the debit colour; the
            // available and safe-to-spend figures keep the colour set in the layout.
            if (scheduled.isZero()) {
                mScheduledBalance.setTextColor(ThemeUtils.getColor(getActivity(),
                        R.attr.textColorSecondary));
            } else {
                mScheduledBalance.setTextColor(ThemeUtils.getColor(getActivity(),
                        R.attr.textColorDebit));
            }
            mScheduledBalance.setText(scheduled.format(true));
            mScheduledBalance.setContentDescription(scheduled.getContentDescription());

            SFAmount goals = balances.getGoals();
            if (goals.isZero()) {
                mGoalsBalance.setTextColor(ThemeUtils.getColor(getActivity(),
                        R.attr.textColorSecondary));
            } else {
                mGoalsBalance.setTextColor(ThemeUtils.getColor(getActivity(),
                        R.attr.textColorDebit));
            }
            mGoalsBalance.setText(goals.format(true));
            mGoalsBalance.setContentDescription(goals.getContentDescription());

            SFAmount sts = balances.getSafeToSpend();
            mSafeToSpendBalance.setText(sts.format(true));
            mSafeToSpendBalance.setContentDescription(sts.getContentDescription());
        }
    }
}
