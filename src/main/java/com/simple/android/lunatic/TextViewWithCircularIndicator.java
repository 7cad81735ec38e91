/*
 * Draws a text label that can show a filled, translucent circle centered behind its text, and can
 * animate that circle growing in or shrinking out. The constructor reads the view's styled
 * attributes, including an optional referenced text appearance, and then init() applies the paint,
 * color and size gathered from them. The circle's radius lives in mSelectRadius, which the
 * ObjectAnimators change through setSelectRadius. onDraw paints the circle first and then lets
 * TextView draw the text on top of it.
 */
package com.simple.android.lunatic;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

/**
 * A text view which, when selection is enabled, draws a circle behind the text, indicating
 * that it has been selected.
 */
public class TextViewWithCircularIndicator extends TextView {
    /**
     * Integer values of the typeface attribute, matched in setTypefaceFromAttrs, where any other
     * value picks no named face.
     */
    private static final int TYPEFACE_SANS = 1;
    private static final int TYPEFACE_SERIF = 2;
    private static final int TYPEFACE_MONO = 3;


    /**
     * Shared by every onDraw call and configured once in init().
     */
    private Paint mSelectCirclePaint = new Paint();

    private ObjectAnimator mInAnimator;
    private ObjectAnimator mOutAnimator;

    private float mSelectRadius;
    /**
     * Size in pixels, set by setTextAppearance and applied in init(); it stays 0 when no text
     * appearance was read.
     */
    private int mTextSize;
    private boolean mIsSelectionEnabled;
    private ColorStateList mSelectBackgroundColor;
    private ColorStateList mTextColor;

