/*
 * Shows one saving goal as a wizard of fragments and lets the user rename it, add a memo, change
 * its end date or target amount, transfer money to it, pause contributions or archive it. The goal
 * comes either as a parcelable Intent extra or, failing that, as an id in the Intent's data URI
 * that is resolved against the list a background service fetch posts back on the event bus. Edits
 * are collected in an editor, merged with the last known goal and sent to the goals service on
 * every change. Fragments are swapped in by item-click events, and the tag of the current fragment
 * decides how the helper button, picked amounts and the back key are handled. The activity only
 * hears bus events between onResume and onPause, and saves its goal, editor, id and balances
 * across recreation.
 */
package com.drabelor.ui.goals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.data.SFBalances;
import com.drabelor.data.SFGoal;
import com.drabelor.event.BusProvider;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.event.GoalsEvents;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.ui.SafeToSpendFragment;
import com.drabelor.ui.SafeToSpendWizardActivity;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.ui.scheduled.ScheduledPaymentActivity;
import com.drabelor.util.GoalCalculator;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Map;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * Relies on the wizard base class for the fragment stack, the helper button, the amount picker and
 * the blinder that shows progress or a retry message.
 */
public class GoalDetailActivity extends SafeToSpendWizardActivity {

    /**
     * Carries a parcelable goal both into this activity and out to the goals service in the update
     * and archive requests.
     */
    public static final String EXTRA_GOAL = "com.drabelor.extra.GOAL";

    /**
     * Keys for the saved-instance bundle; onSaveInstanceState writes them and onCreate reads them
     * back when the activity is recreated.
     */
    private static final String GOAL = "com.drabelor.goal.GOAL";
    private static final String GOAL_EDITOR = "com.drabelor.goal.GOAL_EDITOR";
    private static final String GOAL_ID = "com.drabelor.goal.GOAL_ID";
    private static final String BALANCES = "com.drabelor.goal.BALANCES";
    /**
     * Fragment tags; getCurrentFragment().getTag() is compared against these to route helper
     * clicks, amount picks, back presses and button state.
     */
    private static final String NAME_TAG = "NAME_TAG";
    private static final String DETAIL_TAG = "DETAIL_TAG";
    private static final String MEMO_TAG = "MEMO_TAG";
    private static final String DATE_TAG = "DATE_TAG";
    private static final String AMOUNT_TAG = "AMOUNT_TAG";
    private static final String TRANSFER_TAG = "TRANSFER_TAG";

    /**
     * Request code for the scheduled payment screen; onActivityResult only reacts to results
     * carrying this code.
     */
    private static final int PAYMENT_REQUEST = 1001;

