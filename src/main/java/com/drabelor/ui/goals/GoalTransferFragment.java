/*
 * Lets the user move money between one goal and either another goal or safe to spend, inside the
 * safe-to-spend wizard activity whose amount picker it drives. The goal arrives on the event bus,
 * which also creates the hidden goal picker child. The user switches between entering an amount
 * and choosing the other side, and a selected goal brings the screen back to amount entry. Each
 * entry into amount entry recomputes the picker's minimum, maximum and shortcut amounts.
 * submitTransfer hands the final amount to the goals service, and state, direction and both goals
 * survive recreation through the saved bundle.
 */
package com.drabelor.ui.goals;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.adapter.GoalPickerItem;
import com.drabelor.data.SFBalances;
import com.drabelor.data.SFGoal;
import com.drabelor.data.SFGoalTransfer;
import com.drabelor.event.BalanceEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.GoalsEvents;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.ui.SafeToSpendFragment;
import com.drabelor.ui.SafeToSpendWizardActivity;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.util.GoalCalculator;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ThemeUtils;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * This fragment transfers funds either to or form a goal, from another goal or
 * safe to spend. The direction and source/destination goals are configurable.
 *
 */
public class GoalTransferFragment extends Fragment {
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String KEY_GOAL = "GOAL";
    private static final String KEY_TRANSFER_GOAL = "TRANSFER_GOAL";
    private static final String KEY_STATE = "STATE";
    private static final String KEY_DIRECTION = "DIRECTION";
    /**
     * Screen states passed to setState; mState always holds the one last applied.
     */
    private static final int STATE_ENTER_AMOUNT = 0;
    private static final int STATE_PICK_GOAL = 1;
    /**
     * View animator child indexes: the selection row is shown for amount entry, the direction view
     * while picking a goal.
     */
    private static final int ANIMATOR_CHILD_SELECT = 0;
    private static final int ANIMATOR_CHILD_DIRECTION = 1;
    /**
     * An unrestored mDirection starts at 0, so DIRECTION_FROM is the default: money moves from
     * mTransferGoal (or safe to spend) into mGoal, while DIRECTION_TO moves it from mGoal to the
     * other side.
     */
    private static final int DIRECTION_FROM = 0;
    private static final int DIRECTION_TO = 1;
    /**
     * Lower bound handed to the amount picker, through SFAmount.valueOf, for every transfer
     * whatever the direction.
     */
    private static final long MIN_TRANSFER_AMOUNT = 100L;

    private TextView mHeaderView;
    private TextView mGoalNameView;
    private View mSelectionButton;
    private TextView mDirectionView;
    private TextView mTransferGoalView;
    private View mTransferToButton;
    private View mTransferFromButton;
    private ViewAnimator mAnimator;
    /**
     * Created once, on the first goal event, and kept hidden in its container until goal picking;
     * setState reads it without a null check.
     */
    private GoalPickerFragment mGoalPickerFragment;
    /**
     * Latest balances from the bus; while null, no safe-to-spend maximum is set on the picker.
     */
    private SFBalances mBalances;
    private SFGoal mGoal;
    /**
     * The other side of the transfer; null stands for safe to spend throughout this class.
     */
    private SFGoal mTransferGoal;
    private int mState;
    private int mDirection;

    public static GoalTransferFragment newInstance() {
        return new GoalTransferFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goal_transfer_fragment, container, false);
        mHeaderView = (TextView) view.findViewById(R.id.primary_header);
        mGoalNameView = (TextView) view.findViewById(R.id.goal_name);
        mSelectionButton = view.findViewById(R.id.transfer_selection_button);
        mDirectionView = (TextView) view.findViewById(R.id.transfer_direction);
        mTransferGoalView = (TextView) view.findViewById(R.id.transfer_goal);
        mTransferToButton = view.findViewById(R.id.transfer_direction_to);
        mTransferFromButton = view.findViewById(R.id.transfer_direction_from);
        mAnimator = (ViewAnimator) view.findViewById(R.id.animator);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.with(getActivity()).screen("", "GoalTransfer");

