/*
 * Shows a payment summary of contact, amount, arrival date and recurrence, filled in from event
 * bus events. Taps on its rows and on the optional cancel menu item go back onto the bus as a
 * PaymentDetailItemClickedEvent carrying the view or item id. A blinder shared through
 * SafeToSpendWizardActivity covers the screen until the amount, schedule and recurrence have all
 * arrived; the contact is not part of that check. Failure events put a network message on the
 * blinder, and tapping the blinder asks PaymentManagerIntentService for the schedules again. Bus
 * registration and the blinder's click listener last from onResume to onPause.
 */
package com.drabelor.ui.payments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentContactEvents;
import com.drabelor.event.PaymentEvents;
import com.drabelor.format.ShortHumanDateFormatter;
import com.drabelor.service.PaymentManagerIntentService;
import com.drabelor.ui.BlinderFragment;
import com.drabelor.ui.SafeToSpendWizardActivity;
import com.drabelor.util.SFAmount;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

public class PaymentDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key; when true, the scheduled_payment menu with its cancel item is shown.
     */
    private static final String SHOW_CANCEL_ACTION = "SHOW_CANCEL_ACTION";
    private static final ShortHumanDateFormatter DATE_FORMAT = new ShortHumanDateFormatter();

    private BlinderFragment mBlinderFragment;

    private TextView mContactName;
    private TextView mContactAddress;
    private TextView mAmountView;
    private TextView mArrivalDate;
    private TextView mRecurrence;
    private View mArrivalDateButton;
    private View mRecurrenceButton;

    /**
     * Each flag is set to true by its own event and is never cleared in this class; isLoaded needs
     * all three.
     */
    private boolean mPaymentRequestLoaded = false;
    private boolean mPaymentScheduleLoaded = false;
    private boolean mRecurrenceLoaded = false;

    public static PaymentDetailFragment newInstance(boolean showCancelAction) {
        PaymentDetailFragment fragment = new PaymentDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_CANCEL_ACTION, showCancelAction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_detail_fragment, container, false);

        // The host must be a SafeToSpendWizardActivity, or this cast throws ClassCastException.
        mBlinderFragment = ((SafeToSpendWizardActivity) getActivity()).getBlinderFragment();

        mContactName = (TextView) view.findViewById(R.id.contact_name);
        mContactAddress = (TextView) view.findViewById(R.id.contact_address);
        mAmountView = (TextView) view.findViewById(R.id.amount);
        mArrivalDateButton = view.findViewById(R.id.date);
        mArrivalDate = (TextView) view.findViewById(R.id.payment_arrival_date);
        mRecurrenceButton = view.findViewById(R.id.recurrence_button);
        mRecurrence = (TextView) view.findViewById(R.id.payment_recurrence);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("","PaymentDetail");

        // Without arguments, as when the fragment is not made through newInstance, no options menu
        // is shown.
        if (getArguments() != null) {
            boolean showCancelAction = getArguments().getBoolean(SHOW_CANCEL_ACTION, false);

            if (showCancelAction) {
                setHasOptionsMenu(true);
            }
        }

        // If all three flags are already true, as when the view is rebuilt on a kept instance, the
        // blinder is hidden directly instead of waiting for finishProgress.
        if (isLoaded()) {
            mBlinderFragment.hide();
        }

        // All three views share this fragment's onClick, which tells them apart only by id.
        mAmountView.setOnClickListener(this);
        mArrivalDateButton.setOnClickListener(this);
        mRecurrenceButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // The blinder is shared with the activity, so its listener is cleared in onPause and a
        // paused fragment does not answer taps.
        mBlinderFragment.setOnBlinderClickListener(mOnBlinderClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        mBlinderFragment.setOnBlinderClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // Receivers tell rows apart by the posted id; a tap on the amount, for example, posts
        // R.id.amount.
        BusProvider.getInstance().post(new PaymentEvents.PaymentDetailItemClickedEvent(v.getId()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scheduled_payment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for other items so that the activity or other fragments can handle them.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.cancel_payment:
                BusProvider.getInstance().post(new PaymentEvents.PaymentDetailItemClickedEvent(item.getItemId()));
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    private View.OnClickListener mOnBlinderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Progress is shown first; the results come back through the bus as schedule events or
            // as a PaymentSchedulesRequestFailedEvent, which shows the error message.
            mBlinderFragment.showProgress();
            Intent intent = new Intent(getActivity(), PaymentManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_PAYMENT_SCHEDULES");
            getActivity().startService(intent);
        }
    };

    @Subscribe
    public void onContactAvailable(PaymentEvents.PaymentContactAvailableEvent event) {
        SFPaymentContact contact = event.getContact();
        mContactName.setText(contact.getContactName());
        // The address is shown on several lines, and neither contact field affects the loading
        // check.
        mContactAddress.setText(contact.getAddress().toMultilineString());
    }

    @Subscribe
    public void onPaymentRequestAvailable(PaymentEvents.PaymentRequestAvailableEvent event) {
        SFAmount amount = event.getPaymentRequest().getAmount();
        mAmountView.setText(amount.format(true));
        // The content description gives screen readers a spoken form of the amount.
        mAmountView.setContentDescription(amount.getContentDescription());

        mPaymentRequestLoaded = true;
        if (isLoaded()) {
            mBlinderFragment.finishProgress();
        }
    }

    @Subscribe
    public void onPaymentScheduleAvailable(PaymentEvents.SelectedPaymentScheduleAvailableEvent event) {
        SFPaymentSchedule paymentSchedule = event.getPaymentSchedule();
        // Only the arrival date of the schedule is shown here.
        mArrivalDate.setText(DATE_FORMAT.formatDate(paymentSchedule.getArrival()));

        mPaymentScheduleLoaded = true;
        if (isLoaded()) {
            mBlinderFragment.finishProgress();
        }
    }

    @Subscribe
    public void onRecurrenceAvailable(PaymentEvents.PaymentRecurrenceAvailableEvent event) {
        mRecurrence.setText(event.getRecurrenceDescription());
        mRecurrenceLoaded = true;
        if (isLoaded()) {
            mBlinderFragment.finishProgress();
        }
    }

    @Subscribe
    public void onContactRequestFailed(PaymentContactEvents.ContactListRequestFailedEvent event) {
        mBlinderFragment.showMessage(R.string.error_network_short);
    }

    @Subscribe
    public void onPaymentScheduleRequestFailed(PaymentEvents.PaymentSchedulesRequestFailedEvent event) {
        mBlinderFragment.showMessage(R.string.error_network_short);
    }

    /**
     * All three of amount, schedule and recurrence must have arrived; the contact is not required.
     */
    private boolean isLoaded() {
        return mPaymentRequestLoaded
                && mPaymentScheduleLoaded
                && mRecurrenceLoaded;
    }
}
