/*
 * Lists the instant contacts with approved status so one can be picked. On resume with no rows it
 * starts a service request, and results return over the event bus while the fragment is resumed. A
 * click posts a ContactSelected event for the host activity to handle, while a blinder shows
 * progress, network errors and a tap-to-retry.
 */
package com.drabelor.ui.instant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFInstantContact;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.ui.BaseListFragment;
import com.drabelor.widget.InstantContactListAdapter;
import com.squareup.otto.Subscribe;

/**
 * Fragment listing the approved instant contacts to pick from
 */
public class PickInstantContactFragment extends BaseListFragment {

    public static PickInstantContactFragment newInstance() {
        return new PickInstantContactFragment();
    }

    //// Overridden methods

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hide the FAB
        getFloatingActionButton().setVisibility(View.GONE);
        // Shown when the adapter has no rows, for example when every contact returned is
        // unapproved.
        setEmptyView(R.layout.not_found_error);
        TextView errorMessage = (TextView) getEmptyView()
                .findViewById(R.id.error_message);
        errorMessage.setText(R.string.instant_contact_list_not_found);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.register(this);
        // A list already filled is not refetched on resume; an empty list is fetched again each
        // time.
        if (getListAdapter() == null || getListAdapter().isEmpty()) {
            fetchContacts();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    //// Event methods

    @SuppressWarnings("unused")
    @Subscribe
    public void onContactsAvailable(InstantContactEvents.ContactsListAvailable e) {
        // Show only the approved contacts
        final InstantContactListAdapter adapter = new InstantContactListAdapter(getActivity(),
                InstantContactListAdapter.DetailIconVisibility.INVISIBLE);
        // Contacts of any other status are dropped; of three contacts with one approved, one row
        // is shown.
        for (final SFInstantContact contact : e.getContacts().values()) {
            if (contact.getStatus() == SFInstantContact.Status.APPROVED) {
                adapter.add(contact);
            }
        }
        adapter.sort();
        setListAdapter(adapter);
        finishBlinderProgress();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onContactRequestCompleted(InstantContactEvents.ContactsRequestCompleted e) {
        // Only failure is handled here; a successful request shows up through the
        // ContactsListAvailable event instead.
        if (!e.isSuccess()) {
            showBlinderMessage(R.string.error_network_short);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Let the parent activity know that the contact has been selected and
        // show progress while it handles the selection.
        final SFInstantContact contact = (SFInstantContact) getListAdapter()
                .getItem(position);
        BusProvider.post(new InstantContactEvents.ContactSelected(contact));
        // Progress stays shown, since the selection is finished by whoever handles the posted
        // event.
        showBlinderProgress();
    }

    //// Overridden methods

    @Override
    protected void onBlinderClick() {
        super.onBlinderClick();
        // Retries the full contact request after a blinder message.
        fetchContacts();
    }

    //// Private methods

    /**
     * Called to refresh the instant contacts
     */
    private void fetchContacts() {
        showBlinderProgress();
        final Intent intent = new Intent(getActivity(),
                InstantTransferManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_CONTACTS");
        getActivity().startService(intent);
    }
}
