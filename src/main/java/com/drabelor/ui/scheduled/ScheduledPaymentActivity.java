/*
 * Edits an existing scheduled payment. It loads the payment, its request, the contacts and both
 * kinds of payment schedules through PaymentManagerIntentService, which reply as Otto bus events.
 * Setup waits until onDependencyFetched sees every piece, then shows the detail screen. Tapping
 * amount, date or recurrence opens a child screen or dialog that posts its choice back on the bus.
 * Each choice is applied to mEditor, the pending changes held against mPaymentRequest, and saved
 * at once through submitPaymentRequest. Larger amounts first go through a texted verification
 * code. The @Produce methods replay the current state to any screen that registers later.
 */
package com.drabelor.ui.scheduled;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.text.TextUtils;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.data.SFPayment;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.data.SFPaymentRequest;
import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.event.AuthCodeEvents.CodeEntered;
import com.drabelor.event.AuthCodeEvents.ResendCode;
import com.drabelor.event.BalanceEvents.BalancesAvailableEvent;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PaymentContactEvents.ContactListAvailableEvent;
import com.drabelor.event.PaymentEvents.NextPaymentsAvailableEvent;
import com.drabelor.event.PaymentEvents.PaymentAmountAvailableEvent;
import com.drabelor.event.PaymentEvents.PaymentAmountSelectedEvent;
import com.drabelor.event.PaymentEvents.PaymentContactAvailableEvent;
import com.drabelor.event.PaymentEvents.PaymentDeleteFailed;
import com.drabelor.event.PaymentEvents.PaymentDeleted;
import com.drabelor.event.PaymentEvents.PaymentDetailItemClickedEvent;
import com.drabelor.event.PaymentEvents.PaymentFetchCompleted;
import com.drabelor.event.PaymentEvents.PaymentFetchFailed;
import com.drabelor.event.PaymentEvents.PaymentRecurrenceAvailableEvent;
import com.drabelor.event.PaymentEvents.PaymentRecurrenceSelectedEvent;
import com.drabelor.event.PaymentEvents.PaymentRequestAvailableEvent;
import com.drabelor.event.PaymentEvents.PaymentRequestFetchCompleted;
import com.drabelor.event.PaymentEvents.PaymentRequestFetchFailed;
import com.drabelor.event.PaymentEvents.PaymentScheduleSelectedEvent;
import com.drabelor.event.PaymentEvents.PaymentSchedulesAvailableEvent;
import com.drabelor.event.PaymentEvents.PaymentUpdateRequestCompletedEvent;
import com.drabelor.event.PaymentEvents.PaymentUpdateRequestFailedEvent;
import com.drabelor.event.PaymentEvents.SelectedPaymentScheduleAvailableEvent;
import com.drabelor.event.PickAmountEvents.AmountError;
import com.drabelor.http.SFPaymentSchedulesResponse;
import com.drabelor.service.PaymentManagerIntentService;
import com.drabelor.service.SecManagerIntentService;
import com.drabelor.ui.SafeToSpendWizardActivity;
import com.drabelor.ui.payments.PaymentAmountFragment;
import com.drabelor.ui.payments.PaymentAuthFragment;
import com.drabelor.ui.payments.PaymentDatePickerFragment;
import com.drabelor.ui.payments.PaymentDetailFragment;
import com.drabelor.ui.payments.PaymentRecurrenceDialogFragment;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Map;

import static com.drabelor.util.SFDateUtils.getInflectedDayOfMonth;
import static com.drabelor.util.SFDateUtils.getInflectedWeekdayInMonth;
import static com.drabelor.util.SFDateUtils.getMonthName;
import static com.drabelor.util.SFDateUtils.getWeekdayName;
import static org.apache.commons.lang3.ArrayUtils.indexOf;

public class ScheduledPaymentActivity extends SafeToSpendWizardActivity {
    /**
     * Intent extras: the caller passes either the payment and its request directly, or just the
     * payment id to fetch by. EXTRA_DELETED tells the caller in the result whether the request was
     * deleted.
     */
    public static final String EXTRA_PAYMENT = "com.drabelor.extra.PAYMENT";
    public static final String EXTRA_PAYMENT_REQUEST = "com.drabelor.extra.PAYMENT_REQUEST";
    public static final String EXTRA_PAYMENT_ID = "com.drabelor.extra.PAYMENT_ID";
    public static final String EXTRA_DELETED = "com.drabelor.extra.DELETED";

