package com.drabelor.ui.goals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.event.BalanceEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.ReviewFlowController;
import com.drabelor.flow.Step;
import com.drabelor.format.IsoDateFormatter;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.ui.SafeToSpendFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFLog;
import com.drabelor.widget.ContentSwapLayout;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.util.Date;

import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

/**
 * The controller for the goal creation flow.
 * <p/>
 * <p>Note that this fragment takes a {@link #setDataUri(Uri)} call, populating data before it is
 * shown and starting the flow.
 */
public class GoalCreateFlowController extends ReviewFlowController {
    private static final String TAG_PICK_NAME = "pick_name";
    private static final String TAG_PICK_AMOUNT = "pick_amount";
    private static final String TAG_PICK_SAVE = "pick_save";
    private static final String TAG_PICK_DATE = "pick_date";
    private static final String TAG_REVIEW = "review";

    public static final String REVIEW_NAME = "review_name";
    public static final String REVIEW_AMOUNT = "review_amount";
    public static final String REVIEW_DATE = "review_date";

    /**
     * These keys name both the saved-state entries and the BoundField bindings, so renaming one
     * changes both.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_AMOUNT = "amount";
    private static final String KEY_SAVE_IT_NOW = "save-it-now";
    private static final String KEY_DATE = "date";
    private static final String KEY_DATA_URI = "data-uri";

    @Bind(R.id.swap) ContentSwapLayout mSwapLayout;

    private Zapper mZapper;

    @BoundField(KEY_NAME)
    private String mName;

    @BoundField(KEY_AMOUNT)
    private SFAmount mAmount;

    @BoundField(KEY_SAVE_IT_NOW)
    private boolean mSaveItNow;

    @BoundField(KEY_DATE)
    private Date mDate;

    /**
     * This is null until balances arrive. While it is null, onResume requests balances, and the
     * flow only starts once they arrive.
     */
    private SFAmount mSafeToSpend;

    // These are 'pre-fill' data the user can possibly accept if they agree to it.
    private Uri mDataUri;

