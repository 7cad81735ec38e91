/*
 * Adapts one SFTransaction for a transaction row. bind fills a TransactionView with the amount,
 * description, tag, category, memo and goal through the private show helpers, then sets an
 * accessibility description built from the same data. The item keeps the context and the shared
 * date formatter that TransactionListBuilder supplies; its section first position is set there and
 * read by the adapter. The view type 1 must match the adapter's transaction case.
 */
package com.drabelor.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.drabelor.R;
import com.drabelor.data.SFCategory;
import com.drabelor.data.SFGoal;
import com.drabelor.data.SFTransaction;
import com.drabelor.format.HumanDateFormatter;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.ThemeUtils;
import com.drabelor.widget.TransactionAmountView;
import com.drabelor.widget.TransactionView;

import hugo.weaving.DebugLog;

public class TransactionListItem implements SectionedListItem {
    private Context mContext;
    private SFTransaction mTransaction;
    private HumanDateFormatter mDateFormatter;
    private int mSectionFirstPosition;

    public TransactionListItem(Context context, SFTransaction transaction, HumanDateFormatter dateFormatter) {
        mContext = context;
        mTransaction = transaction;
        mDateFormatter = dateFormatter;
    }

    @Override
    public SFTransaction getData() {
        return mTransaction;
    }

    @Override
    public int getItemViewType() {
        return 1;
    }

    @Override
    @DebugLog
    public String getContentDescription() {
        // Picks one of four templates from two flags, held versus settled and credit versus debit;
        // each template is filled with the description, the amount's spoken form and the formatted
        // recorded date.
        int resId;
        if (mTransaction.isHold()) {
            if (mTransaction.isCredit()) {
                resId = R.string.transaction_summary_pending_credit_description;
            } else {
                resId = R.string.transaction_summary_pending_debit_description;
            }
        } else {
            if (mTransaction.isCredit()) {
                resId = R.string.transaction_summary_credit_description;
            } else {
                resId = R.string.transaction_summary_debit_description;
            }
        }

        return mContext.getString(resId, mTransaction.getDescription(),
                mTransaction.getAmount().getContentDescription(),
                mDateFormatter.formatDate(mTransaction.getDateRecorded()));
    }

    @DebugLog
    private void showDescription(SFTransaction transaction, TransactionView v) {
        v.setDescription(transaction.getDisplayDescription());
    }


    @DebugLog
    private void showAmount(SFTransaction transaction, TransactionView v) {
        if (transaction.isCredit()) {
            v.setAmount(transaction.getAmount(), TransactionAmountView.Type.CREDIT);
        } else {
            v.setAmount(transaction.getAmount(), TransactionAmountView.Type.DEBIT);
        }
    }


    @DebugLog
    private void showTag(SFTransaction transaction, TransactionView v) {
        // The alert background and color depend only on whether the transaction has fees, so a
        // pending transaction with fees still shows its pending tag in the alert style.
        final int flagBkg = ThemeUtils.getResId(mContext,
                mTransaction.hasFees() ? R.attr.listFlagAlertBkg : R.attr.listFlagBkg);
        final int flagColor = ThemeUtils.getColor(mContext,
                mTransaction.hasFees() ? R.attr.listFlagAlertColor : R.attr.listFlagColor);
        // Only one tag is shown, chosen in this order of priority: pending, instant, tip,
        // cashback, check deposit, then fees. Zeros are passed when none applies.
        if (transaction.isPending()) {
            v.setAmountTag(R.string.transaction_flag_pending, flagBkg, flagColor);
        } else if (transaction.isInstant()) {
            v.setAmountTag(R.string.transaction_flag_instant, flagBkg, flagColor);
        } else if (transaction.hasTip()) {
            v.setAmountTag(R.string.transaction_flag_tip, flagBkg, flagColor);
        } else if (transaction.hasCashback()) {
            v.setAmountTag(R.string.transaction_flag_cash, flagBkg, flagColor);
        } else if (transaction.isCheckDeposit()) {
            v.setAmountTag(R.string.transaction_flag_check, flagBkg, flagColor);
        } else if (transaction.hasFees()) {
            v.setAmountTag(R.string.transaction_flag_fee, flagBkg, flagColor);
        } else {
            v.setAmountTag(0, 0, 0);
        }
    }

    @DebugLog
    private void showCategory(SFTransaction transaction, TransactionView v) {
        SFCategory category = transaction.getCategory();

        // Null is passed when there is no category, so every bind sets the field.
        if (category != null) {
            v.setCategory(category.getName());
        } else {
            v.setCategory(null);
        }
    }

    @DebugLog
    private void showMemo(SFTransaction transaction, TransactionView v) {
        v.setMemo(transaction.getMemoSpannable(mContext));
    }

    @DebugLog
    private void showGoal(SFTransaction transaction, TransactionView v) {
        // A null or empty goal id means no goal; otherwise the goal is looked up in the current
        // session's data.
        boolean hasGoal = !TextUtils.isEmpty(transaction.getGoalId());

        if (hasGoal) {
            SFGoal goal = getGoal(transaction.getGoalId());
            v.setGoal(goal);
        } else {
            v.setGoal(null);
        }
    }

    @DebugLog
    private SFGoal getGoal(String id) {
        Session session = SessionManager.getSession(mContext);
        // Returns null when no session exists, so the view then gets null just as it does for a
        // transaction without a goal.
        return session != null ? session.getSessionData().getGoal(id) : null;
    }

    @Override
    public void setSectionFirstPosition(int position) {
        mSectionFirstPosition = position;
    }

    @Override
    public int getSectionFirstPosition() {
        return mSectionFirstPosition;
    }

    public void bind(TransactionView v) {
        showAmount(mTransaction, v);
        showDescription(mTransaction, v);
        showTag(mTransaction, v);
        showCategory(mTransaction, v);
        showMemo(mTransaction, v);
        showGoal(mTransaction, v);

        // The content description is recomputed on every bind, so a recycled row never keeps the
        // previous transaction's spoken summary.
        v.setContentDescription(getContentDescription());
    }
}