        mSelectionButton.setOnClickListener(mOnClickListener);
        mTransferToButton.setOnClickListener(mOnClickListener);
        mTransferFromButton.setOnClickListener(mOnClickListener);

        // Only the field is set here; the views are switched in onResume through setState.
        if (savedInstanceState == null) {
            // Default state.
            mState = STATE_ENTER_AMOUNT;
        } else {
            // Restore state.
            mGoal = savedInstanceState.getParcelable(KEY_GOAL);
            mTransferGoal = savedInstanceState.getParcelable(KEY_TRANSFER_GOAL);
            mDirection = savedInstanceState.getInt(KEY_DIRECTION);
            mState = savedInstanceState.getInt(KEY_STATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // setState with the current mState reapplies the saved screen to the rebuilt views, and
        // since old and new state match it switches without animation.
        BusProvider.getInstance().register(this);
        setState(mState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so no bus events reach the fragment while it
        // is paused.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_GOAL, mGoal);
        outState.putParcelable(KEY_TRANSFER_GOAL, mTransferGoal);
        outState.putInt(KEY_DIRECTION, mDirection);
        outState.putInt(KEY_STATE, mState);
    }

    @Subscribe
    public void onGoalAvailable(GoalsEvents.ModifiedGoalAvailableEvent event) {
        mGoal = event.getGoal();
        // The picker is added hidden only once; later goal events reuse it and only refresh the
        // goal's name and color.
        if (mGoalPickerFragment == null) {
            mGoalPickerFragment = GoalPickerFragment.newInstance(null, GoalPickerItem.withGoal(mGoal), true);
        }
        if (!mGoalPickerFragment.isAdded()) {
            FragmentTransaction tx = getChildFragmentManager().beginTransaction();
            tx.add(R.id.pick_goal_fragment, mGoalPickerFragment);
            tx.hide(mGoalPickerFragment);
            tx.commit();
        }
        mGoalNameView.setText(mGoal.getName());
        mGoalNameView.setTextColor(Color.parseColor(mGoal.getColor()));
    }

    @Subscribe
    public void onBalancesAvailable(BalanceEvents.BalancesAvailableEvent event) {
        mBalances = event.getBalances();
        // With no transfer goal the maximum can come from the safe-to-spend balance, so the bounds
        // are refreshed now that it is known; a chosen goal's bound does not depend on balances.
        if (mTransferGoal == null) {
            setAmountBounds();
        }
    }

    @Subscribe
    public void onGoalSelected(GoalsEvents.GoalSelectedEvent event) {
        // Going back to amount entry hides the picker and recomputes bounds and shortcuts for the
        // chosen goal.
        mTransferGoal = event.getGoal();
        setState(STATE_ENTER_AMOUNT);
    }

    /**
     * Returns true only when it consumed the press by leaving goal picking for amount entry; in
     * amount entry the caller handles back itself.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (STATE_PICK_GOAL == mState) {
            setState(STATE_ENTER_AMOUNT);
            handled = true;
        }
        return handled;
    }

    public void setState(int state) {
        // Animations are picked from the old mState before it is overwritten: entering goal
        // picking slides down, leaving it slides up, and any other pair, such as reapplying the
        // same state, switches instantly.
        if (mState == STATE_ENTER_AMOUNT && state == STATE_PICK_GOAL) {
            mAnimator.setInAnimation(getActivity(), R.anim.slide_in_down);
            mAnimator.setOutAnimation(getActivity(), R.anim.slide_out_down);
        } else if (mState == STATE_PICK_GOAL && state == STATE_ENTER_AMOUNT) {
            mAnimator.setInAnimation(getActivity(), R.anim.slide_in_up);
            mAnimator.setOutAnimation(getActivity(), R.anim.slide_out_up);
        } else {
            mAnimator.setInAnimation(null);
            mAnimator.setOutAnimation(null);
        }
        mState = state;
        switch (state) {
            case STATE_ENTER_AMOUNT:
                mAnimator.setDisplayedChild(ANIMATOR_CHILD_SELECT);
                ((SafeToSpendWizardActivity) getActivity()).requestPickAmountFragment();
                ((SafeToSpendWizardActivity) getActivity()).showWizardAmountPicker();
                // The picker is hidden with a short fade only when it is currently showing.
                if (mGoalPickerFragment.isVisible()) {
                    FragmentTransaction tx = getChildFragmentManager().beginTransaction();
                    tx.setCustomAnimations(FragmentTransaction.TRANSIT_NONE, R.anim.fade_out_short);
                    tx.hide(mGoalPickerFragment);
                    tx.commit();
                }
                // Bounds and shortcuts are recomputed on every entry into amount entry, so a goal
                // picked in the other state takes effect here.
                setAmountBounds();
                populateShortcuts();
                break;
            case STATE_PICK_GOAL:
                mAnimator.setDisplayedChild(ANIMATOR_CHILD_DIRECTION);
                // The picker was added hidden, so it is shown only when still hidden.
                if (mGoalPickerFragment.isHidden()) {
                    FragmentTransaction tx = getChildFragmentManager().beginTransaction();
                    tx.show(mGoalPickerFragment);
                    tx.commit();
                }
                ((SafeToSpendWizardActivity) getActivity()).hideWizardHelper();
                break;
        }
        // Labels are refreshed after either state so they match mTransferGoal and mDirection.
        populateViews();
    }

    /**
     * Sets the picker's range from the side the money leaves. Example: DIRECTION_FROM with no
     * transfer goal and safe-to-spend balance B gives 100 to B; with transfer goal G it gives 100
     * to G's contributed amount; DIRECTION_TO gives 100 to mGoal's contributed amount. Without
     * balances the maximum is left as it was.
     */
    private void setAmountBounds() {
        PickAmountFragment amountFragment = ((SafeToSpendWizardActivity) getActivity()).getPickAmountFragment();
        amountFragment.setMinAmount(SFAmount.valueOf(MIN_TRANSFER_AMOUNT));
        if (mDirection == DIRECTION_FROM) {
            if (mTransferGoal == null) {
                if (mBalances != null) {
                    amountFragment.setMaxAmount(mBalances.getSafeToSpend());
                }
            } else {
                amountFragment.setMaxAmount(mTransferGoal.getContributedAmount());
            }
        } else  {
            amountFragment.setMaxAmount(mGoal.getContributedAmount());
        }
    }

    /**
     * Offers one-tap amounts for the goal that receives the money: mGoal for DIRECTION_FROM,
     * mTransferGoal for DIRECTION_TO. Only positive amounts are listed, so a goal with nothing
     * behind or remaining, or a transfer to safe to spend, yields an empty list.
     */
    private void populateShortcuts() {
        ArrayList<Pair<String, SFAmount>> shortcuts = new ArrayList<>();
        GoalCalculator gc = new GoalCalculator(mGoal);
        SFAmount behind = SFAmount.getZero();
        SFAmount remaining = SFAmount.getZero();
        if (mDirection == DIRECTION_FROM) {
            behind = gc.getAmountBehind();
            remaining = gc.getAmountRemaining();

        } else if (mTransferGoal != null) {
            GoalCalculator tc = new GoalCalculator(mTransferGoal);
            behind = tc.getAmountBehind();
            remaining = tc.getAmountRemaining();
        }
        if (behind.compareTo(SFAmount.getZero()) > 0) {
            shortcuts.add(Pair.create(getString(R.string.goals_amount_behind), behind));
        }
        if (remaining.compareTo(SFAmount.getZero()) > 0) {
            shortcuts.add(Pair.create(getString(R.string.goals_amount_remaining), remaining));
        }
        ((SafeToSpendWizardActivity) getActivity()).getPickAmountFragment().setShortcuts(shortcuts);
    }

    /**
     * Shows the safe-to-spend label in the theme's secondary text color when there is no transfer
     * goal, and marks the tab for the current direction as selected.
     */
    private void populateViews() {
        if (mTransferGoal == null) {
            mTransferGoalView.setText(R.string.safe_to_spend_label);
            mTransferGoalView.setTextColor(ThemeUtils.getColor(getActivity(), R.attr.textColorSecondary));

        } else {
            mTransferGoalView.setText(mTransferGoal.getName());
            mTransferGoalView.setTextColor(Color.parseColor(mTransferGoal.getColor()));
        }
        mDirectionView.setText(mDirection == DIRECTION_TO ? R.string.goals_to : R.string.goals_from);
        switch (mDirection) {
            case DIRECTION_FROM:
                mHeaderView.setText(R.string.goals_transfer_funds_to);
                mTransferFromButton.setBackgroundResource(R.drawable.tab_selected_bkg);
                mTransferToButton.setBackgroundResource(R.drawable.selectable_item_background_light);
                break;
            case DIRECTION_TO:
                mHeaderView.setText(R.string.goals_transfer_funds_from);
                mTransferToButton.setBackgroundResource(R.drawable.tab_selected_bkg);
                mTransferFromButton.setBackgroundResource(R.drawable.selectable_item_background_light);
                break;
        }
    }

    /**
     * Builds the transfer and starts the goals service with it. Example: DIRECTION_FROM with no
     * transfer goal gives type STS, a null from-goal id and mGoal's id as destination;
     * DIRECTION_TO with goal G gives type GOAL from mGoal to G. mGoal's id is read in both
     * directions.
     */
    public void submitTransfer(SFAmount amount) {
        Intent intent = new Intent(getActivity(), GoalsManagerIntentService.class);
        intent.setAction("com.drabelor.action.TRANSFER");
        SFGoalTransfer transfer = new SFGoalTransfer();
        transfer.setAmount(amount);
        if ((mGoal == null || mTransferGoal == null) && !amount.isZero()) {
            // A non-zero transfer involving safe to spend changes the STS
            // balance, so it needs to be re-fetched.
            SafeToSpendFragment.invalidateBalance();
        }
        if (mTransferGoal == null) {
            // Safe to spend.
            transfer.setTransferType(SFGoalTransfer.TransferType.STS);
        } else {
            // Goal.
            transfer.setTransferType(SFGoalTransfer.TransferType.GOAL);
        }
        if (mDirection == DIRECTION_FROM) {
            // Transfer from a goal to safe to spend or another goal.
            intent.putExtra("com.drabelor.extra.FROM_GOAL", mTransferGoal);
            intent.putExtra("com.drabelor.extra.TO_GOAL", mGoal);
            transfer.setFromGoalId(mTransferGoal != null ? mTransferGoal.getId() : null);
            transfer.setToGoalId(mGoal.getId());
        } else {
            // Transfer to a goal from safe to spend or another goal.
            intent.putExtra("com.drabelor.extra.FROM_GOAL", mGoal);
            intent.putExtra("com.drabelor.extra.TO_GOAL", mTransferGoal);
            transfer.setFromGoalId(mGoal.getId());
            transfer.setToGoalId(mTransferGoal != null ? mTransferGoal.getId() : null);
        }
        intent.putExtra("com.drabelor.extra.TRANSFER", transfer);
        getActivity().startService(intent);
    }

    /**
     * Direction buttons only flip mDirection and relabel; bounds and shortcuts follow the new
     * direction the next time setState enters amount entry.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.transfer_selection_button:
                    setState(STATE_PICK_GOAL);
                    break;

                case R.id.transfer_direction_to:
                    // Transfer to a goal.
                    mDirection = DIRECTION_TO;
                    populateViews();
                    break;

                case R.id.transfer_direction_from:
                    // Transfer from a goal.
                    mDirection = DIRECTION_FROM;
                    populateViews();
                    break;
            }
        }
    };
}
