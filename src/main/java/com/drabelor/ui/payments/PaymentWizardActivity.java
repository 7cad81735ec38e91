/*
 * Runs a multi-step payment wizard. The user picks a contact from a list, enters an amount,
 * reviews a detail screen where amount, date and recurrence can be changed, and then submits, with
 * an SMS code step for some payments. The payment being built lives in mEditor, an editor over
 * mPaymentRequest, together with mContact, mSelectedPaymentSchedule and mRecurrenceChoice; these
 * are saved and restored when the activity is recreated. Fragments and background services talk to
 * it through the Otto bus, which is registered only between onResume and onPause: handlers receive
 * user choices and server results, and @Produce methods hand the current state to newly registered
 * subscribers. The tag of the top fragment decides which helper button or amount picker is shown,
 * and syncFragmentState re-applies that on every back-stack change and fragment resume.
 */
package com.drabelor.ui.payments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.drabelor.R;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.data.SFPaymentRequest;
import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.event.AuthCodeEvents;
import com.drabelor.event.BalanceEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentContactEvents;
import com.drabelor.event.PaymentEvents;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.http.SFPaymentSchedulesResponse;
import com.drabelor.service.PaymentManagerIntentService;
import com.drabelor.service.SecManagerIntentService;
import com.drabelor.ui.ContactCreateCheckFragment;
import com.drabelor.ui.ContactCreateCompanyFragment;
import com.drabelor.ui.SafeToSpendWizardActivity;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFDateUtils;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.Date;

public class PaymentWizardActivity extends SafeToSpendWizardActivity {

    /**
     * Minimum and maximum passed to the shared amount picker on every fragment resume, as raw
     * longs for SFAmount.valueOf.
     */
    private static final long MIN_PAYMENT_AMOUNT = 10000;
    private static final long MAX_PAYMENT_AMOUNT = 50000000;

    /**
     * Selects company versus person payments; every read of it defaults to CONTACT_TYPE_COMPANY
     * when the extra is absent.
     */
    public static final String EXTRA_CONTACT_TYPE = "com.drabelor.extra.CONTACT_TYPE";

    /**
     * Fragment tags act as the wizard's state keys: menu visibility, helper buttons and event
     * handling all branch on the tag of the current fragment.
     */
    private static final String AUTH_TAG = "AUTH_TAG";
    private static final String AMOUNT_TAG = "AMOUNT_TAG";
    private static final String CONTACT_EDIT_TAG = "CONTACT_EDIT_TAG";
    private static final String REPLACE_AMOUNT_TAG = "REPLACE_AMOUNT_TAG";
    private static final String DATE_TAG = "DATE_TAG";
    private static final String CONTACT_LIST_TAG = "CONTACT_LIST_TAG";
    /**
     * Accepted values of EXTRA_CONTACT_TYPE; the title switch in onCreate handles only these two
     * and leaves the title unchanged for anything else.
     */
    public static final int CONTACT_TYPE_COMPANY = 0;

    public static final int CONTACT_TYPE_PERSON = 1;

    private static final String DATE_PICKER_MODE = "com.drabelor.payment.date_picker_mode";

    private int mContactType;

    private static final String DETAIL_TAG = "DETAIL_TAG";

    /**
     * Request code checked in onActivityResult; the returned Intent must carry the created contact
     * under the contact extra.
     */
    public static final int CREATE_CONTACT_REQUEST = 1001;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String RECURRENCE_CHOICE = "com.drabelor.payment.recurrence_choice";
    private static final String CONTACT = "com.drabelor.payment.contact";
    private static final String CONTACT_TYPE = "com.drabelor.payment.contact_type";
    private static final String PAYMENT_SCHEDULE = "com.drabelor.payment.payment_schedule";
    private static final String PAYMENT_REQUEST = "com.drabelor.payment.payment_request";
    private static final String PAYMENT_REQUEST_EDITOR = "com.drabelor.payment.payment_request_editor";

    /**
     * One index used both into mPeriodDescriptions and into SFPaymentRequest.Period.values(); 0
     * means a single, non-recurring payment.
     */
    private int mRecurrenceChoice;
    private SFPaymentContact mContact;
    /**
     * mPaymentRequest is the base request and mEditor collects the wizard's changes;
     * getPaymentRequest merges the two.
     */
    private SFPaymentRequest mPaymentRequest;
    private SFPaymentRequest.Editor mEditor;
    private SFPaymentSchedule mSelectedPaymentSchedule;
    /**
     * Six labels built from the selected schedule's arrival date, in the same order as the
     * recurrence index; null until a schedule is first selected.
     */
    private String[] mPeriodDescriptions;
    private int mDatePickerMode;

