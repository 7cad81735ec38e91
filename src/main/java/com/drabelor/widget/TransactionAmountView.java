/*
 * Shows a transaction amount as text whose color comes from a theme attribute chosen by its Type.
 * It also builds an accessibility description with a pending or credit suffix. Credits get a
 * leading plus sign unless the prefix is switched off.
 */
package com.drabelor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.drabelor.R;
import com.drabelor.util.SFAmount;
import com.drabelor.util.ThemeUtils;

public class TransactionAmountView extends TypefaceTextView {

  private SFAmount mAmount;
  private Type mType = Type.DEBIT;
  private boolean mShowPrefix = true;

  public TransactionAmountView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Color is applied before text; amount must be non-null because setAmountText formats it right
   * away.
   */
  public void setAmount(SFAmount amount, Type type, boolean showPrefix) {
    mAmount = amount;
    mType = type;
    mShowPrefix = showPrefix;
    setAmountColor();
    setAmountText();
  }

  public void setAmount(SFAmount amount, Type type) {
    setAmount(amount, type, true);
  }

  private void setAmountText() {
    StringBuilder contentDescription = new StringBuilder();
    // The spoken description uses format(true) while the visible text uses format(), and for HOLD
    // or CREDIT the type is appended in words, since color alone conveys it only visually.
    contentDescription.append(mAmount.format(true));
    if (mType == Type.HOLD) {
      contentDescription.append(" pending");
    }
    if (mType == Type.CREDIT) {
      contentDescription.append(" credit");
    }
    setContentDescription(contentDescription);
    // The plus sign is added only for CREDIT with showPrefix set; DEBIT and HOLD amounts are shown
    // exactly as format() returns them.
    if (mShowPrefix && mType == Type.CREDIT) {
      setText(String.format("+%s", mAmount.format()));
    } else {
      setText(mAmount.format());
    }
  }

  private void setAmountColor() {
    switch (mType) {
      case DEBIT:
        setTextColor(
          ThemeUtils.getColor(getContext(), R.attr.textColorDebit));
        break;
      case CREDIT:
        setTextColor(
          ThemeUtils.getColor(getContext(), R.attr.textColorCredit));
        break;
      case HOLD:
        setTextColor(
          ThemeUtils.getColor(getContext(), R.attr.textColorPending));
        break;
    }
  }

  /**
   * Picks both the theme color attribute and the description suffix; DEBIT adds no suffix.
   */
  public enum Type {
    CREDIT, DEBIT, HOLD
  }
}
