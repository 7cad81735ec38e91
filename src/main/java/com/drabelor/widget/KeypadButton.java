/*
 * A single keypad key. It is a LinearLayout that inflates a key text and a label text, reads key,
 * label and showLabel from its XML attributes, and keeps the key string that Keypad passes to its
 * click listener. Every constructor funnels into init, which must inflate and bind before the
 * setters run, because the setters write to the bound views.
 */
package com.drabelor.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;

public class KeypadButton extends LinearLayout {

  @Bind(R.id.keypad_button_key) TextView mKeyView;
  @Bind(R.id.keypad_button_label) TextView mLabelView;

  private String mKey;

  /**
   * Here attrs is null, so init finds no attributes: key and label come back null and the label
   * stays visible by default.
   */
  public KeypadButton(Context context) {
    super(context);
    init(context, null);
  }

  public KeypadButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public KeypadButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public KeypadButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  public void setKey(String key) {
    mKey = key;
    mKeyView.setText(key);
    // The content description is built from the key for accessibility. For example, key "5" gives
    // "5 button".
    setContentDescription(String.format("%s button", key));
  }

  public String getKey() {
    return mKey;
  }

  public void setLabel(String label) {
    mLabelView.setText(label);
  }

  public void setShowLabel(boolean showLabel) {
    mLabelView.setVisibility(showLabel ? VISIBLE : GONE);
  }

  public void setColor(@ColorInt int color) {
    mKeyView.setTextColor(color);
  }

  private void init(Context context, AttributeSet attrs) {
    // Because a root is given, the two-argument inflate attaches the layout's views directly to
    // this button.
    LayoutInflater.from(context).inflate(R.layout.keypad_button, this);
    ButterKnife.bind(this);

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KeypadButton,0, 0);
    try {
      // Attribute indices: key, label, showLabel
      String key = a.getString(0);
      String label = a.getString(1);
      // The label shows by default, but Keypad.setShowLabels later overrides this for every key
      // except the last.
      boolean showLabel = a.getBoolean(2, true);

      setKey(key);
      setLabel(label);
      setShowLabel(showLabel);
    } finally{
      a.recycle();
    }

  }

}
