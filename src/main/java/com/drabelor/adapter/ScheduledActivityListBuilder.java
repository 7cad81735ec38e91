/*
 * Turns scheduled activities into a flat list of date headers and activity rows, sorted by date
 * with a header at each day change. Appending continues from the date of the last existing row, so
 * a day that already has a header gets no second one.
 */
package com.drabelor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.drabelor.data.SFScheduledActivity;
import com.drabelor.format.HumanDateFormatter;
import com.drabelor.util.SFDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ScheduledActivityListBuilder {
    private ScheduledActivityListBuilder() {
    }

    public static List<ViewProvidingListItem> buildScheduledActivityList(@NonNull Context context, @NonNull List<SFScheduledActivity> scheduled) {
        List<ViewProvidingListItem> result = new ArrayList<>();
        addScheduledActivity(context, result, scheduled);
        return result;
    }

    /**
     * Sorts the passed list in place, so the caller's list order changes. If the last existing
     * item is not an activity row, lastDate stays null and a header is added before the first new
     * row.
     */
    public static void addScheduledActivity(@NonNull Context context, @NonNull List<ViewProvidingListItem> items, @NonNull List<SFScheduledActivity> scheduled) {
        HumanDateFormatter humanDateFormatter = new HumanDateFormatter(context);
        Date lastDate = null;
        if (items.size() > 0) {
            Object lastData = items.get(items.size() - 1).getData();
            if (lastData instanceof SFScheduledActivity) {
                SFScheduledActivity lastActivity = (SFScheduledActivity) lastData;
                lastDate = lastActivity.getDate();
            }
        }
        Collections.sort(scheduled, new Comparator<SFScheduledActivity>() {
            @Override
            public int compare(SFScheduledActivity lhs, SFScheduledActivity rhs) {
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });
        // Insert a date header whenever the day changes
        for (SFScheduledActivity scheduledActivity : scheduled) {
            // Each date is compared only with the previous one, which works because the list is
            // sorted; e.g. an existing last row on Monday followed by new Monday, Monday, Tuesday
            // gives two rows, a Tuesday header, then one row.
            if (lastDate == null || !SFDateUtils.isSameDay(lastDate, scheduledActivity.getDate())) {
                lastDate = scheduledActivity.getDate();
                items.add(new ViewProvidingHeaderListItem(humanDateFormatter.formatDate(lastDate)));
            }
            items.add(new ScheduledActivityListItem(context, scheduledActivity));
        }
    }
}
