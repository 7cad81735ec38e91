/*
 * Draws a horizontal goal bar made of three stacked rectangles: a full-width background track, a
 * "filled" segment covering spent plus filled percent, and a darker "spent" segment on top, plus a
 * vertical marker for today. displayGoal derives the colours from the goal's colour string and the
 * percentages from GoalCalculator, then clears the cached marker position and invalidates. onDraw
 * turns today's percentage into a pixel x on the first frame after such a reset, using the canvas
 * width. onSizeChanged anchors the bar rectangle to the bottom padding, and drawBar insets a copy
 * of it for each segment. setPhase scales the width and alpha of the two coloured segments, so
 * phase 0 hides them and 1 shows them in full.
 */
package com.drabelor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.graphics.ColorUtils;
import com.drabelor.util.GoalCalculator;
import com.drabelor.util.SFLog;

public class GoalProgressBar extends View {

	/**
	 * Stored in mTodayRatio when the total day count is not positive. onDraw then maps it to
	 * ERROR_POSITION, which is non-zero, so it is not recomputed, and negative, so the marker is
	 * skipped.
	 */
	private static final int ERROR_RATIO = -1;
	protected static final int ERROR_POSITION = -1;

	/**
	 * Amounts passed to ColorUtils.darken. The spent stroke darkens the already darkened spent
	 * fill, so it ends up darker than SPENT_STROKE_DARKEN alone would make it.
	 */
	private static final float SPENT_FILL_DARKEN = 0.12f;
	private static final float FILLED_STROKE_DARKEN = 0.175f;
	private static final float SPENT_STROKE_DARKEN = 0.15f;

	/**
	 * Sizes in dp, converted to pixels once in init.
	 */
	private static final float STROKE_WIDTH_DP = 1.0f;
	private static final float BAR_HEIGHT_DP = 14.0f;
	private static final float BAR_PADDING_DP = 2.0f;

	private int mSpentFillColor;
	private int mSpentStrokeColor;

	private int mFilledFillColor;
	private int mFilledStrokeColor;

	private int mBackgroundFillColor;
	private int mBackgroundStrokeColor;

	private float mStrokeWidth;
	private float mBarHeight;
	private float mBarPadding;

	private final Paint mFillPaint = new Paint();
	private final Paint mStrokePaint = new Paint();
	private final Paint mTodayPaint = new Paint();

	private final RectF mBarRect = new RectF();
	private final RectF mTempBarRect = new RectF();

	/**
	 * Percentages of the bar width, measured from the left edge. The filled segment spans spent
	 * plus filled, and the spent segment is drawn over its start.
	 */
	private int mSpentRatio;
	private int mFilledRatio;
	private int mTodayRatio;

	/**
	 * Multiplier applied to the right edge and alpha of the coloured segments only. Values above 1
	 * do not widen them, because updateTempBarRect caps the edge.
	 */
	private float mPhase = 1f;

	/**
	 * 0 means "not yet computed". onDraw fills it in on the first frame after a reset and keeps it
	 * while it stays non-zero.
	 */
	private float mTodayPos;

	public GoalProgressBar(final Context context) {
		super(context);

		init(context);
	}

