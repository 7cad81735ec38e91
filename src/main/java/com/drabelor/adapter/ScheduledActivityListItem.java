/*
 * Row for one scheduled activity, view type 1, that fills a recycled or newly inflated
 * TransactionView and builds a spoken summary from the title, amount and date.
 */
package com.drabelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;
import com.drabelor.data.SFScheduledActivity;
import com.drabelor.format.HumanDateFormatter;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.TransactionAmountView;
import com.drabelor.widget.TransactionView;

public class ScheduledActivityListItem implements ViewProvidingListItem {
    private Context mContext;
    private HumanDateFormatter mDateFormatter;
    private SFScheduledActivity mScheduledActivity;

    public ScheduledActivityListItem(Context context, SFScheduledActivity scheduledActivity) {
        this.mScheduledActivity = scheduledActivity;
        this.mContext = context;
        this.mDateFormatter = new HumanDateFormatter(context);
    }

    @Override
    public Object getData() {
        return this.mScheduledActivity;
    }

    @Override
    public int getItemViewType() {
        return 1;
    }

    @Override
    public View getView(Context context, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout's root must be a TransactionView because of the cast below; a recycled
            // convertView comes from a row of the same view type, which keeps that cast valid.
            convertView = LayoutInflater.from(context).inflate(R.layout.scheduled_activity_list_item, parent, false);
        }
        TransactionView transactionView = (TransactionView) convertView;
        transactionView.setDescription(this.mScheduledActivity.getDisplayTitle(context));
        // The amount is shown without its sign; credit or debit is carried by the type instead.
        transactionView.setAmount(this.mScheduledActivity.getAmount().abs(), this.mScheduledActivity.isCredit() ? TransactionAmountView.Type.CREDIT : TransactionAmountView.Type.DEBIT);
        transactionView.setCategory(this.mScheduledActivity.getCategory(context));
        transactionView.setMemo(this.mScheduledActivity.getDisplayDescription());
        return convertView;
    }

    @Override
    public String getContentDescription() {
        // The absolute value drops the sign, e.g. -2500 becomes 2500, so the description reads the
        // same for credits and debits; it uses the constructor's context, while getView uses the
        // one passed in.
        SFAmount amount = SFAmount.valueOf(Math.abs(this.mScheduledActivity.getAmount().getLong()));
        return this.mContext.getString(R.string.scheduled_summary_description, this.mScheduledActivity.getDisplayTitle(this.mContext), amount.getContentDescription(), this.mDateFormatter.formatDate(this.mScheduledActivity.getDate()));
    }
}