    // cache payment schedule information received from the payment manager service so that
    // we can choose a default payment schedule once a contact is selected
    private SFPaymentSchedulesResponse mCheckPaymentSchedules;
    /**
     * Both responses are re-requested in onResume while either one is still null, and they are not
     * saved with the instance state.
     */
    private SFPaymentSchedulesResponse mElectronicPaymentSchedules;

    /**
     * Null until a balances event arrives; while null, no over-balance warning is shown.
     */
    private SFAmount mSafeToSpend;

    /**
     * Payments whose amount long is at or above this value need an SMS auth code before they are
     * posted, as do payments to new contacts.
     */
    private static final int PIN_REQUIRED_AMOUNT = 10000000;

    /**
     * Set in onActivityResult and consumed once in onResumeFragments, so the amount screen is
     * shown from onResumeFragments rather than from onActivityResult.
     */
    private boolean mShowAmountFragmentImmediately = false;

    private Zapper mErrorZapper;
    private Zapper mSuccessZapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before anything else because onResumeFragments and the show*AmountFragment methods
        // depend on getPickAmountFragment.
        requestPickAmountFragment();

        // set up zappers
        mErrorZapper = new Zapper.Builder(this, R.layout.zap_error).build();
        mSuccessZapper = new Zapper.Builder(this, R.layout.zap_success).build();

        // set title according to type of payment
        final int contactType = getIntent().getIntExtra(EXTRA_CONTACT_TYPE, CONTACT_TYPE_COMPANY);
        switch (contactType) {
            case CONTACT_TYPE_COMPANY:
                setTitle(R.string.label_pay_bill);
                break;
            case CONTACT_TYPE_PERSON:
                setTitle(R.string.label_mail_check);
                break;
        }

        // The framework restores the fragments themselves, so only the fields are rebuilt here and
        // the contact list is added only on a fresh start.
        if (savedInstanceState != null) {
            // restore saved state
            mContactType = savedInstanceState.getInt(CONTACT_TYPE);
            mPaymentRequest = savedInstanceState.getParcelable(PAYMENT_REQUEST);
            mEditor = savedInstanceState.getParcelable(PAYMENT_REQUEST_EDITOR);
            mSelectedPaymentSchedule = savedInstanceState.getParcelable(PAYMENT_SCHEDULE);
            mContact = savedInstanceState.getParcelable(CONTACT);
            mRecurrenceChoice = savedInstanceState.getInt(RECURRENCE_CHOICE);
            mDatePickerMode = savedInstanceState.getInt(DATE_PICKER_MODE);
            // Must come after mEditor is restored, because it writes the schedule dates into the
            // editor; it also rebuilds mPeriodDescriptions, which are not saved.
            setSelectedPaymentSchedule(mSelectedPaymentSchedule);
        } else {
            // begin fresh wizard
            mPaymentRequest = new SFPaymentRequest.Builder().build();
            mEditor = mPaymentRequest.edit();
            mEditor.setAmount(SFAmount.getZero());
            mRecurrenceChoice = 0;
            mDatePickerMode = 1;
            mContactType = getIntent().getIntExtra(EXTRA_CONTACT_TYPE, CONTACT_TYPE_COMPANY);
            addFragment(PaymentContactListFragment.newInstance(mContactType), CONTACT_LIST_TAG);
        }

