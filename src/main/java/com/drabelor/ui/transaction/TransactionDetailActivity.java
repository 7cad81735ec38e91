/*
 * Shows one transaction and its attachments, taking the transaction from saved state, the launch
 * intent, or a service request. onCreate finds the blinder and detail fragments and restores
 * mTransaction and mAttachments. onResumeFragments then either shows the detail or hides it and
 * asks TransactionManagerIntentService for the transaction, and requests attachments when none are
 * held. Replies arrive as Otto bus events, received only while registered between onResume and
 * onPause. These events fill the detail fragment and reveal it through the blinder.
 */
package com.drabelor.ui.transaction;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.drabelor.R;
import com.drabelor.data.SFAsset;
import com.drabelor.data.SFPushMessage;
import com.drabelor.data.SFTransaction;
import com.drabelor.event.BusProvider;
import com.drabelor.event.TransactionEvents;
import com.drabelor.service.NotificationManagerIntentService;
import com.drabelor.service.TransactionManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.BlinderFragment;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransactionDetailActivity extends SecureBaseFragmentActivity {
    public static final String EXTRA_TRANSACTION = "com.drabelor.extra.TRANSACTION";
    public static final String EXTRA_ATTACHMENTS = "com.drabelor.extra.ATTACHMENTS";
    /**
     * Read with a default of true, so the detail fragment shows its menu unless the caller passes
     * false.
     */
    public static final String EXTRA_HAS_OPTIONS_MENU = "com.drabelor.extra.HAS_OPTIONS_MENU";

    private SFTransaction mTransaction;
    private TransactionDetailFragment mTransactionDetailFragment;
    /**
     * Covers the detail while the transaction loads. Code here drives it with showProgress,
     * showMessage and transitionTo.
     */
    private BlinderFragment mBlinderFragment;
    private Zapper mZapper;
    private CoordinatorLayout mCoordinatorLayout;
    /**
     * Null means attachments have not been received yet; onResumeFragments fetches when it is
     * null. Saving it in the state bundle avoids a refetch after recreation.
     */
    private ArrayList<SFAsset> mAttachments;

    /**
     * Used as the Snackbar retry action, so a retry repeats the same GET_ATTACHMENTS request.
     */
    private View.OnClickListener mOnRetryAttachmentsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fetchAttachments();
        }
    };

    /**
     * Clicking the blinder retries loading the transaction, but only when a session exists;
     * otherwise the click does nothing.
     */
    private View.OnClickListener mOnBlinderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Session session = SessionManager.getSession(TransactionDetailActivity.this);
            if (session != null) {
                mBlinderFragment.showProgress();
                Intent intent = new Intent(TransactionDetailActivity.this,
                        TransactionManagerIntentService.class);
                // The action and extra key are literals repeated in onResumeFragments and
                // fetchAttachments, so they must be changed together.
                intent.setAction("com.drabelor.action.GET_TRANSACTION");
                intent.putExtra("com.drabelor.extra.TRANSACTION_ID",
                        getTransactionId());
                startService(intent);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail);

        FragmentManager fm = getSupportFragmentManager();

        mBlinderFragment = (BlinderFragment)
                fm.findFragmentById(R.id.blinder_fragment);
        mBlinderFragment.setOnBlinderClickListener(mOnBlinderClickListener);
        // The detail fragment is declared in the layout, so it exists before hasOptionsMenu is
        // applied to it.
        mTransactionDetailFragment = (TransactionDetailFragment)
                fm.findFragmentById(R.id.transaction_detail_fragment);
        // Hide the menu if we were launched with HAS_OPTIONS_MENU = false
        // (default to true)
        Intent intent = getIntent();
        boolean hasOptionsMenu = intent.getBooleanExtra(EXTRA_HAS_OPTIONS_MENU, true);
        mTransactionDetailFragment.setHasOptionsMenu(hasOptionsMenu);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.root_coordinator_layout);

        // Saved state takes priority over the intent, so edits received by event survive rotation.
        // The restored attachments list may still be null if it was never fetched.
        if (savedInstanceState != null) {
            // We've been launched from the state bundle
            mTransaction = savedInstanceState.getParcelable(EXTRA_TRANSACTION);
            mAttachments = savedInstanceState.getParcelableArrayList(EXTRA_ATTACHMENTS);
        } else {
            // We've been launched from the intent
            mTransaction = getIntent().getParcelableExtra(EXTRA_TRANSACTION);
        }

        mZapper = new Zapper.Builder(this, R.layout.zap_error).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the activity is unregistered while paused, replies posted then are lost.
        // onResumeFragments asks again on return when mTransaction is still null.
        BusProvider.getInstance().register(this);
        // Clear the transaction notification from the status bar, if there is one.
        NotificationManagerIntentService.cancel(this,
                SFPushMessage.Type.NOTIFY_TRANSACTION, getTransactionId());
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Initialize the Transaction.
        // If the Transaction is null, request it from TransactionManager
        // and hide the content until it is available.
        if (mTransaction == null) {
            // The detail stays hidden behind the blinder until onTransactionAvailable supplies the
            // transaction.
            FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
            txn.hide(mTransactionDetailFragment);
            txn.commit();

            Intent intent = new Intent(this, TransactionManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_TRANSACTION");
            intent.putExtra("com.drabelor.extra.TRANSACTION_ID",
                            getTransactionId());
            startService(intent);
        } else {
            FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
            // Only fills an empty fragment, so a fragment that already holds a transaction is not
            // reset on every resume.
            if (mTransactionDetailFragment.getTransaction() == null) {
                mTransactionDetailFragment.setTransaction(mTransaction);
            }

            txn.hide(mBlinderFragment);
            txn.show(mTransactionDetailFragment);
            txn.commit();
        }

        if (mAttachments == null) {
            fetchAttachments();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values may be null here; onCreate and onResumeFragments treat null as "not loaded
        // yet".
        outState.putParcelable(EXTRA_TRANSACTION, mTransaction);
        outState.putParcelableArrayList(EXTRA_ATTACHMENTS, mAttachments);
    }

    /***
     * Invoked when a Transaction is available
     */
    @Subscribe
    public void onTransactionAvailable(TransactionEvents.TransactionAvailableEvent event) {
        mTransaction = event.getTransaction();
        // The fragment is updated before the blinder transition so the revealed detail already
        // shows the new data.
        mTransactionDetailFragment.setTransaction(mTransaction);
        // Show the Transaction.
        mBlinderFragment.transitionTo(mTransactionDetailFragment);
    }

    /***
     * Invoked when the stored copy of a Transaction changes, e.g. when a refused edit is rolled
     * back. Only this screen's Transaction is shown again.
     */
    @Subscribe
    public void onTransactionUpdated(TransactionEvents.TransactionUpdatedEvent event) {
        // Updates for other transactions are ignored; a match reuses the available-event path to
        // refresh and reveal the detail.
        if (event.getTransaction().getId().equals(getTransactionId())) {
            onTransactionAvailable(new TransactionEvents.TransactionAvailableEvent(event.getTransaction()));
        }
    }

    /***
     * Invoked when we receive a TransactionRequest.Completed event.
     */
    @Subscribe
    public void onTransactionRequestCompleted(TransactionEvents.TransactionRequestCompletedEvent event) {}

    /***
     * Invoked when a TransactionRequest is not completed.
     */
    @Subscribe
    public void onTransactionRequestFailed(TransactionEvents.TransactionRequestFailedEvent event) {
        // Errors are reported only while the blinder is showing. For example, code 404 gives the
        // invalid-transaction message, and any other code, such as 500, gives the short network
        // error. Once the detail is visible, failures are not shown here.
        if (mBlinderFragment.isVisible()) {
            switch (event.getResponseCode()) {
                case 404:
                    mBlinderFragment.showMessage(R.string.transaction_detail_error_invalid_transaction);
                    break;
                default:
                    mBlinderFragment.showMessage(R.string.error_network_short);
            }
        }
    }

    /** Invoked when attachments are available for our transaction */
    @Subscribe
    public void onAttachmentsAvailable(TransactionEvents.AttachmentsAvailable event) {
        Map<String, List<SFAsset>> attachmentsMap = event.getAttachments();
        // The map is keyed by transaction id, so other transactions' entries are skipped. The list
        // is copied into an ArrayList because onSaveInstanceState stores it with
        // putParcelableArrayList.
        List<SFAsset> attachmentsList = attachmentsMap.get(getTransactionId());
        if (attachmentsList != null) {
            mAttachments = new ArrayList<>(attachmentsList);
            mTransactionDetailFragment.setAttachments(mAttachments);
        }
    }

    /** Invoked when fetching the attachments for our transaction fails */
    @Subscribe
    public void onAttachmentFetchFailed(TransactionEvents.AttachmentsFailed event) {
        // Show an error snackbar, when error occurs while trying to get received attachments.
        Snackbar.make(mCoordinatorLayout, R.string.error_failed_to_load_attachment,
                Snackbar.LENGTH_LONG)
                .setAction(R.string.btn_text_retry, mOnRetryAttachmentsListener).show();
    }

    /**
     * Failures for other transactions are ignored; only a matching id shows the zap error.
     */
    @Subscribe
    public void onAttachmentUpdateFailed(TransactionEvents.AttachmentUpdateFailed event) {
        // Only handle the onAttachmentUpdateFailed request if it's intended
        // for this transaction.
        if (event.getTransactionId().equals(getTransactionId())) {
            mZapper.zap(R.string.attach_error_file);
        }
    }

    private String getTransactionId() {
        // Before the transaction is known, the id comes from the intent's data URI, which must
        // then be non-null. For example, a data path ending in /42 gives "42".
        return mTransaction == null
                ? getIntent().getData().getLastPathSegment()
                : mTransaction.getId();
    }

    /**
     * Replies are handled, when posted, by onAttachmentsAvailable or onAttachmentFetchFailed.
     */
    private void fetchAttachments() {
        Intent intent = new Intent(TransactionDetailActivity.this,
                TransactionManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_ATTACHMENTS");
        intent.putExtra("com.drabelor.extra.TRANSACTION_ID",
                getTransactionId());
        startService(intent);
    }
}
