/*
 * Adds a row of labels above the base bar: an upper-cased "today" label centred on the marker, the
 * start date at the left, the end date at the right, and a fuzzy duration from now to the end date
 * between today and the end. displayGoal lets the base class set up the bar, then formats the
 * label strings and flags a relayout. onDraw must call super.onDraw first, because that is where
 * the base class computes the today position that layoutText reads. layoutText then places the
 * labels and hides any that would overlap.
 */
package com.drabelor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.format.FuzzyDurationFormatter;
import com.drabelor.format.ShortHumanDateFormatter;
import com.drabelor.util.ThemeUtils;

import java.util.Locale;

public class GoalProgressDetailBar extends GoalProgressBar {
	private static final int TEXT_SIZE_ATTR = R.dimen.text_size_xxsmall;
	private static final int TEXT_COLOR_PRIMARY = R.attr.textColorPrimary;
	private static final int TEXT_COLOR_SECONDARY = R.attr.textColorSecondary;
	private static final int TYPEFACE_ATTR = R.attr.typefaceMedium;

	private static final float TEXT_PADDING_DP = 8.0f;

	/**
	 * A single static formatter shared by every instance.
	 */
	private static final ShortHumanDateFormatter DATE_FORMATTER = new ShortHumanDateFormatter();

	private final Paint mTextPaintPrimary = new Paint();
	private final Paint mTextPaintSecondary = new Paint();

	private float mTextHeight;
	private float mTextPadding;

	private String mTextToday;
	private String mTextStart;
	private String mTextDuration;
	private String mTextEnd;

	private float mTextPosToday;
	private float mTextPosStart;
	private float mTextPosDuration;
	private float mTextPosEnd;

	/**
	 * Set by layoutText to hide labels that would collide with another label.
	 */
	private boolean mShowStart;
	private boolean mShowToday;
	private boolean mShowDuration;
	private boolean mShowEnd;

	/**
	 * Set by onSizeChanged, displayGoal and edit-mode init. It is cleared once onDraw has laid out
	 * the text with the current canvas width.
	 */
	private boolean mShouldUpdateTextLayout;

	private FuzzyDurationFormatter mDurationFormatter;

	public GoalProgressDetailBar(final Context context) {
		super(context);

		init(context);
	}

	public GoalProgressDetailBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public GoalProgressDetailBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * A private method is not overridden, so this runs in addition to the base class's own init,
	 * which the super constructor has already called.
	 */
	private void init(final Context context) {
		mDurationFormatter = new FuzzyDurationFormatter(context);

		final DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int textColorPrimary = 0;
		int textColorSecondary = 0;

		// In the layout editor the theme colours are not read, so both stay 0, which is fully
		// transparent.
		if (!isInEditMode()) {
			textColorPrimary = ThemeUtils.getColor(context, TEXT_COLOR_PRIMARY);
			textColorSecondary = ThemeUtils.getColor(context, TEXT_COLOR_SECONDARY);
		}

		mTextPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_PADDING_DP, dm);
		final float textSize = context.getResources().getDimension(TEXT_SIZE_ATTR);

		mTextPaintPrimary.setAntiAlias(true);
		mTextPaintPrimary.setSubpixelText(true);
		mTextPaintPrimary.setTextSize(textSize);
		mTextPaintPrimary.setColor(textColorPrimary);

		mTextPaintSecondary.setAntiAlias(true);
		mTextPaintSecondary.setSubpixelText(true);
		mTextPaintSecondary.setTextSize(textSize);
		mTextPaintSecondary.setColor(textColorSecondary);

		// The height of this label, measured before the typeface is applied, serves as the
		// baseline offset and the height budget for every label.
		mTextToday = context.getResources().getString(R.string.goals_today).toUpperCase(Locale.getDefault());

		final Rect bounds = new Rect();
		mTextPaintPrimary.getTextBounds(mTextToday, 0, mTextToday.length(), bounds);

		mTextHeight = bounds.height();

		if (isInEditMode()) {
			mTextStart = "JAN 18";
			mTextDuration = "A YEAR";
			mTextEnd = "MAY 15, 2015";

			mShouldUpdateTextLayout = true;
		}
		else {
			mTextPaintPrimary.setTypeface(ThemeUtils.getTypeface(context, TYPEFACE_ATTR));
			mTextPaintSecondary.setTypeface(ThemeUtils.getTypeface(context, TYPEFACE_ATTR));
		}
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		// Text height, a gap, then the bar, which the base class places at the bottom.
		return (int)(mTextHeight + mTextPadding + getBarHeight() + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mShouldUpdateTextLayout = true;
	}

