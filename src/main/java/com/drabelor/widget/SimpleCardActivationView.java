/*
 * Shows a card face for the activation flow: the simple_card layout is inflated into this frame,
 * its status flag is hidden, and the caller fills the last four digits and the expiry month and
 * year as they are typed. Unfilled places show as placeholder characters. The highlight methods
 * mark which of the two fields is being entered, and only one is marked at a time. The name is
 * written straight to its view and is not kept for a getter.
 */
package com.drabelor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drabelor.R;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple card view shown while activating a card, with highlightable fields.
 */
public class SimpleCardActivationView extends FrameLayout {
    private Drawable mHighlightBkg;
    private int mHighlightColor;
    private int mNormalColor;

    private TextView mLastFourView;
    private TextView mNameOnCardView;
    private TextView mExpirationDateView;
    private ViewGroup mCardNumberView;

    /**
     * Resource IDs only; the constructor resolves them once into mHighlightBkg, mHighlightColor
     * and mNormalColor.
     */
    private static final int HIGHLIGHT_BACKGROUND = R.drawable.teal_border_bkg;
    private static final int HIGHLIGHT_COLOR = R.color.goals_teal;
    private static final int NORMAL_COLOR = R.color.subtle_border;

    /**
     * These hold the raw, unpadded input, so the getters return what the caller passed and not the
     * padded display text. The "" initializers matter: the constructor's setExpirationMonth call
     * formats the text before setExpirationYear runs, so mExpirationYear must already be non-null
     * for toString.
     */
    private CharSequence mLastFour = "";
    private CharSequence mExpirationMonth = "";
    private CharSequence mExpirationYear = "";

    public SimpleCardActivationView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mHighlightBkg = context.getResources().getDrawable(HIGHLIGHT_BACKGROUND);
        mHighlightColor = context.getResources().getColor(HIGHLIGHT_COLOR);
        mNormalColor = context.getResources().getColor(NORMAL_COLOR);

        // Inflate layout file
        LayoutInflater.from(context).inflate(R.layout.simple_card, this, true);
        mCardNumberView = (ViewGroup) findViewById(R.id.card_number);
        mLastFourView = (TextView) findViewById(R.id.card_last_four);
        mNameOnCardView = (TextView) findViewById(R.id.name_on_card);
        mExpirationDateView = (TextView) findViewById(R.id.card_expires_on);

        // Make the "status" icon disappear
        final View statusView = findViewById(R.id.card_status_flag);
        // GONE rather than INVISIBLE, so the hidden flag takes no layout space.
        statusView.setVisibility(View.GONE);

        // Default values
        setLastFour("");
        setExpirationMonth("");
        setExpirationYear("");
    }

    public void setLastFour(final CharSequence lastFour) {
        mLastFour = lastFour;
        // Pads on the right to four places, e.g. "12" shows as "12**" and "" as "****". Longer
        // input is not cut, and a null argument throws at toString.
        mLastFourView.setText(StringUtils.rightPad(lastFour.toString(), 4, '*'));
        // The spoken description uses the raw input, not the '*'-padded text.
        mCardNumberView.setContentDescription(getResources().getString(R.string.card_number_description, lastFour));
    }

    public CharSequence getLastFour() {
        return mLastFour;
    }

    public void setExpirationMonth(final CharSequence month) {
        mExpirationMonth = month;
        setExpirationText();
    }

    public CharSequence getExpirationMonth() {
        return mExpirationMonth;
    }

    public void setExpirationYear(final CharSequence year) {
        mExpirationYear = year;
        setExpirationText();
    }

    public CharSequence getExpirationYear() {
        return mExpirationYear;
    }

    public void setNameOnCard(final CharSequence nameOnCard) {
        mNameOnCardView.setText(nameOnCard);
        mNameOnCardView.setContentDescription(getResources().getString(R.string.card_name_description, nameOnCard));
    }

    public void highlightLastFour() {
        // Clearing first resets the expiration field, so only this field stays highlighted.
        clearHighlight();
        mLastFourView.setBackgroundDrawable(mHighlightBkg);
        mLastFourView.setTextColor(mHighlightColor);
    }

    public void highlightExpirationDate() {
        clearHighlight();
        mExpirationDateView.setBackgroundDrawable(mHighlightBkg);
        mExpirationDateView.setTextColor(mHighlightColor);
    }

    /**
     * Both fields return to the normal text color with no background, whatever was highlighted
     * before.
     */
    public void clearHighlight() {
        mLastFourView.setBackgroundDrawable(null);
        mLastFourView.setTextColor(mNormalColor);
        mExpirationDateView.setBackgroundDrawable(null);
        mExpirationDateView.setTextColor(mNormalColor);
    }

    // Internal: Set the expiration date based on mExpirationMonth and mExpirationYear
    private void setExpirationText() {
        // Each part is padded to two places before formatting, e.g. month "3" and year "" become
        // "3M" and "YY", which then fill the card_expiration_format string.
        String text = getResources().getString(
                R.string.card_expiration_format,
                StringUtils.rightPad(mExpirationMonth.toString(), 2, 'M'),
                StringUtils.rightPad(mExpirationYear.toString(), 2, 'Y'));
        mExpirationDateView.setText(text);
    }
}
