/*
 * Keeps a text view formatted as a currency amount: a watcher strips every non-digit from each
 * edit, reads the digits as cents and rewrites the text with the formatted value, so typed digits
 * shift in from the right. setAmount, clear and delete all go through setText and so through the
 * same reformatting, and getAmount parses the shown text back.
 */
package com.drabelor.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.drabelor.util.SFAmount;

import java.text.ParseException;

/**
 * Provides a simple editable monetary amount text box.
 */
public class AmountTextView extends TypefaceTextView
{
    private TextWatcher mAmountFormattingTextWatcher = new TextWatcher() {

        // Guards against re-entry, since the clear and append below change the Editable and fire
        // afterTextChanged again.
        private boolean mIsFormatting = false;

        @Override
        public synchronized void afterTextChanged(Editable s) 
        {
            if (!mIsFormatting) 
            {
                mIsFormatting = true;

                // Format the text to display the dollar and cent values.
                SFAmount amount = SFAmount.getZero();
                try 
                {
                    String numericOnlyText = s.toString().replaceAll("[^\\d]", "");
                    // Keeping only the first eight digits holds the value at most 99999999, well
                    // under Integer.MAX_VALUE, so a ninth typed digit is dropped.
                    if (numericOnlyText.length() > 8) 
                    {
                        numericOnlyText = numericOnlyText.substring(0, 8);
                    }
                    // Text with no digits leaves an empty string whose parse throws
                    // NumberFormatException, and the catch keeps the amount at zero.
                    amount = SFAmount.valueOfCents(Integer.valueOf(numericOnlyText));
                } 
                catch (NumberFormatException e) 
                {
                }
                s.clear();
                s.append(amount.format(true));
                setContentDescription(amount.getContentDescription());

                mIsFormatting = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
        }
    };

    /** {@inheritDoc} */
    public AmountTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        addTextChangedListener(mAmountFormattingTextWatcher);
    }

    public void delete() 
    {
        CharSequence currentText = getText();
        int length = currentText.length();
        if (length > 0) 
        {
            // Dropping the last character triggers the watcher, which re-derives the amount from
            // whatever digits remain.
            setText(currentText.subSequence(0, length - 1));
        }
    }

    public void clear() 
    {
        setAmount(SFAmount.getZero());
    }

    public void setAmount(SFAmount amount) 
    {
        if (amount != null) 
        {
            setText(amount.format(false));
        }
    }

    @NonNull
    public SFAmount getAmount() 
    {
        SFAmount amount;
        try 
        {
            amount = SFAmount.parseCurrency(getText());
        } 
        catch (ParseException e) 
        {
            // Unparseable text falls back to zero, so the method never returns null.
            amount = SFAmount.getZero();
        }
        return amount;
    }
}