    /**
     * Keys for state kept across recreation. The contact map and schedule lists are not saved, so
     * onResume fetches them again.
     */
    private static final String PAYMENT_REQUEST = "com.drabelor.payment.payment_request";
    private static final String PAYMENT_REQUEST_EDITOR = "com.drabelor.payment.payment_request_editor";
    private static final String CONTACT = "com.drabelor.payment.contact";
    private static final String PAYMENT_SCHEDULE = "com.drabelor.payment.payment_shcedule";
    private static final String ORIGINAL_PAYMENT = "com.drabelor.payment.original_payment";
    private static final String DATE_PICKER_MODE = "com.drabelor.payment.date_picker_mode";

	/**
	 * Back stack tags; syncContactState and onHelperButtonClicked read them to tell which screen
	 * is showing.
	 */
	private static final String AMOUNT_TAG = "AMOUNT_TAG";
	private static final String DETAIL_TAG = "DETAIL_TAG";
	private static final String DATE_TAG = "DATE_TAG";
	private static final String AUTH_TAG = "AUTH_TAG";

    /**
     * The minimum amount for a payment.
     */
    private static final long MIN_PAYMENT_AMOUNT = 10000L;

    /**
     * The maximum amount for a payment.
     */
    private static final long MAX_PAYMENT_AMOUNT = 50000000L;

    /**
     * This is the threshold at which payment needs sms verification.
     */
    private static final int PIN_REQUIRED_AMOUNT = 10000000;

