/*
 * Lists payment contacts of one type, company or person, chosen by the ARG_CONTACT_TYPE argument.
 * Each resume registers on the bus and asks PaymentManagerIntentService for contacts. The map in
 * ContactListAvailableEvent is filtered by type into the adapter. The completed and failed events
 * stop the refresh indicator, and a failure with an empty list shows a network message on the
 * blinder. The request is skipped once after a configuration change, using a flag kept in the
 * saved state. Selecting a row posts ContactSelected, while the floating button and the empty
 * view's button start ContactCreateActivity with a type code.
 */
package com.drabelor.ui.payments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.drabelor.R;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentContactEvents;
import com.drabelor.service.PaymentManagerIntentService;
import com.drabelor.ui.BaseListFragment;
import com.drabelor.ui.ContactCreateActivity;
import com.drabelor.widget.PaymentContactListAdapter;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A simple list fragment of browsable payment contacts, either companies or persons.
 */
public class PaymentContactListFragment extends BaseListFragment {

    private static final String ARG_CONTACT_TYPE = "com.drabelor.extra.CONTACT_TYPE";
    private static final String PARAM_IS_CHANGING_CONFIGURATIONS = "com.drabelor.IS_CHANGING_CONFIGURATIONS";

    public static final int CONTACT_TYPE_COMPANY = 0;
    public static final int CONTACT_TYPE_PERSON = 1;

    private PaymentContactListAdapter mListAdapter;

    /**
     * Latest map from the service, kept so populateList can rebuild the list; only its values are
     * used.
     */
    private Map<String, SFPaymentContact> mPaymentContacts;
    /**
     * Read from the saved state in onActivityCreated; onRefresh uses it once and then clears it.
     */
    private boolean mIsChangingConfigurations = false;

