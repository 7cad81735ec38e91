/*
 * Paints a rounded rectangle, filled and then outlined, behind the text of a TypefaceTextView to
 * form a coloured token. setTokenColors sets the text, fill and stroke colours together and
 * invalidates, and setGoalColor and setSafeToSpendColors are presets built on it from the goal
 * colour or theme attributes. onSizeChanged insets the rectangle by half the stroke width, and
 * onDraw paints it before the text.
 */
package com.drabelor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.drabelor.R;
import com.drabelor.graphics.ColorUtils;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ThemeUtils;

public class GoalToken extends TypefaceTextView {

	private static final float STROKE_WIDTH_DP = 1.0f;
	private static final float CORNER_RADIUS_DP = 4.0f;

	private static final float STROKE_DARKEN = 0.175f;

	private final Paint mFillPaint = new Paint();
	private final Paint mStrokePaint = new Paint();

	private final RectF mRect = new RectF();

	private float mCornerRadius;

	public GoalToken(final Context context) {
		super(context);

		init(context);
	}

	public GoalToken(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public GoalToken(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(final Context context) {
		final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP, context.getResources().getDisplayMetrics());
		mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP, context.getResources().getDisplayMetrics());

		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(strokeWidth);

		mFillPaint.setStyle(Paint.Style.FILL);

		if (isInEditMode()) {
			// Sample colours and text let the layout editor preview the token, while any text set
			// in the layout is kept.
			setTokenColors(getResources().getColor(android.R.color.white), getResources().getColor(R.color.goals_mint), ColorUtils.darken(getResources().getColor(R.color.goals_mint), STROKE_DARKEN));

			if (TextUtils.isEmpty(getText())) {
				setText("1,234.56");
			}
		}
	}

	public void setAmount(final SFAmount amount) {
		setText(amount.format(false));
	}

	public void setTokenColors(final int textColor, final int bkgColor, final int strokeColor) {
		setTextColor(textColor);

		mFillPaint.setColor(bkgColor);
		mStrokePaint.setColor(strokeColor);

		invalidate();
	}

	public void setGoalColor(final int color) {
		// The goal colour fills the token, its darkened shade outlines it, and the text uses the
		// theme's inverse primary colour.
		setTokenColors(ThemeUtils.getColor(getContext(), R.attr.textColorPrimaryInverse), color, ColorUtils.darken(color, STROKE_DARKEN));
	}

	public void setSafeToSpendColors() {
		setTokenColors(ThemeUtils.getColor(getContext(), R.attr.textColorPrimary), ThemeUtils.getColor(getContext(), R.attr.bkgColor), ThemeUtils.getColor(getContext(), R.attr.borderColorContent));
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A stroke is centred on its path, so half its width is inset from each edge to keep the
		// whole outline inside the view.
		final float strokeOffset = mStrokePaint.getStrokeWidth() / 2.0f;

		mRect.left = strokeOffset;
		mRect.top = strokeOffset;
		mRect.right = w - strokeOffset;
		mRect.bottom = h - strokeOffset;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Painting before super.onDraw puts the text on top of the token.
		canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mFillPaint);
		canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mStrokePaint);

		super.onDraw(canvas);
	}
}