    /**
     * Last goal known from the Intent or the service; pending changes live in mEditor, and the two
     * are merged through SFGoal.Builder before sending or posting.
     */
    private SFGoal mGoal;
    private SFGoal.Editor mEditor;
    private Zapper mSuccessZapper;
    private Zapper mErrorZapper;
    /**
     * Set only when the goal must be looked up by id, taken from the last path segment of the
     * Intent's data URI.
     */
    private String mGoalId;
    /**
     * Stays null until the first goals list event arrives, which onResume uses to avoid fetching
     * again.
     */
    private Map<String, SFGoal> mGoals;
    private SFBalances mBalances;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.empty);

        Analytics.with(this).screen("", "GoalEdit");

        // Pre-load the amount picker
        requestPickAmountFragment();

        mSuccessZapper = new Zapper.Builder(this, R.layout.zap_success).build();
        mErrorZapper = new Zapper.Builder(this, R.layout.zap_error).build();

        // A null bundle means a fresh launch, so the goal is read from the Intent; otherwise the
        // earlier state is restored below.
        if (savedInstanceState == null) {
            mGoal = getIntent().getParcelableExtra(EXTRA_GOAL);

            // Fallback to a URI, where a path ending in "/goals/abc" gives the id "abc".
            if (mGoal == null) {
                Uri data = getIntent().getData();
                if (data != null) {
                    mGoalId = data.getLastPathSegment();
                }
            }

            // If we don't get a goal nor an id, then
            // the intent won't be able to fetch a goal.
            if (mGoal == null && TextUtils.isEmpty(mGoalId)) {
                throw new IllegalArgumentException("Failed to include required Intent extras!");
            }

            // Without a goal the wizard waits: onResume starts a fetch and onGoalsAvailable starts
            // the wizard once the id is resolved.
            if (mGoal != null) {
                startWizard();
            }
        } else {
            // The editor is restored rather than rebuilt, because startWizard would create a fresh
            // editor and drop any unsaved changes.
            mGoalId = savedInstanceState.getString(GOAL_ID);
            mGoal = savedInstanceState.getParcelable(GOAL);
            mEditor = savedInstanceState.getParcelable(GOAL_EDITOR);
            mBalances = savedInstanceState.getParcelable(BALANCES);
        }

        // Keeps the helper button label and visibility in step with the screen after each push or
        // pop.
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        // Tapping the blinder retries the goals fetch, for example after the network error
        // message.
        getBlinderFragment().setOnBlinderClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchGoals();
            }
        });
    }

    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    syncFragmentState();
                }
            };

    /**
     * Any other request code or result is ignored, so returning from the payment screen without
     * deleting keeps this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finish this Activity if we deleted the referenced Payment
        if (requestCode == PAYMENT_REQUEST && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("com.drabelor.extra.DELETED", false)) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While registered, Otto also asks produceGoal for the current goal so newly attached
        // fragments receive it.
        BusProvider.getInstance().register(this);

        // Fetch only when nothing has been loaded yet, so resuming after a successful lookup does
        // not hit the service again.
        if (mGoal == null && mGoals == null) {
            fetchGoals();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The shared amount picker is reset to a neutral Done button each time fragments resume;
        // syncFragmentState then adjusts the rest for the current screen.
        getPickAmountFragment().setLabel(getString(R.string.btn_text_done));
        getPickAmountFragment().setAmountType(PickAmountFragment.AmountType.NEUTRAL);

        syncFragmentState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(GOAL_ID, mGoalId);
        outState.putParcelable(GOAL, mGoal);
        outState.putParcelable(GOAL_EDITOR, mEditor);
        outState.putParcelable(BALANCES, mBalances);
    }

    /**
     * The transfer fragment gets first refusal on back presses; only when it returns false does
     * the normal back stack pop run.
     */
    @Override
    public void onBackPressed() {
        final Fragment fragment = getCurrentFragment();
        if (fragment != null && TRANSFER_TAG.equals(fragment.getTag())) {
            if (((GoalTransferFragment) fragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Name and date screens pop one level after saving, while the memo screen pops back to the
     * first fragment.
     */
    @Override
    public void onHelperButtonClicked() {
        final Fragment fragment = getCurrentFragment();

        if (fragment != null) {
            String tag = fragment.getTag();

            if (NAME_TAG.equals(tag)) {
                final CharSequence name = ((GoalNameFragment) fragment).getGoalName();

                // A blank or whitespace-only name such as "   " has trimmed length 0 and is
                // rejected with an error, leaving the screen open.
                if (TextUtils.getTrimmedLength(name) == 0) {
                    mErrorZapper.zap(R.string.goals_error_name);
                } else {
                    setGoalName(name);
                    getSupportFragmentManager().popBackStack();
                }
            } else if (MEMO_TAG.equals(tag)) {
                final CharSequence memo = ((GoalMemoFragment) fragment).getGoalMemo();
                setGoalMemo(memo);
                popToFirst();
            } else if (DATE_TAG.equals(tag)) {
                setEndDate(((GoalDatePickerFragment) fragment).getDate());
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Gives subscribers the goal as it would look with the pending edits applied, not the last
     * saved copy.
     */
    @Produce
    public GoalsEvents.ModifiedGoalAvailableEvent produceGoal() {
        return new GoalsEvents.ModifiedGoalAvailableEvent(new SFGoal.Builder(mGoal, mEditor).build());
    }

    @Subscribe
    public void onGoalUpdated(GoalsEvents.GoalUpdatedEvent event) {
        SFGoal updatedGoal = event.getGoal();

        // Updates for other goals are ignored; only the contributed amount is copied into the
        // editor, so other unsaved edits in it are kept.
        if (updatedGoal != null && mGoal.getId().equals(updatedGoal.getId())) {
            mGoal = updatedGoal;
            mEditor.setContributedAmount(updatedGoal.getContributedAmount());

            // immediately send back the updated goal to fragments
            BusProvider.getInstance().post(new GoalsEvents.ModifiedGoalAvailableEvent(
                    new SFGoal.Builder(mGoal, mEditor).build()
            ));
        }
    }

    /**
     * Same validation as the helper button path, for fragments that post the name themselves.
     */
    @Subscribe
    public void onNameSelected(GoalsEvents.GoalNameSelectedEvent event) {
        final CharSequence name = event.getName();
        if (TextUtils.getTrimmedLength(name) == 0) {
            mErrorZapper.zap(R.string.goals_error_name);
        } else {
            setGoalName(name);
            getSupportFragmentManager().popBackStack();
        }
    }

    @Subscribe
    public void onMemoSelected(GoalsEvents.GoalMemoSelectedEvent event) {
        setGoalMemo(event.getMemo());
        popToFirst();
    }

    @Subscribe
    public void onTransferCompleted(GoalsEvents.TransferCompleted event) {
        mSuccessZapper.zap(getString(R.string.goals_transfer_completed));
        popToFirst();
    }

    /**
     * On failure the user is sent back to the amount picker only if still on the transfer screen;
     * other screens stay as they are.
     */
    @Subscribe
    public void onTransferFailed(GoalsEvents.TransferFailed event) {
        mErrorZapper.zap(getString(R.string.error_goal_transfer_failed));

        // Return to amount picker from transfer screen if necessary
        final Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment.getTag().equals(TRANSFER_TAG)) {
            showWizardAmountPicker();
        }
    }

    /**
     * Picking a date only updates the daily amount shown on the button; the date is saved when the
     * helper button is pressed.
     */
    @Subscribe
    public void onDateSelected(GoalsEvents.EndDateSelected event) {
        showDailyContribution(event.getEndDate());
    }

    @Subscribe
    public void onAmountSelected(PickAmountEvents.AmountSelected event) {
        final Fragment fragment = getCurrentFragment();

        if (fragment != null) {
            final String tag = fragment.getTag();

            // Example: a new target of 500 with 120 already spent per GoalCalculator sets the goal
            // amount to 380 and the target amount to 500 before submitting.
            if (AMOUNT_TAG.equals(tag)) {
                // The amount selected by the user becomes the new target amount
                // of the goal. We need to adjust the goal amount accordingly.
                final SFAmount goalAmount = event.getAmount();
                final SFAmount contribution = goalAmount.subtract(
                        new GoalCalculator(mGoal).getAmountSpent()
                );

                // New target amount
                mEditor.setGoalAmount(contribution);
                mEditor.setTargetAmount(goalAmount);

                getSupportFragmentManager().popBackStack();

                submitGoal();
            } else if (TRANSFER_TAG.equals(tag)) {
                // Start off with the transfer wheel spinning
                showWizardProgress();
                ((GoalTransferFragment) fragment).submitTransfer(event.getAmount());
            }
        }
    }

    @Subscribe
    public void onAmountError(PickAmountEvents.AmountError event) {
        mErrorZapper.zap(event.getError());
    }

    @Subscribe
    public void onToggleContributions(GoalsEvents.GoalContributionToggleEvent event) {
        // The editor stores a paused flag, the inverse of the contributing state in the event, and
        // the change is sent at once.
        mEditor.setIsPaused(!event.isContributing());
        submitGoal();
    }

    @Subscribe
    public void onItemClicked(FragmentItemClicked event) {
        // Ids not listed here are ignored.
        switch (event.getItemId()) {
            case R.id.name:
                showNameFragment();
                break;
            case R.id.memo:
                showMemoFragment();
                break;
            case R.id.complete_view:
                showTransferFragment();
                break;
            case R.id.transfer_button:
                // Transfer amount still needs be validated, so we will
                // get an AmountSelected event with the TRANSFER_TAG
                showTransferFragment();
                break;
            // Goals backed by a scheduled payment are edited on the payment screen, whose result
            // may finish this activity; other goals use the in-wizard amount picker.
            case R.id.change_target_button:
                if (mGoal.isPaymentGoal()) {
                    final String paymentId = mGoal.getPaymentId();
                    final Intent payment = new Intent(this, ScheduledPaymentActivity.class);
                    payment.putExtra("com.drabelor.extra.PAYMENT_ID", paymentId);
                    startActivityForResult(payment, PAYMENT_REQUEST);
                } else {
                    showAmountFragment();
                }
                break;
            case R.id.date:
                showDatePickerFragment();
                break;
            // Only hides the helper; no fragment change happens here.
            case R.id.transfer_selection_button:
                hideWizardHelper();
                break;
            case R.id.archive_goal:
                archiveGoal();
                break;
        }
    }

    /**
     * Always keeps the latest list, but only resolves a goal when one was requested by id and is
     * not loaded yet.
     */
    @Subscribe
    public void onGoalsAvailable(GoalsEvents.GoalsListAvailableEvent event) {
        mGoals = event.getGoals();

        // Turn off spinner before manipulating view
        getBlinderFragment().finishProgress();

        if (mGoal == null && !TextUtils.isEmpty(mGoalId)) {
            mGoal = event.getGoals().get(mGoalId);

            // An unknown id shows a not-found message inside the wizard content instead of
            // starting the wizard.
            if (mGoal == null) {
                ViewGroup container = (ViewGroup) findViewById(R.id.wizard_content);
                View error = LayoutInflater.from(this).inflate(R.layout.not_found_error, container, false);
                ((TextView) error.findViewById(R.id.error_message)).setText(R.string.goals_error_not_found);
                container.addView(error);
            } else {
                startWizard();
            }
        }
    }

    @Subscribe
    public void onGoalsFetchSucceeded(GoalsEvents.GoalsListRequestCompleteEvent event) {
        getBlinderFragment().finishProgress();
    }

    @Subscribe
    public void onGoalsFetchFailed(GoalsEvents.GoalsListRequestFailedEvent event) {
        getBlinderFragment().showMessage(R.string.error_network_short);
    }

    /**
     * Shows progress on the blinder; the outcome arrives on the bus as list-available,
     * request-complete or request-failed events.
     */
    private void fetchGoals() {
        getBlinderFragment().showProgress();
        Intent intent = new Intent(this, GoalsManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_ALLOWED_GOALS");
        startService(intent);
    }

    /**
     * Starts a new editor from mGoal, so any earlier pending edits are discarded.
     */
    private void startWizard() {
        mEditor = mGoal.edit();

        final GoalDetailFragment fragment = GoalDetailFragment.newInstance();
        addFragment(fragment, DETAIL_TAG);
    }

    private void showNameFragment() {
        final GoalNameFragment fragment = GoalNameFragment.newInstance(true);
        replaceCurrentFragment(fragment, NAME_TAG);
    }

    private void showMemoFragment() {
        final GoalMemoFragment fragment = GoalMemoFragment.newInstance();
        replaceCurrentFragment(fragment, MEMO_TAG);
    }

    private void showDatePickerFragment() {
        final GoalDatePickerFragment fragment = GoalDatePickerFragment.newInstance(mEditor.getEndDate());
        replaceCurrentFragment(fragment, DATE_TAG);
    }

    private void showAmountFragment() {
        final GoalAmountFragment fragment = GoalAmountFragment.newInstance();
        replaceCurrentFragment(fragment, AMOUNT_TAG);
    }

    /**
     * The picker starts at zero so an earlier amount is not carried into the transfer.
     */
    private void showTransferFragment() {
        getPickAmountFragment().setAmount(SFAmount.getZero());

        final GoalTransferFragment fragment = GoalTransferFragment.newInstance();
        replaceCurrentFragment(fragment, TRANSFER_TAG);
    }

    /**
     * mGoal itself is not changed here; it is replaced only when onGoalUpdated receives the
     * service's updated copy.
     */
    private void submitGoal() {
        final SFGoal updatedGoal = new SFGoal.Builder(mGoal, mEditor).build();
        final Intent intent = new Intent(this, GoalsManagerIntentService.class);
        intent.setAction("com.drabelor.action.UPDATE_GOAL");
        intent.putExtra(EXTRA_GOAL, updatedGoal);
        startService(intent);
    }

    /**
     * A non-zero contributed amount means money was moved into the goal, so the cached balance is
     * invalidated before the archive request.
     */
    private void archiveGoal() {
        // Immediately clear balance if a transfer was made and the balance is stale
        if (!mGoal.getContributedAmount().isZero()) {
            SafeToSpendFragment.invalidateBalance();
        }
        final Intent intent = new Intent(this, GoalsManagerIntentService.class);
        intent.setAction("com.drabelor.action.ARCHIVE_GOAL");
        intent.putExtra(EXTRA_GOAL, mGoal);
        startService(intent);

        // Finishes without waiting for the service to confirm the archive.
        finish();
    }

    /**
     * Each setter writes to the editor and submits immediately, so every confirmed change is a
     * separate update request.
     */
    private void setGoalName(CharSequence name) {
        mEditor.setName(name.toString());
        submitGoal();
    }

    private void setGoalMemo(CharSequence memo) {
        mEditor.setMemo(memo.toString());
        submitGoal();
    }

    private void setEndDate(Date date) {
        mEditor.setEndDate(date);
        submitGoal();
    }

    /**
     * Example: an end date ten days from today with goal amount 300 and 100 contributed passes 200
     * and 10 days to the calculator; ChronoUnit counts whole calendar days, so a past date gives a
     * negative count.
     */
    private void showDailyContribution(Date date) {
        // Need to do some quick math to determine number
        // of days remaining, as well as remaining amount
        final LocalDate startDate = LocalDate.now();
        final LocalDate endDate = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()).toLocalDate();

        final long daysRemaining = ChronoUnit.DAYS.between(startDate, endDate);
        final SFAmount amountRemaining = mEditor.getGoalAmount().subtract(mEditor.getContributedAmount());
        final SFAmount dailyAmount = GoalCalculator.estimateDailyContribution(amountRemaining, daysRemaining);

        // Adjust label of next button to reflect this amazing insight
        setHelperButtonLabel(getString(
                R.string.goals_daily_amount_button, SFGoal.formatDailyContribution(dailyAmount)));
    }

    /**
     * Screens not listed here, such as the detail screen, hide the helper; the transfer screen
     * leaves it as the transfer flow set it.
     */
    private void syncFragmentState() {
        final Fragment fragment = getCurrentFragment();

        if (fragment != null) {
            if (NAME_TAG.equals(fragment.getTag())) {
                setHelperButtonLabel(R.string.btn_text_save);
                showWizardButton();
            } else if (MEMO_TAG.equals(fragment.getTag())) {
                setHelperButtonLabel(R.string.btn_text_save);
                showWizardButton();
            } else if (DATE_TAG.equals(fragment.getTag())) {
                showDailyContribution(mEditor.getEndDate());
                showWizardButton();
            } else if (AMOUNT_TAG.equals(fragment.getTag())) {
                // The picker starts at the current target, with the goal minimum as its floor and
                // no upper limit.
                getPickAmountFragment().setAmount(mEditor.getTargetAmount());
                getPickAmountFragment().setMinAmount(SFGoal.MIN_GOAL_AMOUNT);
                getPickAmountFragment().resetMaxAmount();
                showWizardAmountPicker();
            } else if (!TRANSFER_TAG.equals(fragment.getTag())) {
                hideWizardHelper();
            }
        }
    }
}