    // onClick listener to be used when there's an error loading balances.
    private View.OnClickListener mOnRetryBalancesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The progress view is shown again before retrying, replacing the error view.
            mSwapLayout.showProgress();
            refreshBalances();
        }
    };

    /**
     * Creates a flow controller for goal creation.
     */
    public static GoalCreateFlowController newInstance() {
        return new GoalCreateFlowController();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupFlow runs only on first creation. On recreation only the field values are read
        // back.
        if (savedInstanceState != null) {
            mName = savedInstanceState.getString(KEY_NAME);
            mAmount = savedInstanceState.getParcelable(KEY_AMOUNT);
            mSaveItNow = savedInstanceState.getBoolean(KEY_SAVE_IT_NOW);
            mDate = (Date)savedInstanceState.getSerializable(KEY_DATE);
            mDataUri = savedInstanceState.getParcelable(KEY_DATA_URI);
        } else {
            setupFlow();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.goal_create_flow, container, false /* attachToRoot */);
        ButterKnife.bind(this, fragment);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();
        // Runs after the activity exists, so a URI given through setDataUri right after
        // construction is applied here. A recreated controller keeps the values it saved instead.
        if (mDataUri != null && savedInstanceState == null) populateData(mDataUri);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // Balances are fetched only while safe-to-spend is unknown. Progress stays up until
        // BalancesRequestCompleted arrives.
        if (mSafeToSpend == null) {
            mSwapLayout.showProgress();
            refreshBalances();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_NAME, mName);
        outState.putParcelable(KEY_AMOUNT, mAmount);
        outState.putBoolean(KEY_SAVE_IT_NOW, mSaveItNow);
        outState.putSerializable(KEY_DATE, mDate);
        outState.putParcelable(KEY_DATA_URI, mDataUri);
    }

    @Override
    protected void onFlowCompleted() {
        mSwapLayout.showProgress();
        submitGoal();
    }

    @Override
    protected Step getNextStep() {
        final Step current = getCurrentStep();
        // With no current step the flow is just starting.
        if (current == null) return getFirstStep();

        final String tag = current.getTag();
        Step next;
        // Only the amount and save-now steps branch. All other steps follow the superclass order,
        // and the date step also clears "save it now".
        switch (tag) {
            case TAG_PICK_AMOUNT:
                next = getStepForAmount(mAmount);
                break;

            case TAG_PICK_SAVE:
                next = getStepForSaveItNowChoice(mSaveItNow);
                break;

            case TAG_PICK_DATE:
                // An end date was picked, so the goal saves toward it even when a link without
                // one had assumed "save it now".
                mSaveItNow = false;
                next = super.getNextStep();
                break;

            default:
                next = super.getNextStep();
                break;
        }

        return next;
    }

    @Override
    protected int getFragmentContainer() {
        return R.id.content;
    }

    @Subscribe
    public void onBalancesAvailable(BalanceEvents.BalancesAvailableEvent event) {
        mSafeToSpend = event.getBalances().getSafeToSpend();
        // Each balances event received while resumed calls startFlow again.
        startFlow();
    }

    @Subscribe
    public void onBalancesRequestCompleted(BalanceEvents.BalancesRequestCompleted event) {
        if (event.isSuccess()) {
            mSwapLayout.show(R.id.content);
        } else {
            mSwapLayout.showError(R.string.error_network_short, mOnRetryBalancesClickListener);
        }
    }

    @Subscribe
    public void onGoalSubmitted(GoalsEvents.GoalCreateResultEvent event) {
        // The activity finishes only on success. On failure the user stays on the flow with an
        // error zap.
        if (event.isSuccessful()) {
            getActivity().finish();
        } else {
            mZapper.zap(R.string.goals_error_create_failed);
            mSwapLayout.show(R.id.content);
        }
    }

    /**
     * Sets the optional data URI. Once the fragment is shown, this data will be populated.
     * @param data The data URL.
     */
    public void setDataUri(@NonNull Uri data) {
        mDataUri = data;
    }

    /**
     * The main order is name, amount, save-now, date, review. The review steps are separate copies
     * used to edit a single field from the review screen.
     */
    private void setupFlow() {
        Bundle args;

        // Flow: get name
        args = new Bundle();
        args.putString("title", getString(R.string.goals_create_name_header));
        args.putString("subtitle", getString(R.string.goals_create_name_subheader));
        args.putString("button-text", getString(R.string.btn_text_next));
        addStep(Step.withFragment(TAG_PICK_NAME, PickGoalNameStepFragment.class)
                .args(args).bind(KEY_NAME, KEY_NAME).build());

        // Flow: get amount
        args = new Bundle();
        args.putString("title", getString(R.string.goals_create_amount_header));
        args.putString("subtitle", getString(R.string.goals_create_amount_subheader));
        args.putString("button-text", getString(R.string.btn_text_next));
        addStep(Step.withFragment(TAG_PICK_AMOUNT, PickGoalAmountStepFragment.class)
                .args(args).bind(KEY_AMOUNT, KEY_AMOUNT).build()
        );

        // Flow: Save It Now?
        addStep(Step.withFragment(TAG_PICK_SAVE, PickGoalSaveItNowStepFragment.class)
                .bind(KEY_SAVE_IT_NOW, KEY_SAVE_IT_NOW).build());

        // Flow: If no, pick a date.
        addStep(Step.withFragment(TAG_PICK_DATE, PickGoalDateStepFragment.class)
                .bind(KEY_DATE, KEY_DATE).bind(KEY_AMOUNT, KEY_AMOUNT).build());

        // Flow: Final step, review.
        addStep(Step.withFragment(TAG_REVIEW, GoalReviewStepFragment.class)
                        .bind(KEY_NAME, KEY_NAME)
                        .bind(KEY_AMOUNT, KEY_AMOUNT)
                        .bind(KEY_SAVE_IT_NOW, KEY_SAVE_IT_NOW)
                        .bind(KEY_DATE, KEY_DATE)
                        .isFinal()
                        .build()
        );

        // Reviews list.
        args = new Bundle();
        args.putString("button-text", getString(R.string.btn_text_done));
        addReviewStep(Step.withFragment(REVIEW_NAME, PickGoalNameStepFragment.class)
                .args(args)
                .bind(KEY_NAME, KEY_NAME)
                .build()
        );

        args = new Bundle();
        args.putString("button-text", getString(R.string.btn_text_done));
        addReviewStep(Step.withFragment(REVIEW_AMOUNT, PickGoalAmountStepFragment.class)
                .args(args)
                .bind(KEY_AMOUNT, KEY_AMOUNT)
                .build()
        );

        addReviewStep(Step.withFragment(REVIEW_DATE, PickGoalDateStepFragment.class)
                .bind(KEY_DATE, KEY_DATE)
                .bind(KEY_AMOUNT, KEY_AMOUNT)
                .build()
        );
    }

    /**
     * Goes straight to review only when a URI prefilled a non-empty name and an amount strictly
     * above MIN_GOAL_AMOUNT. An amount equal to the minimum still starts at the name step.
     */
    private Step getFirstStep() {
        return (mDataUri != null && !TextUtils.isEmpty(mName) &&
                        (mAmount != null && mAmount.compareTo(SFGoal.MIN_GOAL_AMOUNT) > 0) ?
                getStepByTag(TAG_REVIEW) : getStepByTag(TAG_PICK_NAME));
    }

    /**
     * Needs mSafeToSpend, which is set before startFlow. With 100 safe to spend, an amount of 100
     * leads to the save step and 100.01 to the date step.
     */
    private Step getStepForAmount(SFAmount amount) {
        // Skip "Save IT Now?" step if it's more than safe to spend.
        return (amount.compareTo(mSafeToSpend) <= 0
                ? getStepByTag(TAG_PICK_SAVE) : getStepByTag(TAG_PICK_DATE));
    }

    private Step getStepForSaveItNowChoice(boolean saveItNow) {
        // If they want to save IT now, skip the PICK_DATE step.
        return getStepByTag(saveItNow ? TAG_REVIEW : TAG_PICK_DATE);
    }

    private void refreshBalances() {
        Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_BALANCES");
        getActivity().startService(intent);
    }

    /**
     * Attempt to populate data from the query parameters of the data URI.
     * @param dataUri The data from the url.
     */
    private void populateData(Uri dataUri) {
        // A missing parameter yields null, which getFirstStep treats as no name.
        mName = dataUri.getQueryParameter("name");

        String amount = dataUri.getQueryParameter("amount");
        if (!TextUtils.isEmpty(amount)) {
            try {
                // On a parse failure the previous amount is kept and only a warning is logged.
                mAmount = SFAmount.parse(amount);
            } catch (ParseException e) {
                SFLog.w("Failed to parse amount!", e);
            }
        }

        String endDate = dataUri.getQueryParameter("end");
        if (!TextUtils.isEmpty(endDate)) {
            try {
                mDate = new IsoDateFormatter().parseDate(endDate);
            } catch (ParseException e) {
                SFLog.w("Failed to parse end date!", e);
                // An unparseable end date is treated like a missing one: save now.
                mSaveItNow = true;
            }
        } else {
            // assume the users wants to be done with this goal now.
            mSaveItNow = true;
        }
    }

    private void submitGoal() {
        SFGoal.Builder builder = new SFGoal.Builder();
        builder.setName(mName);
        builder.setTargetAmount(mAmount);
        // The target and goal amounts both start as the entered amount.
        builder.setGoalAmount(mAmount);
        // The start date is 3 AM today, New York time.
        final ZoneId newYorkTimeZone = ZoneId.of("America/New_York");
        // "Today" comes from the device's default zone, then 3 AM of that date is placed in New
        // York time. Late at night west of New York, the device date can already differ from New
        // York's.
        final ZonedDateTime startOfTodayNewYorkTime = LocalDate.now().atTime(3, 0, 0)
                .atZone(newYorkTimeZone);
        // toEpochSecond drops sub-second precision; nothing is lost because the time is exactly
        // 3:00:00.
        final Date startOfToday = new Date(startOfTodayNewYorkTime.toEpochSecond() * 1000);
        builder.setStartDate(startOfToday);

        if (mSaveItNow) {
            // Saving now ends the goal today with the full amount counted as contributed.
            builder.setEndDate(startOfToday);
            builder.setContributedAmount(mAmount);

            // invalidate the balance so the Goal amount gets taken out after this.
            SafeToSpendFragment.invalidateBalance();
        } else {
            // Otherwise the goal ends on the picked date with nothing contributed yet.
            builder.setEndDate(mDate);
            builder.setContributedAmount(SFAmount.getZero());
        }

        Intent intent = new Intent(getActivity(), GoalsManagerIntentService.class);
        intent.setAction("com.drabelor.action.CREATE_GOAL");
        intent.putExtra("com.drabelor.extra.GOAL", builder.build());
        getActivity().startService(intent);
    }
}