	public GoalProgressBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public GoalProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(final Context context) {
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();

		mBackgroundFillColor = context.getResources().getColor(R.color.subtle_bg);
		mBackgroundStrokeColor = context.getResources().getColor(R.color.subtle);

		mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP, dm);
		mBarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BAR_HEIGHT_DP, dm);
		mBarPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BAR_PADDING_DP, dm);

		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(mStrokeWidth);

		mFillPaint.setStyle(Paint.Style.FILL);

		mTodayPaint.setAntiAlias(true);
		mTodayPaint.setColor(context.getResources().getColor(R.color.dark));
		mTodayPaint.setStyle(Paint.Style.STROKE);
		mTodayPaint.setStrokeCap(Paint.Cap.ROUND);
		mTodayPaint.setStrokeWidth(mStrokeWidth * 2);

		// The layout editor has no goal to show, so sample colours and 25/25 ratios let the
		// preview display both segments.
		if (isInEditMode()) {
			mSpentFillColor = Color.parseColor("#6dc18c");
			mSpentStrokeColor = Color.parseColor("#439e65");

			mFilledFillColor = Color.parseColor("#98d3ae");
			mFilledStrokeColor = Color.parseColor("#59b87d");

			mSpentRatio = 25;
			mFilledRatio = 25;
		}

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		// Bar height plus vertical padding. The minimum width is left to View's default.
		return (int)(mBarHeight + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// resolveSize keeps the suggested size under UNSPECIFIED, caps it to the spec under
		// AT_MOST, and uses the spec size under EXACTLY.
		final int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The bar hugs the bottom padding, so any extra height stays free above it. Clearing
		// mTodayPos makes onDraw recompute the marker for the new width.
		mBarRect.left = getPaddingLeft();
		mBarRect.right = w - getPaddingRight();
		mBarRect.bottom = h - getPaddingBottom();
		mBarRect.top = mBarRect.bottom - mBarHeight;

		mTodayPos = 0;
	}

	public void displayGoal(final SFGoal goal) {
		final GoalCalculator gc = new GoalCalculator(goal);

		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		final int goalColor = Color.parseColor(goal.getColor());

		mSpentFillColor = ColorUtils.darken(goalColor, SPENT_FILL_DARKEN);
		mSpentStrokeColor = ColorUtils.darken(mSpentFillColor, SPENT_STROKE_DARKEN);

		mFilledFillColor = goalColor;
		mFilledStrokeColor = ColorUtils.darken(goalColor, FILLED_STROKE_DARKEN);

		mSpentRatio = gc.getSpentPercent();
		mFilledRatio = gc.getFilledPercent();

		final long elapsed = gc.countDaysIn();
		final long total = gc.countTotalDays();

		// A non-positive total is logged and replaced by the sentinel, which also keeps the
		// division below from dividing by zero.
		if (total <= 0) {
			SFLog.e(String.format("countTotalDays returned garbage result '%d'! start: %d, end: %d", total, goal.getStartDate().getTime(), goal.getEndDate().getTime()));
			mTodayRatio = ERROR_RATIO;
		}
		else {
			// The multiplication happens in long before dividing and then truncates. For example,
			// 10 of 30 days gives 1000 / 30 = 33.
			mTodayRatio = (int)(100 * elapsed / total);
		}

		// Zero means "not computed", so the next onDraw repositions the marker for the new ratio.
		mTodayPos = 0;
		invalidate();
	}

	public float getPhase() {
		return mPhase;
	}

	public void setPhase(final float phase) {
		mPhase = phase;
		invalidate();
	}

	protected float getBarHeight() {
		return mBarHeight;
	}

	protected float getTodayPos() {
		return mTodayPos;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// The position is computed lazily because it needs the drawn width. The arithmetic is
		// integer, so with width 400, no padding and ratio 25 it gives 100. Math.max lifts a 0%
		// result to the stroke width, which keeps it above 0 so the marker is still drawn.
		if (mTodayPos == 0) {
			if (mTodayRatio != ERROR_RATIO) {
				mTodayPos = Math.max(mStrokeWidth, getPaddingLeft() + (mTodayRatio * (canvas.getWidth() - getPaddingLeft() - getPaddingRight())) / 100);
			}
			else {
				mTodayPos = ERROR_POSITION;
			}
		}

		// REPLACE discards any inherited clip, so drawing may cover the whole canvas.
		canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
		
		mFillPaint.setAlpha(255);
		mStrokePaint.setAlpha(255);
		// Drawn in this order so each later segment paints over the previous one. The background
		// passes false, so it ignores phase and always spans 100%.
		drawBar(canvas, mBackgroundFillColor, mBackgroundStrokeColor, 0, 100, false);
		drawBar(canvas, mFilledFillColor, mFilledStrokeColor, 0, mSpentRatio + mFilledRatio, true);
		drawBar(canvas, mSpentFillColor, mSpentStrokeColor, 0, mSpentRatio, true);

		if (mTodayPos > 0) {
			final float top = mBarRect.top;
            // Inset by one stroke width at each end and drawn last, so it sits on top of all
            // segments.
            canvas.drawLine(mTodayPos, top + mStrokeWidth, mTodayPos, mBarRect.bottom - mStrokeWidth, mTodayPaint);
		}
	}

	/**
	 * position is a pixel offset from the bar's left edge and width is a percent. Rectangles with
	 * no positive width after insetting, such as a 0% segment, are skipped.
	 */
	private void drawBar(final Canvas canvas, final int fillColor, final int strokeColor, final float position, final int width, final boolean scaleExtent) {
		updateTempBarRect(position, width, scaleExtent);

		if (mTempBarRect.right > mTempBarRect.left) {
			mFillPaint.setColor(fillColor);
			mStrokePaint.setColor(strokeColor);

			if (scaleExtent) {
				// Phase 0.5 gives alpha 127. This is applied after setColor, which would otherwise
				// reset the alpha from the colour.
				final int alpha = (int) (255 * mPhase);
				mFillPaint.setAlpha(alpha);
				mStrokePaint.setAlpha(alpha);
			}

			canvas.drawRect(mTempBarRect, mFillPaint);
			canvas.drawRect(mTempBarRect, mStrokePaint);
		}
	}

	private void updateTempBarRect(final float xPos, final int width, final boolean scaleExtent) {
		final float extent = mBarRect.right - mBarRect.left;

		mTempBarRect.left = mBarRect.left + xPos;
		mTempBarRect.top = mBarRect.top;

		// For example, with left 10, extent 200 and width 50, xEnd is 110.
		final float xEnd = mTempBarRect.left + width * extent / 100f;

		if (scaleExtent) {
			// This scales the absolute x, left padding included. With xEnd 110 and phase 0.5 the
			// edge is 55. Math.min caps phases above 1 at xEnd.
			final float scaledWidth = mPhase * xEnd;
			mTempBarRect.right = Math.min(scaledWidth, xEnd);
		}
		else {
			mTempBarRect.right = xEnd;
		}

		mTempBarRect.bottom = mBarRect.bottom;

		// Half a stroke horizontally keeps the outline inside the segment's span. Vertically it
		// also removes the bar padding, so segments are thinner than the bar height.
		mTempBarRect.inset(mStrokeWidth / 2, mBarPadding + mStrokeWidth / 2);
	}
}
