/*
 * Turns transactions into a flat sectioned list in which a date header comes before each run of
 * same-day transactions, and every item records the index of its section's header. addTransactions
 * can extend an existing list. It resumes the current section from the list's last item, so a
 * transaction on the same day as that item joins the section without a new header.
 */
package com.drabelor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.drabelor.data.SFTransaction;
import com.drabelor.format.HumanDateFormatter;
import com.drabelor.util.SFDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TransactionListBuilder {
    private TransactionListBuilder() {

    }

    public static List<SectionedListItem> buildTransactionList(@NonNull Context context, @NonNull List<SFTransaction> transactions) {
        List<SectionedListItem> list = new ArrayList<SectionedListItem>();
        addTransactions(context, list, transactions);
        return list;
    }

    public static void addTransactions(@NonNull Context context, @NonNull List<SectionedListItem> list, @NonNull List<SFTransaction> transactions) {
        HumanDateFormatter formatter = new HumanDateFormatter(context);

        // get the last transaction, if it exists
        Date lastDate = null;
        int lastHeaderIndex = 0;
        // Assumes the list's last item wraps an SFTransaction, which holds for lists built here
        // from non-empty input because every header is followed by at least one transaction.
        if (list.size() > 0) {
            SFTransaction last = (SFTransaction) list.get(list.size() - 1).getData();
            lastDate = last.getDateRecorded();
            lastHeaderIndex = list.get(list.size() - 1).getSectionFirstPosition();
        }

        // insert new transactions in order
        Collections.sort(transactions);

        for (SFTransaction transaction : transactions) {
            // Example: an empty list and transactions on Mon, Mon and Tue give a header at 0, two
            // items with first position 0, a header at 3, and an item at 4 with first position 3.
            if (lastDate == null || !SFDateUtils.isSameDay(lastDate, transaction.getDateRecorded())) {
                lastDate = transaction.getDateRecorded();

                lastHeaderIndex = list.size();
                SectionedListItem item = new HeaderListItem(formatter.formatDate(lastDate));
                item.setSectionFirstPosition(lastHeaderIndex);
                list.add(item);
            }


            SectionedListItem item = new TransactionListItem(context, transaction, formatter);
            item.setSectionFirstPosition(lastHeaderIndex);
            list.add(item);
        }
    }
}
