/*
 * Hosts the deposit-amount screen: it lays out the amount fragment and a blinder fragment that
 * covers the screen until balances load. On resume it registers on the bus and asks a service for
 * balances unless a balance was already received, and on pause it unregisters. While registered,
 * balance events decide whether the disabled notice shows and whether the blinder finishes or
 * shows a network error. Tapping the blinder retries the same request.
 */
package com.drabelor.ui.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFBalances;
import com.drabelor.data.SFCheckDeposit;
import com.drabelor.event.BalanceEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.ui.BlinderFragment;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

public class DepositAmountActivity extends SecureBaseFragmentActivity {

    private DepositAmountFragment mDepositAmountFragment;
    private BlinderFragment mBlinderFragment;
    private SFBalances mBalances;
    private View mDisabledView;
    /**
     * This is the retry path after a failed balance load: the blinder shows its spinner again,
     * then the same service request as in onResume is sent.
     */
    private final View.OnClickListener mOnBlinderClickListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            mBlinderFragment.showProgress();
            fetchBalances();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.with(this).screen("", "DepositAmount");

        setContentView(R.layout.deposit_amount);

        setSupportActionBar(R.id.toolbar);

        mDepositAmountFragment = (DepositAmountFragment) getSupportFragmentManager()
                .findFragmentById(R.id.deposit_amount_fragment);

        // LinkMovementMethod makes link spans in the error message respond to taps; without it
        // they would render but do nothing.
        mDisabledView = findViewById(R.id.deposit_disabled);
        ((TextView) mDisabledView.findViewById(R.id.error_message))
                .setMovementMethod(LinkMovementMethod.getInstance());

        mBlinderFragment = (BlinderFragment) getSupportFragmentManager()
                .findFragmentById(R.id.blinder_fragment);
        mBlinderFragment.setOnBlinderClickListener(mOnBlinderClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.register(this);
        // Balances are kept in this field across pause and resume, so a request goes out only
        // until a balance event has arrived; after that, resuming just uncovers the screen.
        if (mBalances == null) {
            fetchBalances();
        } else {
            mBlinderFragment.hide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, bus events are not delivered to this activity.
        BusProvider.unregister(this);
    }

    @Override
    protected void onSessionReady(Session session) {
        super.onSessionReady(session);
        // Each time the session becomes ready, the session's check deposit is replaced by a new
        // SFCheckDeposit, so the deposit flow starts from a fresh object.
        session.getSessionData().setCheckDeposit(new SFCheckDeposit());
    }

    @Subscribe
    public void onBalancesAvailable(BalanceEvents.BalancesAvailableEvent event) {
        mBalances = event.getBalances();
        // A negative available balance shows the deposit-disabled notice, and zero or a positive
        // balance hides it.
        if (mBalances.getAvailable().isNegative()) {
            mDisabledView.setVisibility(View.VISIBLE);
        } else {
            mDisabledView.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onBalanceRequestCompleted(BalanceEvents.BalancesRequestCompleted event) {
        // On success the blinder finishes its progress; on failure it stays up with a short
        // network error, which the blinder click listener lets the user retry.
        if (event.isSuccess()) {
            mBlinderFragment.finishProgress();
        } else {
            mBlinderFragment.showMessage(R.string.error_network_short);
        }
    }

    private void fetchBalances() {
        Intent intent = new Intent(this, UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_BALANCES");
        // Every call, including retries from the blinder, sends the ignore-rate-limit extra set to
        // true.
        intent.putExtra("com.drabelor.extra.IGNORE_RATE_LIMIT", true);
        startService(intent);
    }
}
