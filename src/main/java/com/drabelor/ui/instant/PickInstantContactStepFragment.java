/*
 * Shows a list with a header row for the current user, then incoming contact requests, then
 * contacts, and lets the user pick a contact as one step of a flow. Each onResume registers on the
 * bus and starts two service requests, one for contacts and one for contact requests. Four flags
 * track, for each list, whether its data has arrived and whether its request has finished. Both
 * lists are rebuilt only once both data events have arrived. Picking a confirmed contact stores it
 * in mContact and posts StepCompleted then NextStepRequested, while pending contacts and requests
 * open other screens instead.
 */
package com.drabelor.ui.instant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFUser;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.event.NetworkEvent;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;
import com.drabelor.graphics.CircleCropTransformation;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.ui.BaseListFragment;
import com.drabelor.ui.ContactCreateActivity;
import com.drabelor.ui.ManageAccountActivity;
import com.drabelor.widget.InstantContactListAdapter;
import com.drabelor.widget.Zapper;
import com.commonsware.cwac.merge.MergeAdapter;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.Map;

/**
 * Fragment for picking an instant contact to send money
 */
public class PickInstantContactStepFragment extends BaseListFragment {

    public static final String KEY_USER = "user";

    public static final String KEY_CONTACT = "contact";

    /**
     * Saved-state key for whether the activity was being recreated for a configuration change; it
     * is read in onActivityCreated and consumed by the next onRefresh.
     */
    private static final String PARAM_IS_CHANGING_CONFIGURATIONS =
            "com.drabelor.IS_CHANGING_CONFIGURATIONS";

    /**
     * Request codes for startActivityForResult; onActivityResult maps each to its own success
     * message.
     */
    private static final int CREATE_CONTACT_REQUEST = 1001;

    private static final int CONFIRM_CONTACT_REQUEST = 1002;

    /**
     * Read in populateUser without a null check, so it must be set before onActivityCreated runs.
     */
    @BoundField(KEY_USER)
    private SFUser mUser;

    private ImageView mUserFace;

    private TextView mUserEmail;

    private TextView mUserPhone;

    /**
     * The chosen contact, assigned in onListItemClick just before StepCompleted is posted.
     */
    @BoundField(KEY_CONTACT)
    private SFInstantContact mContact;

    /**
     * Latest map from ContactsListAvailable, null until the first event; only its values are
     * listed, and onResume shows the blinder progress while it is null.
     */
    private Map<String, SFInstantContact> mContacts;

    private InstantContactListAdapter mContactAdapter;

    /**
     * Latest map from ContactRequestsListAvailable, null until the first event; handled like
     * mContacts.
     */
    private Map<String, SFInstantContact> mContactRequests;

    private InstantContactListAdapter mContactRequestAdapter;

    private Zapper mSuccessZapper;

    private boolean mIsChangingConfigurations = false;

    /**
     * Request-finished flags gate clearing the refresh indicator in onCompletedRequest; each
     * onRefresh resets them.
     */
    private boolean mIsContactsRequestFinished = false;

    private boolean mIsContactRequestsRequestFinished = false;

    /**
     * Data-available flags; both must be true before updateListDataIfReady rebuilds either list,
     * and each onRefresh resets them.
     */
    private boolean mIsContactsDataAvailable = false;

    private boolean mIsContactRequestsDataAvailable = false;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(this.getActivity()).screen("", "InstantContactList");

        setHasOptionsMenu(true);

        getActivity().setTitle(R.string.label_instant_transfer);

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated against the list for layout params but not attached, because the merge adapter
        // supplies it as a row.
        View listHeader = inflater.inflate(R.layout.instant_contact_list_header, getListView(), false);
        mUserFace = (ImageView)listHeader.findViewById(R.id.instant_user_face);
        mUserEmail = (TextView)listHeader.findViewById(R.id.instant_user_email);
        mUserPhone = ((TextView)listHeader.findViewById(R.id.instant_user_phone));
        mSuccessZapper = new Zapper.Builder(getActivity(), R.layout.zap_success).build();

        // Adapters are created only if absent, so a repeat call on the same instance reuses the
        // existing ones.
        if (mContactRequestAdapter == null) {
            mContactRequestAdapter = new InstantContactListAdapter(
                    getActivity(), InstantContactListAdapter.DetailIconVisibility.INVISIBLE);
        }

        if (mContactAdapter == null) {
            mContactAdapter = new InstantContactListAdapter(
                    getActivity(), InstantContactListAdapter.DetailIconVisibility.VISIBLE);
        }

        // Row order is header at position 0, then requests, then contacts; onListItemClick relies
        // on the header being position 0, and passing true to addView makes the header clickable.
        MergeAdapter adapter = new InstantMergeAdapter();
        adapter.addView(listHeader, true);
        adapter.addAdapter(mContactRequestAdapter);
        adapter.addAdapter(mContactAdapter);
        setListAdapter(adapter);