    private View.OnClickListener mOnEmptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onNewContact();
        }
    };

    public PaymentContactListFragment() {}

    public static PaymentContactListFragment newInstance(int type) {
        PaymentContactListFragment fragment = new PaymentContactListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTACT_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "PaymentContactList");

        setHasOptionsMenu(true);

        final int contactType = getArguments().getInt(ARG_CONTACT_TYPE);
        // The empty layout depends on the type, and the code below looks in it for a button with
        // the id new_contact.
        switch (contactType) {
            case CONTACT_TYPE_COMPANY:
                setEmptyView(R.layout.empty_bills);
                break;
            case CONTACT_TYPE_PERSON:
                setEmptyView(R.layout.empty_checks);
                break;
        }

        // The empty view's button creates a new contact.
        View emptyButton = getEmptyView().findViewById(R.id.new_contact);
        emptyButton.setOnClickListener(mOnEmptyClickListener);

        // The adapter is created only once per fragment instance, so a view recreated on the same
        // instance keeps its rows.
        if (mListAdapter == null) {
            mListAdapter = new PaymentContactListAdapter(getActivity());

        }

        setListAdapter(mListAdapter);

        // The blinder stays up only while there is nothing to show, meaning no rows and the empty
        // view not displayed.
        if (!mListAdapter.isEmpty() || getEmptyView().isShown()) {
            hideBlinder();
        }

        if (savedInstanceState != null) {
            mIsChangingConfigurations = savedInstanceState.getBoolean(PARAM_IS_CHANGING_CONFIGURATIONS);
        }

        setSwipeRefreshEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // A resume refreshes without the swipe indicator; refreshes from the menu or the blinder
        // call onRefresh() and do show it.
        onRefresh(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the activity is being recreated for a configuration change, so the next
        // instance can skip its first request.
        outState.putBoolean(PARAM_IS_CHANGING_CONFIGURATIONS, getActivity().isChangingConfigurations());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        final int contactType = getArguments().getInt(ARG_CONTACT_TYPE);
        switch (contactType) {
            case CONTACT_TYPE_COMPANY:
                inflater.inflate(R.menu.payment_bill_contacts_list, menu);
                break;
            case CONTACT_TYPE_PERSON:
                inflater.inflate(R.menu.payment_check_contacts_list, menu);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                onRefresh();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        SFPaymentContact contact = mListAdapter.getItem(position);
        // Only post the event if we have a contact
        if (contact != null) {
            BusProvider.getInstance().post(new PaymentContactEvents.ContactSelected(contact));
        }
    }

    @Override
    protected void onBlinderClick() {
        // Progress is shown on the blinder before the new request, and populateList ends it
        // through finishBlinderProgress.
        showBlinderProgress();
        onRefresh();
    }

    @Override
    public void onSwipeRefresh() {
        onRefresh(false);
    }

    @Override
    protected void onFloatingActionButtonClicked() {
        onNewContact();
    }

    /*
    Bus Listeners
     */

    @Subscribe
    public void onPaymentContactsAvailable(
            PaymentContactEvents.ContactListAvailableEvent event) {

        mPaymentContacts = event.getContacts();
        populateList();
    }

    private void populateList() {
        // Get the filtered list of payment contacts
        if (mPaymentContacts != null) {

            SFPaymentContact.Type contactType;

            // Any argument other than CONTACT_TYPE_COMPANY filters for persons; for example, with
            // argument 1 and a map holding two companies and one person, one row remains.
            final int contactTypeArg = getArguments().getInt(ARG_CONTACT_TYPE);
            if (contactTypeArg == CONTACT_TYPE_COMPANY) {
                contactType = SFPaymentContact.Type.COMPANY;
            } else {
                contactType = SFPaymentContact.Type.PERSON;
            }

            // The adapter is cleared even when the new map is empty, so rows from an earlier
            // result never remain after a refresh that returns none.
            mListAdapter.clear();

            if (!mPaymentContacts.isEmpty()) {
                List<SFPaymentContact> contacts = new ArrayList<>();

                for (SFPaymentContact contact : mPaymentContacts.values()) {
                    if (contact.getType().equals(contactType)) {
                        contacts.add(contact);
                    }
                }
                mListAdapter.addAll(contacts);
                mListAdapter.sort();
            }
        }

        // Hide the floating action button while the list is empty.
        if (mListAdapter.isEmpty()) {
            getFloatingActionButton().setVisibility(View.GONE);
        } else {
            getFloatingActionButton().setVisibility(View.VISIBLE);
        }

        // Ends blinder progress and the refresh indicator whether or not any rows were added.
        finishBlinderProgress();
        setRefreshing(false);
    }

    @Subscribe
    public void onPaymentContactRequestCompleted(
            PaymentContactEvents.ContactListRequestCompleteEvent event) {

        setRefreshing(false);
    }

    @Subscribe
    public void onPaymentContactRequestFailed(
            PaymentContactEvents.ContactListRequestFailedEvent event) {

        // When rows are already shown, a failure only stops the indicator.
        if (mListAdapter.isEmpty()) {
            showBlinderMessage(R.string.error_network_short);
        }

        setRefreshing(false);
    }

    private void onRefresh(boolean showRefreshIndicator) {
        // Don't fire an intent if we are changing configurations
        if (!mIsChangingConfigurations) {
            Intent intent = new Intent(getActivity(), PaymentManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_CONTACTS");
            getActivity().startService(intent);
            if (showRefreshIndicator) {
                setRefreshing(true);
            }
        } else {
            mIsChangingConfigurations = false;
        }
    }

    private void onRefresh() {
        onRefresh(true);
    }

    private void onNewContact() {
        Intent intent = new Intent(getActivity(), ContactCreateActivity.class);

        final int contactType;

        final int contactTypeArg = getArguments().getInt(ARG_CONTACT_TYPE);
        switch (contactTypeArg) {
            // The argument constants are turned into the codes ContactCreateActivity receives in
            // its CONTACT_TYPE extra: COMPANY becomes 2 and PERSON becomes 1. Any other argument
            // gives -1, and then no activity is started.
            case CONTACT_TYPE_COMPANY:
                contactType = 2;
                break;
            case CONTACT_TYPE_PERSON:
                contactType = 1;
                break;
            default:
                contactType = -1;
        }

        if (contactType != -1) {
            intent.putExtra("com.drabelor.extra.CONTACT_TYPE", contactType);
            // Because this starts from the activity, the result for CREATE_CONTACT_REQUEST is
            // delivered to the activity's onActivityResult.
            getActivity().startActivityForResult(intent, PaymentWizardActivity.CREATE_CONTACT_REQUEST);
        }
    }
}