    public TextViewWithCircularIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        ColorStateList selectBackgroundColor = null;
        if (attrs != null) {
            Resources.Theme t = context.getTheme();
            TypedArray a = t.obtainStyledAttributes(attrs, R.styleable.Lunatic, 0, 0);
            if (a != null) {
                int count = a.getIndexCount();
                // getIndexCount covers only attributes actually present, so defaults hold for
                // anything not set.
                for (int i = 0; i < count; i++) {
                    int attr = a.getIndex(i);
                    if (attr == R.styleable.Lunatic_lunaticYearTextAppearance) {
                        int textAppearanceId = a.getResourceId(attr, -1);
                        // -1 is the default passed to getResourceId and means no style was
                        // referenced.
                        if (textAppearanceId != -1) {
                            // Apply the referenced text appearance style.
                            TypedArray textAppearance =
                                    t.obtainStyledAttributes(
                                            textAppearanceId, R.styleable.LunaticTextAppearance);
                            setTextAppearance(textAppearance);
                            textAppearance.recycle();
                        }
                    } else if (attr == R.styleable.Lunatic_lunaticSelectBackgroundColor) {
                        selectBackgroundColor = a.getColorStateList(attr);
                    }
                }
                a.recycle();
            }
        }
        // With no color given in the attributes, the platform's bright holo blue is used.
        if (selectBackgroundColor == null) {
            selectBackgroundColor = context.getResources().getColorStateList(android.R.color.holo_blue_bright);
        }
        mSelectBackgroundColor = selectBackgroundColor;
        init();
    }

    private void init() {
        mSelectCirclePaint.setFakeBoldText(true);
        mSelectCirclePaint.setAntiAlias(true);
        // Only the default color of the state list is used, so the circle does not follow view
        // states.
        mSelectCirclePaint.setColor(mSelectBackgroundColor.getDefaultColor());
        mSelectCirclePaint.setTextAlign(Paint.Align.CENTER);
        mSelectCirclePaint.setStyle(Paint.Style.FILL);
        // Set after setColor because setColor also replaces the alpha, which would otherwise undo
        // this translucency.
        mSelectCirclePaint.setAlpha(60);

        if (mTextColor != null) {
            setTextColor(mTextColor);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    }

    /**
     * Sets whether selection should be drawn around the text.
     */
    public void setSelectionEnabled(boolean enabled) {
        mIsSelectionEnabled = enabled;

        // Skipped while the pop-in animation runs so the radius does not jump to full size in the
        // middle of it. Integer division: a width of 45 gives a radius of 22.
        if (enabled && (mInAnimator == null || !mInAnimator.isRunning())) {
            mSelectRadius = getWidth() / 2;
        }

        invalidate();
    }

    /**
     * Sets the radius of the circle around the text.
     */
    public void setSelectRadius(float selectRadius) {
        // ObjectAnimator reaches this setter through the "selectRadius" property name, so renaming
        // it would break both animations.
        mSelectRadius = selectRadius;
        invalidate();
    }

    /**
     * Gets the radius of the circle around the text.
     */
    public float getSelectRadius() {
        return mSelectRadius;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence getContentDescription() {
        // Our content description is our full text
        return getText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the full-size circle matching the new width, for example 60 px wide gives radius
        // 30.
        if (mIsSelectionEnabled) {
            mSelectRadius = w / 2;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(@NotNull Canvas canvas) {
        // The out animator's check keeps the shrinking circle drawn for the whole animation.
        if (mIsSelectionEnabled
                || (mOutAnimator != null && mOutAnimator.isRunning())) {
            int width = getWidth();
            int height = getHeight();
            canvas.drawCircle(
                    width / 2,
                    height / 2,
                    getSelectRadius(),
                    mSelectCirclePaint);
        }

        // Called after the circle so the text is painted over it.
        super.onDraw(canvas);
    }

    /*
     * Applies text color, text size and typeface from a LunaticTextAppearance style.
     */

    private void setTextAppearance(TypedArray a) {
        ColorStateList textColor = null;
        // Default in pixels, used when the style gives no size.
        int textSize = 15;
        String fontFamily = null;
        int typefaceIndex = -1;
        int styleIndex = -1;

        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.LunaticTextAppearance_lunaticTextColor) {
                textColor = a.getColorStateList(attr);
            } else if (attr == R.styleable.LunaticTextAppearance_lunaticTextSize) {
                textSize = a.getDimensionPixelSize(attr, textSize);
            } else if (attr == R.styleable.LunaticTextAppearance_lunaticFontFamily) {
                fontFamily = a.getString(attr);
            } else if (attr == R.styleable.LunaticTextAppearance_lunaticTypeface) {
                typefaceIndex = a.getInt(attr, typefaceIndex);
            } else if (attr == R.styleable.LunaticTextAppearance_lunaticTextStyle) {
                styleIndex = a.getInt(attr, styleIndex);
            }
        }

        mTextColor = textColor;
        mTextSize = textSize;
        // Typeface is applied immediately, while color and size wait in fields until init() runs.
        setTypefaceFromAttrs(fontFamily, typefaceIndex, styleIndex);
    }

    private void setTypefaceFromAttrs(String familyName, int typefaceIndex, int styleIndex) {
        Typeface tf = null;
        // A font family name takes precedence, and the typeface index is used only when it is
        // absent or cannot be created.
        if (familyName != null) {
            tf = Typeface.create(familyName, styleIndex);
            if (tf != null) {
                setTypeface(tf);
                return;
            }
        }
        switch (typefaceIndex) {
            case TYPEFACE_SANS:
                tf = Typeface.SANS_SERIF;
                break;
            case TYPEFACE_SERIF:
                tf = Typeface.SERIF;
                break;
            case TYPEFACE_MONO:
                tf = Typeface.MONOSPACE;
                break;
        }
        // For an unmatched index tf stays null, and TextView then picks a default face for the
        // style.
        setTypeface(tf, styleIndex);
    }


    private void cancelAnimations() {
        if (mInAnimator != null) {
            mInAnimator.cancel();
        }
        if (mOutAnimator != null) {
            mOutAnimator.cancel();
        }
        // Redraws so a circle left by a cancelled animation is replaced by one for the current
        // state.
        invalidate();
    }

    /**
     * Performs an animation that pops in the selection circle
     */
    public void animateSelectionIn() {
        // Cancels first so two animators never write selectRadius at the same time.
        cancelAnimations();

        // Grows from 0 to half the current width, 220 ms in all.
        mInAnimator = ObjectAnimator.ofFloat(this, "selectRadius", 0, (getWidth() / 2));
        mInAnimator.setDuration(200 + 20);
        mInAnimator.setInterpolator(new AccelerateInterpolator());
        mInAnimator.start();
    }

    /**
     * Performs an animation that shrinks away the selection circle
     */
    public void animateSelectionOut() {
        // Runs only while selection is enabled, because otherwise no circle is showing to shrink.
        if (mIsSelectionEnabled) {
            cancelAnimations();

            mOutAnimator = ObjectAnimator.ofFloat(this, "selectRadius", (getWidth() / 2), 0);
            mOutAnimator.setDuration(200);
            mOutAnimator.setInterpolator(new AccelerateInterpolator());
            mOutAnimator.start();
        }
    }
}