        setEmptyView(R.layout.empty_instant);
        // The empty view's new_contact button reaches onNewContact through mOnClickListener.
        getEmptyView().findViewById(R.id.new_contact).setOnClickListener(mOnClickListener);

        if (savedInstanceState != null) {
            mIsChangingConfigurations = savedInstanceState.getBoolean(
                    PARAM_IS_CHANGING_CONFIGURATIONS, false);
        }

        setSwipeRefreshEnabled(true);
        // On first creation both maps are null, so these populate calls leave the adapters
        // untouched until data events arrive.
        populateUser();
        populateContactsList();
        populateContactRequestsList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK shows a message; cancelled or unknown results do nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CREATE_CONTACT_REQUEST:
                    mSuccessZapper.zap(R.string.instant_contact_request_sent);
                    break;
                case CONFIRM_CONTACT_REQUEST:
                    mSuccessZapper.zap(R.string.instant_request_confirmed);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);

        // Progress covers the screen only while either list has never been received; later resumes
        // refresh with no indicator because false is passed.
        if (mContacts == null || mContactRequests == null) {
            showBlinderProgress();
        }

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

        // After a rotation the new onActivityCreated reads true here, so the first onRefresh from
        // onResume clears the flag instead of starting the two service requests.
        outState.putBoolean(PARAM_IS_CHANGING_CONFIGURATIONS, getActivity().isChangingConfigurations());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.instant_contacts_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                onRefresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ignores the header row, so a list holding only the header counts as empty, and
     * updateListDataIfReady hides the floating action button in that case.
     */
    private class InstantMergeAdapter extends MergeAdapter {

        @Override
        public boolean isEmpty() {
            return mContactAdapter.isEmpty() && mContactRequestAdapter.isEmpty();
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The header opens account management and passes an intent for InstantTransferActivity as
        // the parent intent extra.
        if (position == 0) {
            Intent intent = new Intent(getActivity(), ManageAccountActivity.class);
            Intent thisIntent = new Intent(getActivity(), InstantTransferActivity.class);
            intent.putExtra("com.drabelor.extras.PARENT_INTENT", thisIntent);
            startActivity(intent);
        } else {
            // offset 0 is the header view
            Object item = getListAdapter().getItem(position);
            // Confirmed contacts complete the step, pending contacts open their details, and
            // contact requests open the confirm screen for a result; other items are ignored.
            if (item instanceof SFInstantContact) {
                SFInstantContact contact = (SFInstantContact)item;
                if (SFInstantContact.Type.CONTACT.equals(contact.getType())) {
                    if (contact.isPending()) {
                        launchContactDetail(contact);
                    } else {
                        // Set before posting StepCompleted, which carries this fragment, so the
                        // KEY_CONTACT field already holds the choice.
                        mContact = contact;
                        BusProvider.post(new FlowEvents.StepCompleted(this));
                        BusProvider.post(new FlowEvents.NextStepRequested());
                    }
                } else if (SFInstantContact.Type.CONTACT_REQUEST.equals(contact.getType())) {
                    launchContactConfirm(contact);
                }
            }
        }
    }

    /***** Blinder Methods *****/

    @Override
    protected void onBlinderClick() {
        // Shows progress on the blinder, then refreshes with the indicator on.
        showBlinderProgress();
        onRefresh();
    }

    /***** Swipe Refresh Methods *****/

    @Override
    public void onSwipeRefresh() {
        // Passes false, so onRefresh does not call setRefreshing(true) itself.
        onRefresh(false);
    }

    @Override
    protected void onFloatingActionButtonClicked() {
        onNewContact();
    }

    /***** Event Bus Subscribers *****/

    @Subscribe
    public void onContactsDataAvailable(InstantContactEvents.ContactsListAvailable event) {
        // The flag and the map are set before onDataAvailable so the rebuild sees the new map.
        mIsContactsDataAvailable = true;
        mContacts = event.getContacts();
        onDataAvailable();
    }

    @Subscribe
    public void onContactRequestsDataAvailable(
            InstantContactEvents.ContactRequestsListAvailable event) {
        mIsContactRequestsDataAvailable = true;
        mContactRequests = event.getContactRequests();
        onDataAvailable();
    }

    @Subscribe
    public void onContactRequestsComplete(InstantContactEvents.ContactsRequestCompleted event) {
        mIsContactsRequestFinished = true;
        onCompletedRequest(event);
    }

    @Subscribe
    public void onContactRequestsRequestComplete(
            InstantContactEvents.ContactRequestsRequestCompleted event) {
        mIsContactRequestsRequestFinished = true;
        onCompletedRequest(event);
    }

    private void onCompletedRequest(NetworkEvent.RequestCompleted event) {
        // A null event is treated as success; the error message appears only while the blinder is
        // showing.
        if (event != null && !event.isSuccess()) {
            onFailedRequest();
        }

        // The indicator clears once both requests have finished, whether they succeeded or failed.
        if (mIsContactsRequestFinished && mIsContactRequestsRequestFinished) {
            setRefreshing(false);
        }

        // This does nothing until both data events have arrived.
        updateListDataIfReady();
    }

    @Subscribe
    public void onContactDetailsSelected(InstantContactEvents.ContactSelected event) {
        launchContactDetail(event.getContact());
    }

    private void onFailedRequest() {
        setRefreshing(false);

        if (isBlinderShowing()) {
            showBlinderMessage(R.string.error_network_short);
        }
    }

    private void onDataAvailable() {
        updateListDataIfReady();
    }

    private void updateListDataIfReady() {
        // For example, if contacts arrive first, nothing happens; when the requests arrive, both
        // lists are rebuilt, progress ends, and the button's visibility follows
        // InstantMergeAdapter.isEmpty.
        if (mIsContactsDataAvailable && mIsContactRequestsDataAvailable) {
            populateContactsList();
            populateContactRequestsList();
            finishBlinderProgress();
            setRefreshing(false);

            if (getListAdapter().isEmpty()) {
                getFloatingActionButton().setVisibility(View.GONE);
            } else {
                getFloatingActionButton().setVisibility(View.VISIBLE);
            }
        }
    }

    private void onRefresh(boolean showRefreshIndicator) {
        // While the flag is set, one call is skipped and the flag is cleared, leaving the four
        // flags as they were.
        if (!mIsChangingConfigurations) {
            // All four flags are reset before the requests start, so only events from this round
            // can mark the lists ready.
            mIsContactsRequestFinished = false;
            mIsContactRequestsRequestFinished = false;
            mIsContactsDataAvailable = false;
            mIsContactRequestsDataAvailable = false;

            Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_CONTACTS");
            getActivity().startService(intent);
            Intent intent2 = new Intent(getActivity(), InstantTransferManagerIntentService.class);
            intent2.setAction("com.drabelor.action.GET_CONTACT_REQUESTS");
            getActivity().startService(intent2);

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
        intent.putExtra("com.drabelor.extra.CONTACT_TYPE", 0);
        // The result returns to onActivityResult under CREATE_CONTACT_REQUEST.
        startActivityForResult(intent, CREATE_CONTACT_REQUEST);
    }

    private void populateUser() {
        FaceHelper.getInstance(getActivity())
                .loadUserFace(mUser, 0)
                .placeholder(R.drawable.instant)
                .fit().centerCrop()
                .transform(CircleCropTransformation.getInstance())
                .into(mUserFace);
        // Email and phone are shown as the user object holds them.
        mUserEmail.setText(mUser.getEmail());
        mUserPhone.setText(mUser.getPhone());
    }

    private void populateContactsList() {
        // A null map leaves the adapter's current rows in place; otherwise it is cleared, so each
        // rebuild replaces the rows rather than appending.
        if (mContacts != null) {
            mContactAdapter.clear();

            if (!mContacts.isEmpty()) {
                for (SFInstantContact contact : mContacts.values()) {
                    // Contacts with status WAITING are left out; all others are added and then
                    // sorted.
                    if (contact.getStatus() != SFInstantContact.Status.WAITING) {
                        mContactAdapter.add(contact);
                    }
                }

                mContactAdapter.sort();
            }
        }
    }

    private void populateContactRequestsList() {
        if (mContactRequests != null) {
            mContactRequestAdapter.clear();

            // Every request is added with no status filter, then sorted.
            if (!mContactRequests.isEmpty()) {
                for (SFInstantContact contactRequest : mContactRequests.values()) {
                    mContactRequestAdapter.add(contactRequest);
                }

                mContactRequestAdapter.sort();
            }
        }
    }

    /**
     * The detail screen opens with no result, while the confirm screen below returns one under
     * CONFIRM_CONTACT_REQUEST.
     */
    private void launchContactDetail(SFInstantContact contact) {
        Intent intent = new Intent(getActivity(), InstantContactDetailActivity.class);
        intent.putExtra("contact", contact);
        startActivity(intent);
    }

    private void launchContactConfirm(SFInstantContact contactRequest) {
        Intent intent = new Intent(getActivity(), InstantConfirmActivity.class);
        intent.putExtra("contact", contactRequest);
        startActivityForResult(intent, CONFIRM_CONTACT_REQUEST);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the new_contact button is handled; other ids are ignored.
            switch (v.getId()) {
                case R.id.new_contact:
                    onNewContact();
                    break;
                default:
                    break;
            }
        }
    };

}
