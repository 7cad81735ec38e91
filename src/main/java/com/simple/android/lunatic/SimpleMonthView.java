/*
 * Lays out a month as a header, a row of weekday initials and up to six week rows, all sized from
 * dimension resources. setMonthParams fixes the month and the column of its first day, and
 * setSession supplies the fonts and the rule for which days are enabled. onDraw and getDayAt share
 * the same cell arithmetic, so a tap maps back to the day drawn under it.
 */
package com.simple.android.lunatic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Draws one month: its name, the weekday initials and a grid of days starting on the week's
 * first day. The selected day gets a circle, days the session won't allow are greyed, and a tap
 * on an allowed day goes to the OnDayClickListener.
 */
public class SimpleMonthView extends View {

    public interface OnDayClickListener {
        void onDayClick(SimpleMonthView view, CalendarDay day);
    }

    /**
     * Six rows are enough: a 31-day month that starts in the last column fills 6 + 31 = 37 cells,
     * which fit in six rows of seven.
     */
    private static final int MAX_WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;

    private final Paint mMonthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDayLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDayNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Calendar mCalendar = Calendar.getInstance();
    private final int mHeaderHeight;
    private final int mRowHeight;
    private final int mSelectedRadius;
    private final int mNormalTextColor;
    private final int mDisabledTextColor;

    private DatePickerSession mSession;
    private OnDayClickListener mOnDayClickListener;
    private int mYear;
    private int mMonth;
    private int mSelectedDay = -1;
    private int mWeekStart = Calendar.SUNDAY;
    private int mNumCells;
    private int mDayOffset;

    public SimpleMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mHeaderHeight = res.getDimensionPixelSize(R.dimen.month_list_item_header_height);
        mSelectedRadius = res.getDimensionPixelSize(R.dimen.day_number_select_circle_radius);
        // A row holds the diameter of the selection circle plus one label text height.
        mRowHeight = mSelectedRadius * 2 + res.getDimensionPixelSize(R.dimen.month_day_label_text_size);
        mNormalTextColor = res.getColor(R.color.date_picker_text_normal);
        mDisabledTextColor = res.getColor(R.color.date_picker_text_disabled);

