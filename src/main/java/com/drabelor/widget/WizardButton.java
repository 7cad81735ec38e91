/*
 * A button built on a ViewAnimator: the first child shows text in a TextSwitcher and the second
 * shows progress. showProgress disables the button and shows the progress child, and showText does
 * the reverse. Clicks on the switcher go to the listener given to setOnClickListener, with this
 * button as the source view.
 */
package com.drabelor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.util.ThemeUtils;

public class WizardButton extends ViewAnimator {

    private static final int TYPEFACE = R.attr.typefaceMedium;

    /**
     * Background constants for callers to pass to setBackgroundResource; the neutral one is set at
     * creation.
     */
    public static final int BKG_NEUTRAL = R.drawable.button_blue_bg;
    public static final int BKG_DEBIT = R.color.debit;
    public static final int BKG_CREDIT = R.color.credit;

    /**
     * Child indices in the inflated wizard_button layout, used by setDisplayedChild.
     */
    private static final int CHILD_TEXT = 0;
    private static final int CHILD_PROGRESS = 1;

    private View.OnClickListener mOnProxyClickListener;
    private TextSwitcher mTextSwitcher;

    public WizardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.wizard_button, this, true);

        mTextSwitcher = (TextSwitcher) findViewById(R.id.text_switcher);
        // Both switcher children get the typeface because TextSwitcher alternates between them.
        Typeface typeface = ThemeUtils.getTypeface(context, TYPEFACE);
        ((TextView) mTextSwitcher.getChildAt(0)).setTypeface(typeface);
        ((TextView) mTextSwitcher.getChildAt(1)).setTypeface(typeface);
        // The switcher's clicks go to mOnClickListener, which forwards them to the stored proxy
        // listener.
        mTextSwitcher.setOnClickListener(mOnClickListener);

        setBackgroundResource(BKG_NEUTRAL);
        // Lets the pressed and focused states of the children show in this view's background.
        setAddStatesFromChildren(true);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WizardButton);
            CharSequence text = a.getText(0);
            setText(text);
            a.recycle();
        }
    }

    public void setText(int resId) {
        CharSequence text = getContext().getString(resId);
        setText(text);
    }

    /**
     * If the current text is empty, the new text is set without animation so it appears at once;
     * otherwise the switcher animates the change.
     */
    public void setText(CharSequence text) {
        if (TextUtils.isEmpty(((TextView) mTextSwitcher.getCurrentView()).getText())) {
            mTextSwitcher.setCurrentText(text);
        } else {
            mTextSwitcher.setText(text);
        }
    }

    public void showText() {
        setEnabled(true);
        setDisplayedChild(CHILD_TEXT);
    }

    public void showProgress() {
        setEnabled(false);
        setDisplayedChild(CHILD_PROGRESS);
    }

    /**
     * Stores the listener instead of registering it on this view; the switcher's click handler
     * calls it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mOnProxyClickListener = l;
    }

    /**
     * Reports the click with WizardButton.this rather than the inner switcher, so callers can
     * compare the source view against this button.
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnProxyClickListener != null) {
                mOnProxyClickListener.onClick(WizardButton.this);
            }
        }
    };

}
