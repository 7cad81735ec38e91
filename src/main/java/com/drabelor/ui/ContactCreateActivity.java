/*
 * Hosts one contact-creation form in a single container, chosen by EXTRA_CONTACT_TYPE as instant,
 * check or company, and returns the created contact to the caller. The result stays
 * RESULT_CANCELED until a ContactCreateRequestCompletedEvent arrives on the bus, which sets
 * RESULT_OK with the contact in EXTRA_CONTACT and finishes. On recreation the saved fragment is
 * reattached instead of building a new one. Bus events are received only between onResume and
 * onPause.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentContactEvents;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

public class ContactCreateActivity extends SecureBaseFragmentActivity {
    public static final int CONTACT_TYPE_INSTANT = 0;
    public static final int CONTACT_TYPE_CHECK = 1;
    public static final int CONTACT_TYPE_COMPANY = 2;

    public static final String EXTRA_CONTACT_TYPE =
            "com.drabelor.extra.CONTACT_TYPE";
    public static final String EXTRA_CONTACT =
            "com.drabelor.extra.CONTACT";
    private static final String CURRENT_FRAGMENT =
            "com.drabelor.contact.CURRENT_FRAGMENT";

    private Zapper mZapper;
    private int mContactType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        mZapper = new Zapper.Builder(this, R.layout.zap_error)
                .build();

        // The fragment stored by putFragment in onSaveInstanceState is fetched back under the same
        // key, so the form already on screen is kept.
        if (savedInstanceState != null) {
            mContactType = savedInstanceState.getInt(EXTRA_CONTACT_TYPE);
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

            tx.replace(R.id.fragment_container,
                    getSupportFragmentManager().getFragment(savedInstanceState, CURRENT_FRAGMENT));
            tx.commit();
        } else {
            // A missing extra defaults to the instant form; a value outside the three constants
            // adds no fragment, and the transaction commits empty.
            mContactType = getIntent().getIntExtra(EXTRA_CONTACT_TYPE, CONTACT_TYPE_INSTANT);
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

            switch (mContactType) {
                case CONTACT_TYPE_INSTANT:
                    tx.replace(R.id.fragment_container, new ContactCreateInstantFragment());
                    break;
                case CONTACT_TYPE_CHECK:
                    tx.replace(R.id.fragment_container, new ContactCreateCheckFragment());
                    break;
                case CONTACT_TYPE_COMPANY:
                    tx.replace(R.id.fragment_container, new ContactCreateCompanyFragment());
                    break;
            }

            tx.commit();
        }

        // Set up front so leaving without a completed event reports a cancel.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as a boxed Integer, which getInt reads back on restore.
        outState.putSerializable(EXTRA_CONTACT_TYPE, mContactType);
        getSupportFragmentManager().putFragment(outState, CURRENT_FRAGMENT,
                getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Subscribe
    public void onContactCreated(PaymentContactEvents.ContactCreateRequestCompletedEvent event) {
        Intent result = new Intent();

        result.putExtra(EXTRA_CONTACT, event.getRemoteContact());

        setResult(RESULT_OK, result);
        finish();
    }

    @Subscribe
    public void onContactCreateFailed(PaymentContactEvents.ContactCreateRequestFailedEvent event) {
        // Each failure is shown through the Zapper built in onCreate, and the activity stays open
        // so the form can be submitted again.
        switch (event.getResponseCode()) {
            case -1:
                // No network response
                mZapper.zap(R.string.error_network_short);
                break;
            case 409:
                // Duplicate contact
                mZapper.zap(R.string.payment_contact_error_duplicate);
                break;
            default:
                mZapper.zap(R.string.contact_error);
                break;
        }
    }
}
