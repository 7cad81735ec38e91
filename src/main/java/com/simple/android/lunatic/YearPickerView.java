/*
 * Shows one row per year from the session settings' minimum year to their maximum year, where a
 * row's position is its year minus the minimum year. setSession must be called before the list is
 * laid out, because the adapter reads the session and is attached only there. A tap stores the
 * year, redraws the rows and then notifies.
 */
package com.simple.android.lunatic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Calendar;

/**
 * Lists the years between the session's minimum and maximum dates, the selected one circled. A
 * tap selects that year in the session and tells its year listeners.
 */
public class YearPickerView extends ListView implements AdapterView.OnItemClickListener {
    private DatePickerSession mSession;
    private final YearAdapter mAdapter = new YearAdapter();

    public YearPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setOnItemClickListener(this);
    }

    public void setSession(DatePickerSession session) {
        mSession = session;
        setAdapter(mAdapter);
        // Scrolls so the selected year's row comes first: with a minimum of 1900, the year 2024 is
        // position 124.
        setSelection(session.getSelectedDate().year - getMinYear());
    }

    private int getMinYear() {
        return mSession.getSettings().getMinDate().get(Calendar.YEAR);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSession.setSelectedYear(getMinYear() + position);
        // Redraws the rows so the circle moves to the new year; listeners are told only after the
        // session holds it.
        mAdapter.notifyDataSetChanged();
        mSession.notifyYearSelected();
    }

    private class YearAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Both ends are included, so a minimum of 1900 and a maximum of 2100 give 201 rows.
            return mSession.getSettings().getMaxDate().get(Calendar.YEAR) - getMinYear() + 1;
        }

        @Override
        public Object getItem(int position) {
            return getMinYear() + position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewWithCircularIndicator v = (TextViewWithCircularIndicator) (convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.year_label_text_view, parent, false));
            int year = getMinYear() + position;
            v.setText(String.valueOf(year));
            v.setTypeface(mSession.getYearTypeface());
            // Set on every bind, because a recycled row may still carry the circle of the year it
            // showed before.
            v.setSelectionEnabled(year == mSession.getSelectedDate().year);
            return v;
        }
    }
}