        // From here on, every push or pop re-runs syncFragmentState so the buttons match the new
        // top fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is used only while the contact list is on top; otherwise it is ignored.
        if (requestCode == CREATE_CONTACT_REQUEST && resultCode == RESULT_OK) {
            // if a payment contact was created, add it to the list and make it
            // current in the detail view
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment != null && CONTACT_LIST_TAG.equals(currentFragment.getTag())) {
                setContact((SFPaymentContact) data.getParcelableExtra("com.drabelor.extra.CONTACT"));
                mShowAmountFragmentImmediately = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bus events posted while the activity is paused are not received, which is why the
        // schedule fetch below is repeated on each resume until both caches are filled.
        BusProvider.getInstance().register(this);

        // start the request for electronic and check payment schedules.
        if (mElectronicPaymentSchedules == null || mCheckPaymentSchedules == null) {
            // The service's answer comes back as a PaymentSchedulesAvailableEvent, handled by
            // onPaymentSchedulesAvailable.
            Intent intent = new Intent(this, PaymentManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_PAYMENT_SCHEDULES");
            startService(intent);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // configure the amount picker's type and limits every time fragments resume
        PickAmountFragment fragment = getPickAmountFragment();
        fragment.setAmountType(PickAmountFragment.AmountType.DEBIT);
        fragment.setMinAmount(SFAmount.valueOf(MIN_PAYMENT_AMOUNT));
        fragment.setMaxAmount(SFAmount.valueOf(MAX_PAYMENT_AMOUNT));

        // A contact just created in another activity skips straight to the amount screen, and the
        // flag is cleared so this happens only once; otherwise the buttons are synced to whatever
        // fragment is on top.
        if (mShowAmountFragmentImmediately) {
            showAmountFragment();
            mShowAmountFragmentImmediately = false;
        } else {
            syncFragmentState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the register in onResume; the @Subscribe and @Produce methods are inactive
        // while paused.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The period labels and the cached schedule responses are not saved: onCreate rebuilds the
        // labels from the saved schedule, and onResume refetches the responses.
        outState.putInt(CONTACT_TYPE, mContactType);
        outState.putParcelable(PAYMENT_SCHEDULE, mSelectedPaymentSchedule);
        outState.putParcelable(PAYMENT_REQUEST, mPaymentRequest);
        outState.putParcelable(PAYMENT_REQUEST_EDITOR, mEditor);
        outState.putParcelable(CONTACT, mContact);
        outState.putInt(RECURRENCE_CHOICE, mRecurrenceChoice);
        outState.putInt(DATE_PICKER_MODE, mDatePickerMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = new MenuInflater(this);
        mi.inflate(R.menu.payment_wizard, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // show edit button if the current fragment is NOT one of the ones on which contact
        // editing is disallowed!
        Fragment fragment = getCurrentFragment();
        // Contact editing is offered only where a chosen contact is expected, so
        // showContactEditFragment never runs from the list, the edit screen itself, the auth
        // screen, or an empty container.
        if (fragment == null
                || CONTACT_LIST_TAG.equals(fragment.getTag())
                || CONTACT_EDIT_TAG.equals(fragment.getTag())
                || AUTH_TAG.equals(fragment.getTag())) {
            menu.findItem(R.id.menu_item_edit_contact).setVisible(false);
        } else {
            menu.findItem(R.id.menu_item_edit_contact).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        // Case order matters: the home case falls into default unless the contact edit screen is
        // on top, in which case only that screen is popped.
        switch (item.getItemId()) {
            case android.R.id.home:
                // if we are on the contact edit screen, simply pop the fragment stack without
                // popping the activity instead of leaving wizard; otherwise pass to super
                Fragment fragment = getCurrentFragment();
                if (fragment != null && CONTACT_EDIT_TAG.equals(fragment.getTag())) {
                    hideSoftKeyboard();
                    getSupportFragmentManager().popBackStack();
                    break;
                }
                // fall through if not on contact edit screen!
            default:
                status = super.onOptionsItemSelected(item);
                break;
            case R.id.menu_item_edit_contact:
                showContactEditFragment();
                break;
        }
        return status;
    }

    /**
     * Builds a new request each call by combining the base request with the editor's pending
     * changes; used both for submission and by producePaymentRequest.
     */
    private SFPaymentRequest getPaymentRequest() {
        return new SFPaymentRequest.Builder(mPaymentRequest, mEditor).build();
    }

    /**
     * A null schedule clears only the selection; editor dates and mPeriodDescriptions keep their
     * previous values. A non-null schedule copies its dates into the editor, regenerates the
     * recurrence labels from its arrival date, and re-applies the current recurrence index so the
     * posted description matches the new date.
     */
    public void setSelectedPaymentSchedule(SFPaymentSchedule paymentSchedule) {
        if (paymentSchedule == null) {
            mSelectedPaymentSchedule = null;
        } else {
            mSelectedPaymentSchedule = paymentSchedule;
            mEditor.setDatesFromSchedule(mSelectedPaymentSchedule);

            Date arrivalDate = paymentSchedule.getArrival();
            String month = SFDateUtils.getMonthName(arrivalDate);
            String dayName = SFDateUtils.getWeekdayName(arrivalDate);
            String dayNumber = SFDateUtils.getInflectedDayOfMonth(arrivalDate);
            String dayInMonth = SFDateUtils.getInflectedWeekdayInMonth(arrivalDate);
            // Position i must describe SFPaymentRequest.Period.values()[i], since
            // setSelectedRecurrenceChoice uses the same index for both. For example, an arrival
            // date on a Tuesday gives "Every Tuesday" at index 1.
            mPeriodDescriptions = new String[]{
                    "Just this once",
                    "Every " + dayName,
                    "Every other " + dayName,
                    dayNumber + " of every month",
                    dayInMonth + " " + dayName + " of every month",
                    "Every " + month + " " + dayNumber,
            };
            setSelectedRecurrenceChoice(mRecurrenceChoice);
        }
    }

    public String getSelectedRecurrenceDescription() {
        // Returns null before any schedule has been selected; produceSelectedRecurrence treats
        // that as nothing to produce.
        return mPeriodDescriptions != null ? mPeriodDescriptions[mRecurrenceChoice] : null;
    }

    /**
     * The contact must be non-null because its id is read at once. Passing the same contact again
     * only refreshes the uuid and helper label, since a schedule that is already chosen is kept.
     */
    public void setContact(SFPaymentContact contact) {
        mContact = contact;
        mEditor.setContactUuid(contact.getId());

        // update helper button text to reflect updated contact
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && DETAIL_TAG.equals(currentFragment.getTag())) {
            // On the detail screen this replaces the "send amount" label that syncFragmentState
            // set.
            setHelperButtonLabel(R.string.contact_fix_contact_button);
        }

        // add default payment schedule based on withdraw-today assumption
        if (mSelectedPaymentSchedule == null) {
            Date withdrawalDate = SFDateUtils.getMidnightUtc();
            if (mContact.isElectronic() && mElectronicPaymentSchedules != null) {
                setSelectedPaymentSchedule(mElectronicPaymentSchedules.getScheduleForWithdrawalDate(withdrawalDate));
            } else if (!mContact.isElectronic() && mCheckPaymentSchedules != null) {
                setSelectedPaymentSchedule(mCheckPaymentSchedules.getScheduleForWithdrawalDate(withdrawalDate));
            } else {
                // When the matching response has not arrived yet, onPaymentSchedulesAvailable
                // makes the same default choice later.
                return;
            } // do not populate dates and do not post - we've got nothing yet
            mEditor.setDatesFromSchedule(mSelectedPaymentSchedule);
            // Lets the detail fragment show the newly chosen date.
            BusProvider.getInstance().post(
                    new PaymentEvents.SelectedPaymentScheduleAvailableEvent(mSelectedPaymentSchedule));
        }
    }

    public SFAmount getAmount() {
        return mEditor.getAmount();
    }

    public void setSelectedAmount(SFAmount amount) {
        mEditor.setAmount(amount);
    }

    public void setSelectedRecurrenceChoice(int recurrenceChoice) {
        // Indexes outside the Period range are ignored without any change or event.
        if (recurrenceChoice < 0 || recurrenceChoice >= SFPaymentRequest.Period.values().length) {
            return;
        }
        mRecurrenceChoice = recurrenceChoice;
        // Choice 0 gives a non-recurring request with one payment. Any other choice, for example
        // 2, gives a recurring request with a payment count of 0, periodicity Period.values()[2]
        // and the label at index 2 ("Every other" plus the weekday).
        mEditor.setIsRecurring(recurrenceChoice > 0);
        mEditor.setNumberOfPayments(recurrenceChoice > 0 ? 0 : 1);
        mEditor.setPeriodicity(SFPaymentRequest.Period.values()[recurrenceChoice]);
        // Reads mPeriodDescriptions, so a schedule must already have been selected.
        BusProvider.getInstance().post(
                new PaymentEvents.PaymentRecurrenceAvailableEvent(mPeriodDescriptions[recurrenceChoice]));
    }

    /**
     * Sends the payment only when an auth code is given or none is needed. Example: a new contact
     * with no code triggers an SMS and shows the auth screen; the same call with the entered code
     * posts the request with the PIN extra.
     */
    public void submitPaymentRequest(CharSequence authCode) {
        // If we need validation and the payment is not authenticated
        if (TextUtils.isEmpty(authCode)
                && (mContact.isNew()
                    || mEditor.getAmount().getLong() >= PIN_REQUIRED_AMOUNT)) {

            // Send the verification SMS
            Intent verifyIntent = new Intent(this, SecManagerIntentService.class);
            verifyIntent.setAction("com.drabelor.action.VERIFY_BY_SMS");
            verifyIntent.putExtra("com.drabelor.extra.MESSAGE",
                    getString(R.string.payment_auth_message, mContact.getContactName()));
            verifyIntent.putExtra("com.drabelor.extra.TIMEOUT", 300);
            startService(verifyIntent);

            // Checking the tag keeps a resend request from replacing the auth screen that is
            // already shown.
            if (getCurrentFragment() == null || !AUTH_TAG.equals(getCurrentFragment().getTag())) {
                replaceCurrentFragment(PaymentAuthFragment.newInstance(), AUTH_TAG);
            }
        } else {
            // Payment is ready to go!
            SFPaymentRequest pr = getPaymentRequest();

            Intent in = new Intent(PaymentWizardActivity.this, PaymentManagerIntentService.class);
            in.setAction("com.drabelor.action.POST_PAYMENT_REQUEST");
            in.putExtra("com.drabelor.extra.PAYMENT_REQUEST", pr);
            // An empty code is never sent, so requests that need no auth carry no PIN extra.
            if (!TextUtils.isEmpty(authCode)) {
                in.putExtra("com.drabelor.extra.EXTRA_AUTH_PIN", authCode);
            }
            startService(in);

            // If this is not secure payment (no auth code provided) show the progress wheel
            if (TextUtils.isEmpty(authCode)) {
                showWizardProgress();
            }
        }
    }

    /**
     * Requires a selected contact. A contact type other than COMPANY or PERSON opens nothing.
     */
    public void showContactEditFragment() {
        Fragment frag = null;

        switch (mContact.getType()) {
            case COMPANY:
                frag = ContactCreateCompanyFragment.newInstance(mContact);
                break;
            case PERSON:
                frag = ContactCreateCheckFragment.newInstance(mContact);
                break;
        }

        if (frag != null) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.setCustomAnimations(android.R.anim.fade_in, R.anim.slide_out_down,
                    R.anim.slide_in_up, R.anim.fade_out_short);
            tx.replace(R.id.fragment_container, frag, CONTACT_EDIT_TAG);
            // Being on the back stack lets home, a submitted contact or a completed update pop
            // back to the screen beneath.
            tx.addToBackStack(CONTACT_EDIT_TAG);
            tx.commit();
        }
    }

    public void showAmountFragment() {
        // The shared picker is seeded with the editor's amount first, so the screen opens showing
        // the current value rather than a stale one.
        getPickAmountFragment().setAmount(mEditor.getAmount());
        replaceCurrentFragment(PaymentAmountFragment.newInstance(false), AMOUNT_TAG);
    }

    public void showDetailFragment() {
        replaceCurrentFragment(PaymentDetailFragment.newInstance(false), DETAIL_TAG);
    }

    public void showReplaceAmountFragment() {
        getPickAmountFragment().setAmount(mEditor.getAmount());
        // Same as showAmountFragment but created with true and a different tag, so
        // syncFragmentState labels the picker "Done" instead of "Next".
        replaceCurrentFragment(PaymentAmountFragment.newInstance(true), REPLACE_AMOUNT_TAG);
    }

    public void showReplaceDateFragment() {
        // Schedules differ for electronic and check contacts, so the picker must match the
        // contact's delivery type.
        SFPaymentSchedule.Type scheduleType = SFPaymentSchedule.Type.CHECK;
        if (mContact.isElectronic()) {
            scheduleType = SFPaymentSchedule.Type.ELECTRONIC;
        }
        replaceCurrentFragment(
                PaymentDatePickerFragment.newInstance(scheduleType),
                DATE_TAG);
    }

    @Override
    public void onHelperButtonClicked() {
        // On the detail screen this submits without a code, which may switch to the auth screen;
        // on the date screen it applies the picker's choice and pops back. Other screens do
        // nothing.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            String tag = fragment.getTag();
            if (DETAIL_TAG.equals(tag)) {
                submitPaymentRequest(null);
            } else if (DATE_TAG.equals(tag)) {
                setSelectedPaymentSchedule(((PaymentDatePickerFragment) fragment)
                        .getSelectedPaymentSchedule());
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    public void showRecurrenceDialog() {
        // The chosen index comes back as a PaymentRecurrenceSelectedEvent, handled by
        // onRecurrenceSelected.
        DialogFragment recurDlg = PaymentRecurrenceDialogFragment.newInstance(mPeriodDescriptions,
                mRecurrenceChoice);
        recurDlg.show(getSupportFragmentManager(), "recurrence");
    }

    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            syncFragmentState();
        }
    };

    /**
     * Returning to the contact list resets the contact, amount and schedule, while the recurrence
     * index is kept. The amount screens show the picker, the detail and date screens show the
     * helper button, and any other tag hides the helper; with no fragment nothing changes.
     */
    private void syncFragmentState() {
        Fragment fragment = getCurrentFragment();

        if (fragment != null) {
            if (CONTACT_LIST_TAG.equals(fragment.getTag())) {
                // initialize payment information variables when we go back to contact list
                mContact = null;
                setSelectedAmount(SFAmount.getZero());
                setSelectedPaymentSchedule(null);
            }

            if (AMOUNT_TAG.equals(fragment.getTag())) {
                getPickAmountFragment().setLabel(getString(R.string.btn_text_next));
                showWizardAmountPicker();
                return;
            } else if (REPLACE_AMOUNT_TAG.equals(fragment.getTag())) {
                getPickAmountFragment().setLabel(getString(R.string.btn_text_done));
                showWizardAmountPicker();
                return;
            } else if (DETAIL_TAG.equals(fragment.getTag())) {
                // The button text includes the formatted amount, so it is refreshed whenever the
                // detail screen comes back to the top.
                setHelperButtonLabel(getString(R.string.btn_text_send_amount, mEditor.getAmount().format(true)));
                showWizardButton();
                return;
            } else if (DATE_TAG.equals(fragment.getTag())) {
                setHelperButtonLabel(R.string.btn_text_done);
                showWizardButton();
                return;
            }

            hideWizardHelper();
        }
    }

    /**
     * Otto calls producers when a matching subscriber registers; a null return means no event is
     * delivered.
     */
    @Produce
    public PaymentEvents.PaymentContactAvailableEvent produceSelectedContact() {
        return mContact == null ? null : new PaymentEvents.PaymentContactAvailableEvent(mContact);
    }

    @Produce
    public PaymentEvents.PaymentAmountAvailableEvent produceSelectedAmount() {
        return new PaymentEvents.PaymentAmountAvailableEvent(mEditor.getAmount());
    }

    @Produce
    public PaymentEvents.SelectedPaymentScheduleAvailableEvent produceSelectedSchedule() {
        return mSelectedPaymentSchedule == null ? null
                : new PaymentEvents.SelectedPaymentScheduleAvailableEvent(mSelectedPaymentSchedule);
    }

    @Produce
    public PaymentEvents.PaymentRecurrenceAvailableEvent produceSelectedRecurrence() {
        String recurrence = getSelectedRecurrenceDescription();
        // Produces nothing until a schedule, and with it the label array, exists.
        return recurrence != null ? new PaymentEvents.PaymentRecurrenceAvailableEvent(
                getSelectedRecurrenceDescription()) : null;
    }

    @Produce
    public PaymentEvents.PaymentRequestAvailableEvent producePaymentRequest() {
        // Builds a new merged request on each call, so subscribers always see the editor's latest
        // state.
        return new PaymentEvents.PaymentRequestAvailableEvent(getPaymentRequest());
    }

    @Subscribe
    public void onBalancesAvailable(BalanceEvents.BalancesAvailableEvent event) {
        mSafeToSpend = event.getBalances().getSafeToSpend();
    }

    @Subscribe
    public void onContactSelected(PaymentContactEvents.ContactSelected event) {
        // Picking a contact from the list moves straight on to the amount screen.
        setContact(event.getContact());
        showAmountFragment();
    }

    @Subscribe
    public void onContactAvailable(PaymentEvents.PaymentContactAvailableEvent event) {
        // Also receives the PaymentContactAvailableEvents this class posts itself, so setContact
        // runs again for the same contact.
        setContact(event.getContact());
    }

    @Subscribe
    public void onContactsAvailable(PaymentContactEvents.ContactListAvailableEvent event) {
        // Only the contact already selected is refreshed, looked up by id in the new list; a
        // contact missing from the list is left as it was.
        if (mContact != null) {
            // if any fields of the current contact have been updated from the server, copy the
            // contact object from the list of contacts and put up a PaymentContactAvailableEvent
            SFPaymentContact c = event.getContacts().get(mContact.getId());
            if (c != null) {
                setContact(c);
                BusProvider.getInstance().post(new PaymentEvents.PaymentContactAvailableEvent(c));
            }
        }
    }

    @Subscribe
    public void onContactCreated(PaymentContactEvents.ContactCreateRequestCompletedEvent event) {
        // Matched by the local contact's id, then replaced by the server's version of the contact.
        if (mContact != null && event.getLocalContact().getId().equals(mContact.getId())) {
            setContact(event.getRemoteContact());
            BusProvider.getInstance().post(new PaymentEvents.PaymentContactAvailableEvent(event.getRemoteContact()));
        }
    }

    @Subscribe
    public void onContactCreateFailed(PaymentContactEvents.ContactCreateRequestFailedEvent event) {
        SFPaymentContact contact = event.getPaymentContact();

        // A failure is also applied when no contact is selected, so the failed contact becomes the
        // current one again. Status 400 is reported as invalid contact data, and any other status
        // as a network error.
        if (mContact == null || contact.getId().equals(mContact.getId())) {
            // re-select the contact that failed to be created
            setContact(contact);

            // Put up an error message dependent on the error code
            if (event.getResponseCode() == 400) {
                mErrorZapper.zap(R.string.payment_contact_error_invalid);
            } else {
                mErrorZapper.zap(R.string.error_network_short);
            }
        }
    }

    @Subscribe
    public void onContactUpdated(PaymentContactEvents.ContactUpdateRequestCompletedEvent event) {
        SFPaymentContact contact = event.getPaymentContact();
        if (mContact != null && contact.getId().equals(mContact.getId())) {
            setContact(contact);
            Fragment fragment = getCurrentFragment();
            // Leaves the edit screen only if it is still on top, so an update that arrives later
            // does not pop some other screen.
            if (fragment != null && CONTACT_EDIT_TAG.equals(fragment.getTag())) {
                getSupportFragmentManager().popBackStack();
            }

            // don't show update zapper if the contact was not modified
            if (event.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                mSuccessZapper.zap(R.string.payment_contact_updated);
            }
            BusProvider.getInstance().post(new PaymentEvents.PaymentContactAvailableEvent(contact));
        }
    }

    @Subscribe
    public void onContactUpdateFailed(PaymentContactEvents.ContactUpdateRequestFailedEvent event) {
        // Errors are shown only for the contact currently selected.
        if (mContact != null && event.getPaymentContact().getId().equals(mContact.getId())) {
            // Put up an error message dependent on the error code
            if (event.getResponseCode() == 400) {
                mErrorZapper.zap(R.string.payment_contact_error_invalid);
            } else {
                mErrorZapper.zap(R.string.error_network_short);
            }
        }
    }

    @Subscribe
    public void onContactDeleted(PaymentContactEvents.ContactDeleted event) {
        SFPaymentContact contact = event.getContact();
        if (mContact != null && contact.getId().equals(mContact.getId())) {
            // Cleared before popping; the pop back to the list also resets amount and schedule
            // through syncFragmentState.
            mContact = null; // make sure no more contact events happen
            popToFirst(); // send user back to contact list
        }
    }

    @Subscribe
    public void onContactDeleteFailed(PaymentContactEvents.ContactDeleteRequestFailedEvent event) {
        // Shown whether or not the deleted contact is the one selected.
        mErrorZapper.zap(getString(R.string.payment_contact_error_delete));
    }

    @Subscribe
    public void onPaymentRequestCreated(PaymentEvents.PaymentCreateRequestCompletedEvent event) {
        mSuccessZapper.zap(getString(R.string.payment_send_success));
        // Returning to the list resets the wizard state for the next payment.
        popToFirst();
    }

    @Subscribe
    public void onPaymentRequestCreateFailed(PaymentEvents.PaymentCreateRequestFailedEvent event) {
        switch (event.getResponseCode()) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                // Only a 400 whose message contains "Invalid pin" is treated as a wrong auth code;
                // other 400s count as a rejected payment.
                if (event.getResponseMessage().contains("Invalid pin")) {
                    mErrorZapper.zap(getString(R.string.payment_auth_failure));
                } else {
                    mErrorZapper.zap(getString(R.string.payment_send_failure));
                }
                break;
            default:
                mErrorZapper.zap(R.string.error_network_short);
                break;
        }

        // Show wizard button for failure unless we're waiting for PIN
        Fragment fragment = getCurrentFragment();
        // Restores the helper button hidden by the progress wheel, except on the auth screen where
        // the user retries by entering a code.
        if (fragment != null && !AUTH_TAG.equals(fragment.getTag())) {
            showWizardButton();
        }
    }

    @Subscribe
    public void onPaymentRequestUpdated(PaymentEvents.PaymentUpdateRequestCompletedEvent event) {
        mSuccessZapper.zap(getString(R.string.payment_update_success));
        popToFirst();
    }

    @Subscribe
    public void onPaymentRequestUpdateFailed(PaymentEvents.PaymentUpdateRequestFailedEvent event) {
        // The button comes back so the user can try again.
        mErrorZapper.zap(getString(R.string.payment_update_failure));
        showWizardButton();
    }

    @Subscribe
    public void onAmountSelected(PaymentEvents.PaymentAmountSelectedEvent event) {
        // if the amount is above the safe-to-spend amount, zap the user
        SFAmount amount = event.getAmount();
        // An amount above the safe-to-spend balance only triggers a warning and is still accepted.
        if (mSafeToSpend != null && amount.compareTo(mSafeToSpend) > 0) {
            mErrorZapper.zap(getString(R.string.payment_amount_sts, amount.format(true)));
        }
        setSelectedAmount(event.getAmount());
        // A modal amount screen pops back to the detail screen; the first amount entry moves
        // forward to it instead.
        if (event.isModal()) {
            getSupportFragmentManager().popBackStack();
        } else {
            showDetailFragment();
        }
    }

    @Subscribe
    public void onAmountError(PickAmountEvents.AmountError event) {
        mErrorZapper.zap(event.getError());
    }

    @Subscribe
    public void onRecurrenceSelected(PaymentEvents.PaymentRecurrenceSelectedEvent event) {
        // Bad indexes are ignored inside setSelectedRecurrenceChoice.
        setSelectedRecurrenceChoice(event.getRecurrenceChoice());
    }

    @Subscribe
    public void onPaymentSchedulesAvailable(PaymentEvents.PaymentSchedulesAvailableEvent event) {
        // cache two separate payment schedule responses...
        mElectronicPaymentSchedules = event.getElectronicPaymentSchedules();
        mCheckPaymentSchedules = event.getCheckPaymentSchedules();
        // ...and choose the appropriate one if the contact is already selected
        if (mContact != null && mSelectedPaymentSchedule == null) {
            // populate dates and do post
            Date withdrawalDate = SFDateUtils.getMidnightUtc();
            if (mContact.isElectronic()) {
                setSelectedPaymentSchedule(mElectronicPaymentSchedules.getScheduleForWithdrawalDate(withdrawalDate));
            } else {
                setSelectedPaymentSchedule(mCheckPaymentSchedules.getScheduleForWithdrawalDate(withdrawalDate));
            }
            mEditor.setDatesFromSchedule(mSelectedPaymentSchedule);
            BusProvider.getInstance().post(
                    new PaymentEvents.SelectedPaymentScheduleAvailableEvent(mSelectedPaymentSchedule));
        }
    }

    @Subscribe
    public void onPaymentScheduleSelected(PaymentEvents.PaymentScheduleSelectedEvent event) {
        // Applies the picked date and leaves the date screen.
        setSelectedPaymentSchedule(event.getPaymentSchedule());
        getSupportFragmentManager().popBackStack();
    }

    @Subscribe
    public void onPaymentSendItemClicked(PaymentEvents.PaymentDetailItemClickedEvent event) {
        // Routes taps on the detail screen's amount, recurrence and date items to their editors;
        // other ids are ignored.
        switch (event.getClickedResId()) {
            case R.id.amount:
                showReplaceAmountFragment();
                break;
            case R.id.recurrence_button:
                showRecurrenceDialog();
                break;
            case R.id.date:
                showReplaceDateFragment();
                break;
        }
    }

    @Subscribe
    public void onAuthCodeEntered(AuthCodeEvents.CodeEntered event) {
        // With a non-empty code the request is posted together with the PIN.
        submitPaymentRequest(event.getAuthCode());
    }

    @Subscribe
    public void onResendAuthCode(AuthCodeEvents.ResendCode event) {
        // A null code takes the auth branch again, which sends a new SMS without reopening the
        // auth screen.
        submitPaymentRequest(null);
    }

    @Subscribe
    public void onContactSubmitted(PaymentContactEvents.ContactSubmitted event) {
        // Leaves the edit screen; the outcome arrives later as a contact update or failure event.
        getSupportFragmentManager().popBackStack();
    }
}