        mMonthPaint.setTextSize(res.getDimensionPixelSize(R.dimen.month_label_size));
        mMonthPaint.setColor(mNormalTextColor);
        mMonthPaint.setTextAlign(Paint.Align.CENTER);
        mDayLabelPaint.setTextSize(res.getDimensionPixelSize(R.dimen.month_day_label_text_size));
        mDayLabelPaint.setColor(mNormalTextColor);
        mDayLabelPaint.setTextAlign(Paint.Align.CENTER);
        mDayNumberPaint.setTextSize(res.getDimensionPixelSize(R.dimen.day_number_size));
        mDayNumberPaint.setTextAlign(Paint.Align.CENTER);
        mSelectedCirclePaint.setColor(res.getColor(R.color.darker_blue));
    }

    public void setSession(DatePickerSession session) {
        mSession = session;
        mMonthPaint.setTypeface(session.getMonthTypeface());
        mDayLabelPaint.setTypeface(session.getWeekdayTypeface());
        mDayNumberPaint.setTypeface(session.getNumberTypeface());
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        mOnDayClickListener = listener;
    }

    /**
     * Takes the "year", "month", "selected_day" (-1 for none) and "week_start" that
     * SimpleMonthAdapter fills in.
     */
    public void setMonthParams(HashMap<String, Integer> params) {
        // The map travels with the view as its tag, so a recycled view finds it again.
        setTag(params);
        mYear = params.get("year");
        mMonth = params.get("month");
        mSelectedDay = params.containsKey("selected_day") ? params.get("selected_day") : -1;
        // Without week_start the view keeps its previous value, Sunday at first, so a recycled
        // view carries its old week start over.
        if (params.containsKey("week_start")) {
            mWeekStart = params.get("week_start");
        }
        // clear() drops the time fields, so both the header date and DAY_OF_WEEK depend only on
        // the 1st of that month.
        mCalendar.clear();
        mCalendar.set(mYear, mMonth, 1);
        mNumCells = Utils.getDaysInMonth(mYear, mMonth);
        // The offset counts the blank cells before day 1: if the 1st is a Wednesday (4) and weeks
        // start on Monday (2), (4 - 2 + 7) % 7 = 2.
        mDayOffset = (mCalendar.get(Calendar.DAY_OF_WEEK) - mWeekStart + DAYS_IN_WEEK) % DAYS_IN_WEEK;
    }

    /**
     * Called when the view is bound to a new month, so it measures and draws again.
     */
    public void reuse() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every month gets the same height, a header plus seven rows (labels and six weeks), so
        // list items keep one size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeaderHeight + mRowHeight * (MAX_WEEKS + 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) DAYS_IN_WEEK;
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        canvas.drawText(monthFormat.format(mCalendar.getTime()), getWidth() / 2f, mHeaderHeight * 0.7f, mMonthPaint);

        Calendar labelDay = Calendar.getInstance();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            // Maps column i to a Calendar weekday from 1 to 7: with weeks starting on Monday (2),
            // i = 6 gives (2 + 6 - 1) % 7 + 1 = 1, which is Sunday.
            labelDay.set(Calendar.DAY_OF_WEEK, (mWeekStart + i - 1) % DAYS_IN_WEEK + 1);
            String label = labelDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            canvas.drawText(label.substring(0, 1), cellWidth * (i + 0.5f), mHeaderHeight + mRowHeight * 0.6f, mDayLabelPaint);
        }

        for (int day = 1; day <= mNumCells; day++) {
            int cell = mDayOffset + day - 1;
            float x = cellWidth * (cell % DAYS_IN_WEEK + 0.5f);
            // The +1 skips the label row and the +0.5 centres the number in its row.
            float y = mHeaderHeight + mRowHeight * (cell / DAYS_IN_WEEK + 1.5f);
            boolean selected = day == mSelectedDay;
            if (selected) {
                canvas.drawCircle(x, y, mSelectedRadius, mSelectedCirclePaint);
            }
            mDayNumberPaint.setColor(selected ? 0xFFFFFFFF : isEnabled(day) ? mNormalTextColor : mDisabledTextColor);
            // Shifting by half of ascent plus descent centres the digits vertically on y, the same
            // point as the circle's centre.
            canvas.drawText(String.valueOf(day), x, y - (mDayNumberPaint.ascent() + mDayNumberPaint.descent()) / 2, mDayNumberPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting counts as a tap; returning true for every event keeps the rest
        // of the gesture, from ACTION_DOWN on, coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int day = getDayAt(event.getX(), event.getY());
            if (day > 0 && isEnabled(day) && mOnDayClickListener != null) {
                mOnDayClickListener.onDayClick(this, new CalendarDay(true, mYear, mMonth, day));
            }
        }
        return true;
    }

    private boolean isEnabled(int day) {
        // Without a session, every day counts as enabled.
        return mSession == null || mSession.isDateEnabled(mYear, mMonth, day);
    }

    /**
     * The day of the month under a point, or -1 outside the days' grid.
     */
    private int getDayAt(float x, float y) {
        // Reverses onDraw's layout, with the -1 dropping the label row: with a header of 40 and
        // rows of 50, y = 140 gives 100 / 50 - 1 = row 1, the second week.
        int row = (int) ((y - mHeaderHeight) / mRowHeight) - 1;
        int column = (int) (x * DAYS_IN_WEEK / getWidth());
        if (row < 0 || column < 0 || column >= DAYS_IN_WEEK) {
            return -1;
        }
        // Subtracting the offset turns the blank leading cells into values below 1, which the
        // range check rejects.
        int day = row * DAYS_IN_WEEK + column - mDayOffset + 1;
        return day >= 1 && day <= mNumCells ? day : -1;
    }
}