	/**
	 * The request as fetched; isDirty compares mEditor against it, and deletion sends it
	 * unchanged.
	 */
	private SFPaymentRequest mPaymentRequest;
	private SFPaymentRequest.Editor mEditor;
	/**
	 * Contacts keyed by uuid, looked up with the request's getContactUuid.
	 */
	private Map<String, SFPaymentContact> mContacts;
	private SFPaymentContact mContact;
	/**
	 * Only one of these two lists is used, chosen by whether the contact is electronic.
	 */
	private SFPaymentSchedulesResponse mCheckPaymentSchedules;
	private SFPaymentSchedulesResponse mElectronicPaymentSchedules;
    private SFPaymentSchedule mSelectedPaymentSchedule;
	/**
	 * Makes the setup in onDependencyFetched run at most once per activity instance, however many
	 * fetch events arrive.
	 */
	private boolean mHasFetchedEverything = false;
	/**
	 * Index into both SFPaymentRequest.Period.values() and mPeriodDescriptions; 0 means a one-time
	 * payment.
	 */
	private int mRecurrenceChoice;
    /**
     * Set to 1 once setup is done and carried across recreation.
     */
    private int mDatePickerMode;
	/**
	 * Six recurrence labels worded from the selected schedule's arrival date and indexed like
	 * mRecurrenceChoice; null until a schedule is selected.
	 */
	private String[] mPeriodDescriptions;
    private Zapper mErrorZapper;
    /**
     * Null until a balances event arrives; an amount above it only draws a warning.
     */
    private SFAmount mSafeToSpend;
    /**
     * The payment being edited. Its delivery date picks the initial schedule, and it goes along
     * with every update and delete.
     */
    private SFPayment mOriginalPayment;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.label_scheduled_payment);

        // The amount picker is set up before anything else, because onResumeFragments configures
        // it on every resume.
        requestPickAmountFragment();
        mErrorZapper = new Zapper.Builder(this, R.layout.zap_error).build();
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        // On a fresh start, either extra may be absent, in which case onResume fetches the payment
        // by id.
        if (savedInstanceState == null) {
            mOriginalPayment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
            mPaymentRequest = getIntent().getParcelableExtra(EXTRA_PAYMENT_REQUEST);
        } else {
            mOriginalPayment = savedInstanceState.getParcelable(ORIGINAL_PAYMENT);
            mPaymentRequest = savedInstanceState.getParcelable(PAYMENT_REQUEST);
            mEditor = savedInstanceState.getParcelable(PAYMENT_REQUEST_EDITOR);
            mSelectedPaymentSchedule = savedInstanceState.getParcelable(PAYMENT_SCHEDULE);
            mContact = savedInstanceState.getParcelable(CONTACT);
            // the editor is only saved once everything has been fetched
            if (mEditor != null) {
                // The editor is only present if setup had finished before recreation, so the
                // user's unsaved recurrence choice is kept rather than read from the request.
                mRecurrenceChoice = indexOf(SFPaymentRequest.Period.values(), mEditor.getPeriodicity());
            }
            mDatePickerMode = savedInstanceState.getInt(DATE_PICKER_MODE);
            // Rebuilds the recurrence labels and pushes the restored schedule's dates back into
            // the editor.
            setSelectedPaymentSchedule(mSelectedPaymentSchedule);
            //assume we have everything fetched.
            onDependencyFetched();
        }

        // The result stays cancelled unless a save or delete later sets RESULT_OK.
        setResult(RESULT_CANCELED, null);
    }

	@Override protected void onResume() {
		super.onResume();
		// Registering also makes Otto call the @Produce methods for any subscribers, replaying the
		// current state.
		BusProvider.getInstance().register(this);

        // Progress covers the screen until onDependencyFetched calls finishProgress. Without a
        // request and without an id there is nothing to load, so the activity closes.
        if (mPaymentRequest == null) {
            getBlinderFragment().showProgress();
            String paymentId = getIntent().getStringExtra(EXTRA_PAYMENT_ID);
            if (paymentId == null) {
                Toast.makeText(this, R.string.payment_error_not_found, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Intent intent = new Intent(this, PaymentManagerIntentService.class);
                intent.setAction("com.drabelor.action.GET_PAYMENT");
                intent.putExtra("com.drabelor.extra.PAYMENT_ID", paymentId);
                startService(intent);
            }
        }

		// Only pieces still missing are requested; each answer arrives as a bus event and ends in
		// onDependencyFetched.
		if (mContacts == null) {
			Intent intent = new Intent(this, PaymentManagerIntentService.class);
			intent.setAction("com.drabelor.action.GET_CONTACTS");
			startService(intent);
		}

		if (mCheckPaymentSchedules == null|| mElectronicPaymentSchedules == null) {
			Intent intent = new Intent(this, PaymentManagerIntentService.class);
			intent.setAction("com.drabelor.action.GET_PAYMENT_SCHEDULES");
			startService(intent);
		}
	}

	@Override protected void onResumeFragments() {
		super.onResumeFragments();

		// Runs on each resume, so the shared picker always has debit mode and the minimum and
		// maximum payment limits.
		PickAmountFragment fragment = getPickAmountFragment();
		fragment.setAmountType(PickAmountFragment.AmountType.DEBIT);
		fragment.setMinAmount(SFAmount.valueOf(MIN_PAYMENT_AMOUNT));
        fragment.setMaxAmount(SFAmount.valueOf(MAX_PAYMENT_AMOUNT));

        syncContactState();
	}

	@Override protected void onPause() {
		super.onPause();
		// Events posted while paused are not delivered; onResume requests any pieces that are
		// still missing.
		BusProvider.getInstance().unregister(this);
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putParcelable(ORIGINAL_PAYMENT, mOriginalPayment);
		outState.putParcelable(PAYMENT_SCHEDULE, mSelectedPaymentSchedule);
		outState.putParcelable(PAYMENT_REQUEST, mPaymentRequest);
        outState.putParcelable(PAYMENT_REQUEST_EDITOR, mEditor);
		outState.putParcelable(CONTACT, mContact);
        outState.putInt(DATE_PICKER_MODE, mDatePickerMode);
	}

    /**
     * Updates the wizard buttons after a pop, because the screen now on top may need different
     * controls.
     */
    private OnBackStackChangedListener mOnBackStackChangedListener = new OnBackStackChangedListener() {
		@Override public void onBackStackChanged() {
			syncContactState();
		}
	};

	/**
	 * Only the date picker uses the helper button, as Save. It takes the picked schedule, returns
	 * to the detail screen and saves. With no code that save may open the code screen instead.
	 */
	@Override public void onHelperButtonClicked() {
        Fragment fragment = getCurrentFragment();
        if (fragment == null) return;

        if (DATE_TAG.equals(fragment.getTag())) {
            setSelectedPaymentSchedule(((PaymentDatePickerFragment) fragment).getSelectedPaymentSchedule());
            getSupportFragmentManager().popBackStack();
            // automatically save
            submitPaymentRequest(null);
        }
	}

    /**
     * A second source for the payment, used only while the request is still missing. If the
     * payment carries no embedded request, that request is fetched separately, and
     * onDependencyFetched waits for it.
     */
    @Subscribe public void onNextPaymentsAvailable(NextPaymentsAvailableEvent event) {
        if (mPaymentRequest == null) {
            String paymentId = getIntent().getStringExtra(EXTRA_PAYMENT_ID);
            SFPayment payment = event.getNextPayments().get(paymentId);
            if (payment != null) {
                mPaymentRequest = payment.getPaymentRequest();
                if (mPaymentRequest == null) {
                    Intent intent = new Intent(this, PaymentManagerIntentService.class);
                    intent.setAction("com.drabelor.action.GET_PAYMENT_REQUEST");
                    intent.putExtra("com.drabelor.extra.PAYMENT_REQUEST_ID", payment.getPaymentRequestId());
                    startService(intent);
                }
                mOriginalPayment = payment;
                onDependencyFetched();
            }
        }
    }

    /**
     * Events from other fetches on the shared bus are ignored unless the id matches this
     * activity's EXTRA_PAYMENT_ID.
     */
    @Subscribe public void onPaymentFetchCompleted(PaymentFetchCompleted event) {
        if (event.getPayment().getId().equals(getIntent().getStringExtra(EXTRA_PAYMENT_ID))) {
            mOriginalPayment = event.getPayment();
            mPaymentRequest = mOriginalPayment.getPaymentRequest();
            if (mPaymentRequest == null) {
                Intent intent = new Intent(this, PaymentManagerIntentService.class);
                intent.setAction("com.drabelor.action.GET_PAYMENT_REQUEST");
                intent.putExtra("com.drabelor.extra.PAYMENT_REQUEST_ID", mOriginalPayment.getPaymentRequestId());
                startService(intent);
            }
            onDependencyFetched();
        }
    }

    @Subscribe public void onPaymentFetchFailed(PaymentFetchFailed event) {
        if (event.getPaymentId().equals(getIntent().getStringExtra(EXTRA_PAYMENT_ID))) {
            Toast.makeText(this, R.string.payment_error_not_found, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * This fetch is only started after mOriginalPayment is set, so the request is matched by its
     * uuid against the payment's request id.
     */
    @Subscribe public void onPaymentRequestFetchCompleted(PaymentRequestFetchCompleted event) {
        if (event.getPaymentRequest().getUuid().equals(mOriginalPayment.getPaymentRequestId())) {
            mPaymentRequest = event.getPaymentRequest();
            onDependencyFetched();
        }
    }

    @Subscribe public void onPaymentRequestFetchFailed(PaymentRequestFetchFailed event) {
        if (event.getPaymentRequestId().equals(mOriginalPayment.getPaymentRequestId())) {
            Toast.makeText(this, R.string.payment_error_not_found, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

	/**
	 * Both lists are replaced together on each event.
	 */
	@Subscribe public void onPaymentSchedulesAvailable(PaymentSchedulesAvailableEvent event) {
		mCheckPaymentSchedules = event.getCheckPaymentSchedules();
		mElectronicPaymentSchedules = event.getElectronicPaymentSchedules();

		onDependencyFetched();
	}

    /**
     * A null schedule is ignored, keeping the previous one. The editor takes its dates from the
     * schedule, and the labels are rebuilt because they name the arrival date's weekday, month and
     * day.
     */
    public void setSelectedPaymentSchedule(SFPaymentSchedule paymentSchedule) {
        if (paymentSchedule != null) {
            mSelectedPaymentSchedule = paymentSchedule;
            mEditor.setDatesFromSchedule(mSelectedPaymentSchedule);

            // pre-format period descriptions
            final Date arrivalDate = mSelectedPaymentSchedule.getArrival();
            String monthName = getMonthName(arrivalDate);
            String weekdayName = getWeekdayName(arrivalDate);
            String inflectedDayOfMonth = getInflectedDayOfMonth(arrivalDate);
            String ordinalWeekdayInMonth = getInflectedWeekdayInMonth(arrivalDate);
            mPeriodDescriptions = new String[] {
                "Just this once",
                "Every " + weekdayName,
                "Every other " + weekdayName,
                inflectedDayOfMonth + " of every month",
                ordinalWeekdayInMonth + " " + weekdayName + " of every month",
                "Every " + monthName + " " + inflectedDayOfMonth
            };

            // Applying the current choice again posts the reworded label so screens showing it
            // update.
            setSelectedRecurrenceChoice(mRecurrenceChoice);
        }
    }

	/**
	 * Out-of-range choices are ignored. Example: choice 0 sets isRecurring false with
	 * Period.values()[0]. Choice 2 sets isRecurring true, periodicity Period.values()[2], and
	 * posts the "Every other" label.
	 */
	public void setSelectedRecurrenceChoice(int choice) {
		if (choice >= 0 && choice < SFPaymentRequest.Period.values().length) {
			mRecurrenceChoice = choice;
            mEditor.setIsRecurring(choice > 0);
            mEditor.setPeriodicity(SFPaymentRequest.Period.values()[choice]);
			BusProvider.getInstance().post(new PaymentRecurrenceAvailableEvent(mPeriodDescriptions[choice]));
		}
	}

	/**
	 * Needs the labels to have been built by setSelectedPaymentSchedule.
	 */
	public String getSelectedRecurrenceDescription() {
		return mPeriodDescriptions[mRecurrenceChoice];
	}

	/**
	 * Merges the unsaved edits into a new request, so the detail screen shows pending values
	 * rather than the stored ones.
	 */
	@Produce public PaymentRequestAvailableEvent producePaymentRequest() {
        return new PaymentRequestAvailableEvent(new SFPaymentRequest.Builder(mPaymentRequest, mEditor).build());
	}

	/**
	 * Otto delivers nothing to new subscribers when a producer returns null, so these wait until
	 * their value exists.
	 */
	@Produce public PaymentContactAvailableEvent produceSelectedContact() {
		return mContact == null ? null : new PaymentContactAvailableEvent(mContact);
	}

    @Produce public PaymentAmountAvailableEvent produceSelectedAmount() {
        return new PaymentAmountAvailableEvent(mEditor.getAmount());
    }

    @Produce public SelectedPaymentScheduleAvailableEvent produceSelectedSchedule() {
        return mSelectedPaymentSchedule == null ? null : new SelectedPaymentScheduleAvailableEvent(mSelectedPaymentSchedule);
    }

	@Produce public PaymentRecurrenceAvailableEvent produceSelectedRecurrence() {
		return mPeriodDescriptions == null ? null : new PaymentRecurrenceAvailableEvent(getSelectedRecurrenceDescription());
	}

    @Subscribe public void onBalancesAvailable(BalancesAvailableEvent event) {
        mSafeToSpend = event.getBalances().getSafeToSpend();
    }

	@Subscribe public void onContactsAvailable(ContactListAvailableEvent event) {
		mContacts = event.getContacts();
		onDependencyFetched();
	}

    /**
     * Going above safe-to-spend only warns. For example, with 100 safe-to-spend and 150 entered,
     * the error shows, yet 150 is still applied and saved.
     */
    @Subscribe public void onAmountSelected(PaymentAmountSelectedEvent event) {
        SFAmount amount = event.getAmount();
        if (mSafeToSpend != null && amount.compareTo(mSafeToSpend) > 0) {
            mErrorZapper.zap(getString(R.string.payment_amount_sts, amount.format(true)));
        }
        mEditor.setAmount(event.getAmount());
        getSupportFragmentManager().popBackStack();
        // automatically save
        submitPaymentRequest(null);
    }

    @Subscribe public void onAmountError(AmountError event) {
        mErrorZapper.zap(event.getError());
    }

	/**
	 * Unlike the helper button path, this sets the schedule and returns without saving.
	 */
	@Subscribe public void onPaymentScheduleSelected(PaymentScheduleSelectedEvent event) {
        setSelectedPaymentSchedule(event.getPaymentSchedule());
		getSupportFragmentManager().popBackStack();
	}

	/**
	 * The recurrence dialog's choice is applied and saved at once.
	 */
	@Subscribe public void onRecurrenceSelected(PaymentRecurrenceSelectedEvent event) {
		setSelectedRecurrenceChoice(event.getRecurrenceChoice());
        // automatically save
        submitPaymentRequest(null);
	}

	/**
	 * Ids from the detail screen map to one action each; any other id is ignored.
	 */
	@Subscribe public void onPaymentDetailItemClicked(PaymentDetailItemClickedEvent event) {
		switch (event.getClickedResId()) {
			case R.id.amount:
                showAmountFragment();
				break;

			case R.id.date:
				showDatePickerFragment();
				break;

			case R.id.recurrence_button:
				showRecurrenceDialog();
				break;

            case R.id.cancel_payment:
                cancelPaymentRequest();
                break;
		}
	}

	/**
	 * Sends the save again with the entered code, so submitPaymentRequest now takes the update
	 * branch instead of asking for verification.
	 */
	@Subscribe public void onAuthCodeEntered(CodeEntered codeEntered) {
		submitPaymentRequest(codeEntered.getAuthCode());
	}

    /**
     * The bus is shared, so only deletions of this activity's request close it. The OK result with
     * deleted set was already given by cancelPaymentRequest.
     */
    @Subscribe public void onPaymentDeleted(PaymentDeleted event) {
        if (TextUtils.equals(event.getPaymentRequest().getUuid(), mPaymentRequest.getUuid())) {
            finish();
        }
    }

    @Subscribe public void onPaymentDeleteFailed(PaymentDeleteFailed event) {
        // Clears the progress shown by cancelPaymentRequest so the user can continue.
        if (TextUtils.equals(event.getPaymentRequest().getUuid(), mPaymentRequest.getUuid())) {
            mErrorZapper.zap(R.string.payment_delete_failure);
            getBlinderFragment().finishProgress();
        }
    }

    /**
     * With no code, a still-dirty large amount starts SMS verification again and shows the code
     * screen anew.
     */
    @Subscribe public void onResendAuthCode(ResendCode event) {
        submitPaymentRequest(null);
    }

    /**
     * A save that needed the texted code comes back from the code screen to the payment.
     */
    @Subscribe public void onRequestUpdated(PaymentUpdateRequestCompletedEvent event) {
        popToFirst();
    }

    @Subscribe public void onRequestFailed(PaymentUpdateRequestFailedEvent event) {
        mErrorZapper.zap(getString(R.string.payment_update_failure));
        // Overrides the OK result that submitPaymentRequest set, so the caller does not treat the
        // edit as saved.
        setResult(RESULT_CANCELED, null);
    }

    /**
     * Called after every fetch and on restore. It proceeds only once the payment, request and both
     * schedule lists are present, plus either the contact map or a restored contact. Because
     * schedules are not saved, after recreation it waits for their event.
     */
    private void onDependencyFetched() {
        if (!mHasFetchedEverything && mOriginalPayment != null && mPaymentRequest != null
                && mCheckPaymentSchedules != null && mElectronicPaymentSchedules != null
                && (mContacts != null || mContact != null)) {

            mHasFetchedEverything = true;
            // A restored editor is kept, so unsaved edits survive; otherwise a fresh one starts
            // from the request.
            if (mEditor == null) {
                mEditor = mPaymentRequest.edit();
                mRecurrenceChoice = indexOf(SFPaymentRequest.Period.values(), mPaymentRequest.getPeriodicity());
            }

            if (mContact == null) {
                mContact = mContacts.get(mPaymentRequest.getContactUuid());
            }
            // Without the request's contact the payment cannot be shown, so the activity closes.
            if (mContact == null) {
                Toast.makeText(this, R.string.payment_error_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

			SFPaymentSchedulesResponse paymentSchedules = mCheckPaymentSchedules;
			if (mContact.isElectronic()) {
				paymentSchedules = mElectronicPaymentSchedules;
			}

            if (mSelectedPaymentSchedule == null) {
                // pick the schedule matching the original payment's delivery date
                setSelectedPaymentSchedule(paymentSchedules.getScheduleForArrivalDate(mOriginalPayment.getDateDelivered()));
            }

            // Set here, after setup, and saved with the instance state.
            mDatePickerMode = 1;

            // The detail screen is added only when no screen exists, so recreation does not stack
            // a second copy.
            if (getCurrentFragment() == null) {
                Fragment fragment = PaymentDetailFragment.newInstance(true);
                addFragment(fragment, DETAIL_TAG);
            }
            syncContactState();
            getBlinderFragment().finishProgress();
        }
    }

    private void showAmountFragment() {
        // Seeds the shared picker with the pending amount before its screen replaces the current
        // one.
        getPickAmountFragment().setAmount(mEditor.getAmount());
        replaceCurrentFragment(PaymentAmountFragment.newInstance(true), AMOUNT_TAG);
    }

    private void showDatePickerFragment() {
        // The date picker lists the same kind of schedules that were used to pick the initial
        // date.
        SFPaymentSchedule.Type scheduleType = SFPaymentSchedule.Type.CHECK;
        if (mContact.isElectronic()) {
            scheduleType = SFPaymentSchedule.Type.ELECTRONIC;
        }
        replaceCurrentFragment(PaymentDatePickerFragment.newInstance(scheduleType), DATE_TAG);
    }

    private void showRecurrenceDialog() {
        DialogFragment dialog = PaymentRecurrenceDialogFragment.newInstance(mPeriodDescriptions, mRecurrenceChoice);
        dialog.show(getSupportFragmentManager(), "recurrence");
    }

    private void showAuthFragment() {
        replaceCurrentFragment(PaymentAuthFragment.newInstance(), AUTH_TAG);
    }

    /**
     * The result is set to OK with deleted false before anything else, even if nothing is sent.
     * Unchanged edits send nothing.
     */
    private void submitPaymentRequest(final CharSequence pin) {
        final Intent result = new Intent();
        result.putExtra(EXTRA_DELETED, false);
        setResult(RESULT_OK, result);

        if (isDirty()) {
            // Example: an amount with getLong 10000000 and no code starts SMS verification and
            // shows the code screen; 9999999 is sent directly. The code comes back as CodeEntered
            // and calls this method again with it.
            if (TextUtils.isEmpty(pin) && mEditor.getAmount().getLong() >= PIN_REQUIRED_AMOUNT) {
                Intent intent = new Intent(this, SecManagerIntentService.class);
                intent.setAction("com.drabelor.action.VERIFY_BY_SMS");
                intent.putExtra("com.drabelor.extra.MESSAGE", getString(R.string.payment_auth_message, mContact.getContactName()));
                intent.putExtra("com.drabelor.extra.TIMEOUT", 300);
                startService(intent);

                showAuthFragment();
            } else {
                SFPaymentRequest newValues = new SFPaymentRequest.Builder(mPaymentRequest, mEditor).build();
                Intent intent = new Intent(this, PaymentManagerIntentService.class);
                intent.setAction("com.drabelor.action.UPDATE_PAYMENT_REQUEST");
                intent.putExtra("com.drabelor.extra.PAYMENT_REQUEST", newValues);
                intent.putExtra("com.drabelor.extra.CONTACT", mContact);
                intent.putExtra("com.drabelor.extra.PAYMENT", mOriginalPayment);
                // The code is attached only when one was given, which happens for amounts at or
                // above the threshold.
                if (!TextUtils.isEmpty(pin)) {
                    intent.putExtra("com.drabelor.extra.EXTRA_AUTH_PIN", pin);
                }
                startService(intent);
            }
        }
    }

    /**
     * Deletes the request as stored, ignoring pending edits. It reports deleted true to the caller
     * at once, before the service answers with PaymentDeleted or PaymentDeleteFailed.
     */
    private void cancelPaymentRequest() {
        getBlinderFragment().showProgress();
        Intent intent = new Intent(this, PaymentManagerIntentService.class);
        intent.setAction("com.drabelor.action.DELETE_PAYMENT_REQUEST");
        intent.putExtra("com.drabelor.extra.PAYMENT_REQUEST", mPaymentRequest);
        intent.putExtra("com.drabelor.extra.PAYMENT", mOriginalPayment);
        startService(intent);

        final Intent result = new Intent();
        result.putExtra(EXTRA_DELETED, true);
        setResult(RESULT_OK, result);
    }

    private boolean isDirty() {
        return mEditor.isDirty(mPaymentRequest);
    }

	/**
	 * Chooses the wizard controls from the top screen's tag: the amount screen gets the picker
	 * with Done, the date screen gets a Save helper, and any other screen hides the helper. With
	 * no screen, nothing changes.
	 */
	private void syncContactState() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (AMOUNT_TAG.equals(fragment.getTag())) {
                getPickAmountFragment().setLabel(getString(R.string.btn_text_done));
                showWizardAmountPicker();
            } else if (DATE_TAG.equals(fragment.getTag())) {
                setHelperButtonLabel(R.string.btn_text_save);
                showWizardButton();
            } else {
                hideWizardHelper();
            }
        }
	}
}
