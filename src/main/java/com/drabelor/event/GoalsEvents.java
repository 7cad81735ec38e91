/*
 * Defines the messages around savings goals: list and recent-goal results, user input for amount,
 * name, memo, end date, sort order and contribution toggle, goal create and update results,
 * transfers, and the transactions tied to a goal. Success results carry data, while failures carry
 * an int response code. Several failure events also carry the goal or transfer they refer to, so
 * the receiver can match them up. The private constructor keeps the outer class as a namespace
 * only, and each holder sets its fields in the constructor without validation.
 */
package com.drabelor.event;

import android.support.annotation.Nullable;

import com.drabelor.data.SFGoal;
import com.drabelor.data.SFGoalTransfer;
import com.drabelor.data.SFTransaction;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.GoalsListAdapter;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GoalsEvents {

    private GoalsEvents() {
        // hide the implicit public constructor
    }

    /**
     * Both goal maps are stored as passed, and any relation between them is left to the code that
     * builds the event.
     */
    public static class GoalsListAvailableEvent {
        /** Map of goals. */
        private final Map<String, SFGoal> mGoals;

        /** Map of unarchived goals. */
        private final Map<String, SFGoal> mUnarchivedGoals;

        /** The daily contribution. */
        private final SFAmount mDailyContribution;
        private final SFAmount mContributed;

        public GoalsListAvailableEvent(Map<String, SFGoal> goals,
                                       Map<String, SFGoal> unarchivedGoals,
                                       SFAmount dailyContribution,
                                       @Nullable SFAmount contributed) {
            mGoals = goals;
            mUnarchivedGoals = unarchivedGoals;
            mDailyContribution = dailyContribution;
            mContributed = contributed;
        }

        public Map<String, SFGoal> getGoals() {
            return mGoals;
        }

        public Map<String, SFGoal> getUnarchivedGoals() {
            return mUnarchivedGoals;
        }

        public SFAmount getDailyContribution() {
            return mDailyContribution;
        }

        @Nullable
        public SFAmount getContributed() {
            return mContributed;
        }
    }

    /**
     * The two list events below share one shape, an int response code, so receivers tell them
     * apart only by type.
     */
    public static class GoalsListRequestFailedEvent {
        private int mResponseCode = -1;

        public GoalsListRequestFailedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class GoalsListRequestCompleteEvent {
        private int mResponseCode = -1;

        public GoalsListRequestCompleteEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class RecentGoalsListAvailableEvent {

        private final List<SFGoal> mRecentGoals;

        public RecentGoalsListAvailableEvent(List<SFGoal> recentGoals) {
            mRecentGoals = recentGoals;
        }

        public List<SFGoal> getRecentGoals() {
            return mRecentGoals;
        }
    }

    /**
     * Adds no state; the response code and success flag are handed to
     * NetworkEvent.RequestCompleted.
     */
    public static class RecentGoalsRequestCompleted extends NetworkEvent.RequestCompleted {

        public RecentGoalsRequestCompleted(int responseCode, boolean isSuccess) {
            super(responseCode, isSuccess);
        }
    }

    /**
     * Unlike the deprecated AmountSelectedEvent, a null amount is kept as null rather than
     * replaced with zero.
     */
    public static class GoalAmountSelectedEvent {

        private SFAmount mAmount;

        public GoalAmountSelectedEvent(SFAmount amount) {
            this.mAmount = amount;
        }

        public SFAmount getAmount() {
            return this.mAmount;
        }
    }

    public static class GoalContributionToggleEvent {

        private final boolean mIsContributing;

        public GoalContributionToggleEvent(boolean isContributing) {
            mIsContributing = isContributing;
        }

        public boolean isContributing() {
            return mIsContributing;
        }
    }

    /**
     * The goal is stored whatever the flag says, and nothing ties a null goal to a false flag.
     */
    public static class GoalCreateResultEvent {

        private final boolean mIsSuccessful;
        private final SFGoal mGoal;

        public GoalCreateResultEvent(boolean isSuccessful, SFGoal goal) {
            this.mIsSuccessful = isSuccessful;
            this.mGoal = goal;
        }

        public boolean isSuccessful() {
            return this.mIsSuccessful;
        }

        public SFGoal getGoal() {
            return mGoal;
        }
    }

    public static class GoalNameSelectedEvent {

        private final CharSequence mName;

        public GoalNameSelectedEvent(CharSequence name) {
            this.mName = name;
        }

        public CharSequence getName() {
            return this.mName;
        }
    }

    public static class GoalMemoSelectedEvent {

        private final CharSequence mMemo;

        public GoalMemoSelectedEvent(CharSequence memo) {
            this.mMemo = memo;
        }

        public CharSequence getMemo() {
            return this.mMemo;
        }
    }

    public static class GoalSelectedEvent {

        private SFGoal mGoal;

        public GoalSelectedEvent(SFGoal goal) {
            this.mGoal = goal;
        }

        public SFGoal getGoal() {
            return mGoal;
        }
    }

    /**
     * Wraps one GoalsListAdapter.SortOrder value, and a null order is stored as is.
     */
    public static class GoalSortSelectedEvent {

        private GoalsListAdapter.SortOrder mSortOrder;

        public GoalSortSelectedEvent(GoalsListAdapter.SortOrder sortOrder) {
            this.mSortOrder = sortOrder;
        }

        public GoalsListAdapter.SortOrder getSortOrder() {
            return mSortOrder;
        }
    }

    public static class TransferCompleted {

        private final SFGoalTransfer mTransfer;

        public TransferCompleted(SFGoalTransfer transfer) {
            this.mTransfer = transfer;
        }

        public SFGoalTransfer getTransfer() {
            return mTransfer;
        }
    }

    /**
     * Carries the failed transfer along with the response code, so a receiver handling several
     * transfers can tell which one this reply belongs to.
     */
    public static class TransferFailed {

        private final SFGoalTransfer mTransfer;
        private final int mResponseCode;

        public TransferFailed(SFGoalTransfer transfer, int responseCode) {
            this.mTransfer = transfer;
            this.mResponseCode = responseCode;
        }

        public SFGoalTransfer getTransfer() {
            return mTransfer;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class GoalUpdatedEvent {

        private final SFGoal mGoal;

        public GoalUpdatedEvent(SFGoal goal) {
            mGoal = goal;
        }

        public SFGoal getGoal() {
            return mGoal;
        }
    }

    public static class ModifiedGoalAvailableEvent {

        private SFGoal mGoal;

        public ModifiedGoalAvailableEvent(SFGoal goal) {
            this.mGoal = goal;
        }

        public SFGoal getGoal() {
            return mGoal;
        }
    }

    /**
     * Holds the Date reference passed in; because Date is mutable, later changes made through that
     * reference show in getEndDate.
     */
    public static class EndDateSelected {

        private Date mEndDate;

        public EndDateSelected(Date endDate) {
            mEndDate = endDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

    }

    /**
     * Pairs the goal with its transaction list so the receiver can match the list to the goal it
     * asked about. The list is stored by reference.
     */
    public static class AssociatedTransactionsCompleted {

        private final SFGoal mGoal;
        private final List<SFTransaction> mTransactions;

        public AssociatedTransactionsCompleted(SFGoal goal,
                                               List<SFTransaction> transactions) {
            mGoal = goal;
            mTransactions = transactions;
        }

        public SFGoal getGoal() {
            return mGoal;
        }

        public List<SFTransaction> getTransactions() {
            return mTransactions;
        }
    }

    /**
     * Keeps the goal even on failure, letting the receiver tie the response code back to a
     * specific goal.
     */
    public static class AssociatedTransactionsFailed {

        private final SFGoal mGoal;
        private final int mResponseCode;

        public AssociatedTransactionsFailed(SFGoal goal, int responseCode) {
            mGoal = goal;
            mResponseCode = responseCode;
        }

        public SFGoal getGoal() {
            return mGoal;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }
}
