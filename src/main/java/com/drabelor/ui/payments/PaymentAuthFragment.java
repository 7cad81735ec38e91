/*
 * Hosts an AuthCodeFragment as a child and drives it from bus events. The child is created or
 * restored in onActivityCreated and kept across recreation through the child fragment manager's
 * saved state. It shows progress when a code is entered and is reset when the payment request
 * fails. Events arrive only between onResume and onPause.
 */
package com.drabelor.ui.payments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;
import com.drabelor.event.AuthCodeEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentEvents;
import com.drabelor.ui.AuthCodeFragment;
import com.squareup.otto.Subscribe;

public class PaymentAuthFragment extends Fragment {

    private static final String AUTH_CODE_FRAGMENT = "AUTH_CODE_FRAGMENT";

    private AuthCodeFragment mAuthCodeFragment;

    public PaymentAuthFragment() {}

    public static PaymentAuthFragment newInstance() {
        return new PaymentAuthFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_auth_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        instantiateFragments(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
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

        // Saves a reference to the child so that instantiateFragments gets back the same instance
        // after recreation; putFragment throws IllegalStateException if the child is not in this
        // fragment manager.
        getChildFragmentManager().putFragment(outState, AUTH_CODE_FRAGMENT, mAuthCodeFragment);
    }

    /*
    BUS LISTEN
     */

    @Subscribe
    public void onAuthCodeEntered(AuthCodeEvents.CodeEntered event) {
        // Both handlers rely on the child already being set, which holds because
        // instantiateFragments runs in onActivityCreated, before onResume registers on the bus.
        mAuthCodeFragment.showProgress();
    }

    @Subscribe
    public void onPaymentRequestFailed(PaymentEvents.PaymentCreateRequestFailedEvent event) {
        mAuthCodeFragment.reset();
    }

    /*
    HELPER METHODS
     */

    private void instantiateFragments(Bundle savedInstanceState) {
        FragmentManager fm = getChildFragmentManager();
        // A restored instance is used first and a new one only when none was found, and the child
        // is added only when it is not already attached, so recreation never puts a second child
        // in the container.
        if (savedInstanceState != null) {
            mAuthCodeFragment = (AuthCodeFragment) fm.getFragment(savedInstanceState, AUTH_CODE_FRAGMENT);
        }

        if (mAuthCodeFragment == null) {
            mAuthCodeFragment = AuthCodeFragment.newInstance();
        }

        if (!mAuthCodeFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.auth_code_fragment, mAuthCodeFragment, AUTH_CODE_FRAGMENT);
            transaction.commit();
        }
    }
}
