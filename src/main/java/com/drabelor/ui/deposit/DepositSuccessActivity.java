/*
 * Shown after a deposit is accepted: it logs a screen view, shows a success message in the
 * fragment from the layout, clears the stored check deposit once the session is ready, and returns
 * to the main activity. The message comes from the intent extra, or from a default string when the
 * extra is empty, and is set on every onResumeFragments. Back, the home button and the fragment's
 * submit click, which arrives over the bus while resumed, all go through onFinish.
 */
package com.drabelor.ui.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.session.Session;
import com.drabelor.ui.MainActivity;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

/**
 * The class handles displaying to the user that their deposit has been accepted.
 */
public class DepositSuccessActivity extends SecureBaseFragmentActivity {

    /**
     * Extra key for the success message, which the fragment renders as HTML;
     * DepositConfirmFragment fills it.
     */
    public static final String EXTRA_MESSAGE = "com.drabelor.extra.MESSAGE";

    private DepositSuccessFragment mDepositSuccessFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.with(this).screen("", "DepositResponse");

        setContentView(R.layout.deposit_success);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is declared in the layout and has no arguments, so its message comes from
        // onResumeFragments.
        mDepositSuccessFragment =
                (DepositSuccessFragment) fragmentManager
                        .findFragmentById(R.id.deposit_success_fragment);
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
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Get the incoming intent and determine what to show in the fragment.
        final Intent intent = getIntent();
        final String message = intent.getStringExtra(EXTRA_MESSAGE);

        String defaultSuccessMessage;
        // A missing or empty extra falls back to the default string.
        if (TextUtils.isEmpty(message)) {
            defaultSuccessMessage = getString(R.string.rdc_default_success_message);
        } else {
            defaultSuccessMessage = message;
        }
        // Runs on every resume; setMessage skips text equal to what is already shown.
        mDepositSuccessFragment.setMessage(defaultSuccessMessage);
    }

    @Override
    protected void onSessionReady(Session session) {
        super.onSessionReady(session);

        // Clear out the previous check deposit.
        session.getSessionData().setCheckDeposit(null);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the main activity rather than the previous screen.
        onFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                onFinish();
                handled = true;
                break;
            default:
                // Unhandled items return false instead of going to the superclass.
                handled = false;
                break;
        }

        return handled;
    }


    @Subscribe
    public void onFragmentItemClick(FragmentItemClicked event) {
        // Only submit_button clicks lead anywhere.
        switch (event.getItemId()) {
            case R.id.submit_button:
                onFinish();
                break;
        }
    }

    private void onFinish() {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // cleared and it comes to the front; this activity also finishes itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
