package com.drabelor.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.data.SFCard;
import com.drabelor.format.DateFormatter;

import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Summary view of a user's card.
 */
public class SimpleCardView extends FrameLayout {
    /** Formatter for expiration date, in 'MM/yy' format. */
    private static final FastDateFormat EXPIRES_ON_FORMATTER = DateFormatter.getFormatterWithFormat("MM'/'yy");
    /** Formatter for expiration date as would be used in voiceover. */
    private static final FastDateFormat EXPIRES_ON_DESCRIPTION_FORMATTER = DateFormatter.getFormatterWithFormat("MMMM yyyy");
    /**
     * Child indexes in the ViewAnimator, in layout order.
     */
    private static final int CHILD_FLAG_ACTIVE = 0;
    private static final int CHILD_FLAG_BLOCKED = 1;

    private ViewAnimator mCardStatusView;
    @Nullable private SFCard.CardStatus mDisplayStatus;
    // These are set during view creation and shouldn't change after that point
    private ViewGroup mCardNumberView;
    private TextView mLastFourView;
    private TextView mNameOnCardView;
    private TextView mExpirationDateView;
    private TextView mCardBin;

    public SimpleCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Inflate layout file
        LayoutInflater.from(context).inflate(R.layout.simple_card, this, true);
        mCardNumberView = (ViewGroup) findViewById(R.id.card_number);
        mCardBin = (TextView) findViewById(R.id.card_bin);
        mLastFourView = (TextView) findViewById(R.id.card_last_four);
        mNameOnCardView = (TextView) findViewById(R.id.name_on_card);
        mExpirationDateView = (TextView) findViewById(R.id.card_expires_on);
        mCardStatusView = (ViewAnimator) findViewById(R.id.card_status_flag);
    }

    /**
     * Set the first four digits of the card this view is to represent.
     *
     * @throws IllegalArgumentException if bin is null or less than 4 characters.
     */
    public void setCardBin(String bin) {
        // Only the first four characters are shown. Longer input is accepted and cut.
        if(bin == null || bin.length() < 4) {
            throw new IllegalArgumentException(String.format("Card BIN expected String of len >= 4, got %s!", bin));
        }
        mCardBin.setText(bin.substring(0, 4));
        mCardBin.setVisibility(View.VISIBLE);
    }

    /**
     * Set the last four digits of the card this view is to represent.
     *
     * @throws IllegalArgumentException if lastFour is null or not 4 characters.
     */
    public void setLastFour(String lastFour) {
        // Exactly four characters are required. Any other length throws before the view changes.
        if(lastFour == null || lastFour.length() != 4) {
            throw new IllegalArgumentException(String.format("Last four digits expected String of len 4, got %s!", lastFour));
        }
        mLastFourView.setText(lastFour);
        mCardNumberView.setContentDescription(getResources().getString(R.string.card_number_description, lastFour));
    }

    /**
     * Set name on the card this view is to represent.
     *
     * @param nameOnCard Subject name on the card.
     */
    public void setNameOnCard(String nameOnCard) {
        mNameOnCardView.setText(nameOnCard);
        mNameOnCardView.setContentDescription(getResources().getString(R.string.card_name_description, nameOnCard));
    }

    /**
     * Set expiration date of the card this view is to represent.
     *
     * @param expirationDate Expiration date of the card.
     */
    public void setExpirationDate(Date expirationDate) {
        // The visible text is a two-digit month and year. Screen readers get the full month name
        // and four-digit year instead.
        mExpirationDateView.setText(EXPIRES_ON_FORMATTER.format(expirationDate));
        mExpirationDateView.setContentDescription(getResources().getString(R.string.card_expires_on_description,
                EXPIRES_ON_DESCRIPTION_FORMATTER.format(expirationDate)));
    }

    /**
     * Set which card status icon to show, if any.
     */
    public void setDisplayStatus(SFCard.CardStatus status) {
        // Nothing is redrawn if the status is unchanged. mDisplayStatus starts null, so the first
        // call always applies.
        if(mDisplayStatus != status) {
            mDisplayStatus = status;

            // The status flag and expiration date are hidden unless the card is open or blocked.
            switch(status) {
                case BLOCKED:
                    mCardStatusView.setDisplayedChild(CHILD_FLAG_BLOCKED);
                    mCardStatusView.setVisibility(View.VISIBLE);
                    mExpirationDateView.setVisibility(View.VISIBLE);
                    break;
                case OPEN:
                    mCardStatusView.setDisplayedChild(CHILD_FLAG_ACTIVE);
                    mCardStatusView.setVisibility(View.VISIBLE);
                    mExpirationDateView.setVisibility(View.VISIBLE);
                    break;
                default:
                    // INVISIBLE keeps the space, so the card layout does not shift between
                    // statuses.
                    mCardStatusView.setVisibility(View.INVISIBLE);
                    mExpirationDateView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fill in card using a card model object. This will automatically set all attributes of this view.
     *
     * @param card the card that this view is to render.
     */
    public void setCard(@NonNull SFCard card) {
        // setCardBin runs first, so an invalid BIN throws before any other field is updated. The
        // last four come from getIndent.
        setCardBin(card.getBin());
        setLastFour(card.getIndent());
        setNameOnCard(card.getCardHolderName());
        setExpirationDate(card.getExpirationDate());
        setDisplayStatus(card.getCardStatus());
    }
}