	@Override
	public void displayGoal(final SFGoal goal) {
		super.displayGoal(goal);

		mTextStart = DATE_FORMATTER.formatDate(goal.getStartDate()).toUpperCase(Locale.getDefault());
		// The duration runs from the current time to the end date, so it is fixed when displayGoal
		// runs and not updated while the view stays on screen.
		mTextDuration = mDurationFormatter.formatDuration(System.currentTimeMillis(), goal.getEndDate().getTime()).toUpperCase(Locale.getDefault());
		mTextEnd = DATE_FORMATTER.formatDate(goal.getEndDate()).toUpperCase(Locale.getDefault());

		mShouldUpdateTextLayout = true;

		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (mShouldUpdateTextLayout) {
			layoutText(canvas.getWidth());
			mShouldUpdateTextLayout = false;
		}

		if (mShowToday) {
			// Every label shares this baseline, one text height below the top padding.
			canvas.drawText(mTextToday, mTextPosToday, mTextHeight + getPaddingTop(), mTextPaintPrimary);
		}

		if (mShowStart) {
			canvas.drawText(mTextStart, mTextPosStart, mTextHeight + getPaddingTop(), mTextPaintSecondary);
		}

		if (mShowDuration) {
			canvas.drawText(mTextDuration, mTextPosDuration, mTextHeight + getPaddingTop(), mTextPaintSecondary);
		}

		if (mShowEnd) {
			canvas.drawText(mTextEnd, mTextPosEnd, mTextHeight + getPaddingTop(), mTextPaintPrimary);
		}
	}

	private void layoutText(final float totalWidth) {
		final Rect startBounds = new Rect();
		final Rect todayBounds = new Rect();
		final Rect durationBounds = new Rect();
		final Rect endBounds = new Rect();

		// All four labels are measured with the primary paint. Both paints share size and
		// typeface, so the widths match.
		mTextPaintPrimary.getTextBounds(mTextStart, 0, mTextStart.length(), startBounds);
		mTextPaintPrimary.getTextBounds(mTextToday, 0, mTextToday.length(), todayBounds);
		mTextPaintPrimary.getTextBounds(mTextDuration, 0, mTextDuration.length(), durationBounds);
		mTextPaintPrimary.getTextBounds(mTextEnd, 0, mTextEnd.length(), endBounds);

		mTextPosStart = getPaddingLeft();
		// Right-aligned against the right padding.
		mTextPosEnd = totalWidth - endBounds.width() - getPaddingRight();

		mShowToday = getTodayPos() > 0;

		float todayBoundsLeft;
		float todayBoundsRight;

		if (mShowToday) {
            // The label is centred on the marker and clamped between the left padding and the full
            // width minus the label width. For example, a marker at 20 with a 60 px label gives
            // -10, which is raised to paddingLeft.
            mTextPosToday = Math.max(getPaddingLeft(), Math.min(getTodayPos() - todayBounds.width() / 2, totalWidth - todayBounds.width()));
			// Each side is widened by mTextPadding, so neighbouring labels keep that gap from
			// "today".
			todayBoundsLeft = mTextPosToday - mTextPadding;
			todayBoundsRight = mTextPosToday + todayBounds.width() + mTextPadding;
		}
		else {
			// With no marker, this sets a zero-width zone just past the start label. That keeps
			// the start label visible and centres the duration between start and end.
			todayBoundsLeft = mTextPosStart + startBounds.width() + 1;
			todayBoundsRight = todayBoundsLeft;
		}

		// The midpoint between today's right edge and the end label, shifted left by the padding.
		// With end at 300 and today's right at 100 it is 200 minus the padding.
		final float centerToday = (mTextPosEnd + todayBoundsRight) / 2 - mTextPadding;

		mTextPosDuration = centerToday - durationBounds.width() / 2;

		final float durationBoundsRight = mTextPosDuration + durationBounds.width();

		// A label is hidden when it would overlap the today zone, and the duration also needs room
		// before the end label.
		mShowStart = todayBoundsLeft > mTextPosStart + startBounds.width();
		mShowEnd = todayBoundsRight < mTextPosEnd;
		mShowDuration = mTextPosDuration > todayBoundsRight && durationBoundsRight < mTextPosEnd;
	}
}
