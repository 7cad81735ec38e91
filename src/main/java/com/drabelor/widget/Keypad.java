/*
 * A numeric keypad view. It inflates its layout, binds the children, applies a KeypadStyle read
 * from its XML attributes, and turns button taps into calls on two optional listeners. Digit taps
 * pass the tapped button's key string. Special and delete taps and long presses go to their own
 * callbacks, and each handler checks isEnabled() and a non-null listener first. Haptic feedback
 * plays only after a listener has actually been called. The special key is a ViewAnimator whose
 * displayed child index is the SpecialKey constant, so setSpecialKey and the tint logic both
 * depend on the animator's children matching 0, 1 and 2.
 */
package com.drabelor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.StyleRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.drabelor.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Keypad extends FrameLayout {

  /**
   * These values are also child indices of the special-key ViewAnimator. While child 0
   * (SPECIAL_NONE) is showing, both special-key handlers ignore input.
   */
  @SpecialKey public static final int SPECIAL_NONE = 0;
  public static final int SPECIAL_DOUBLE_ZERO = 1;
  public static final int SPECIAL_CALL = 2;

  /**
   * With SOURCE retention the annotation is discarded at compile time and marks int values in
   * source only.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface SpecialKey {}

  /**
   * Index 9 is the 0 key. setShowLabels depends on this order.
   */
  @Bind({R.id.keypad_button_1, R.id.keypad_button_2, R.id.keypad_button_3, R.id.keypad_button_4,
      R.id.keypad_button_5, R.id.keypad_button_6, R.id.keypad_button_7, R.id.keypad_button_8,
      R.id.keypad_button_9, R.id.keypad_button_0}) KeypadButton[] mNumericKeys;
  @Bind(R.id.keypad_button_special) ViewAnimator mSpecialKey;
  @Bind(R.id.keypad_button_double_zero) TextView mDoubleZeroKey;
  @Bind(R.id.keypad_button_call) ImageView mCallKey;
  @Bind(R.id.keypad_button_delete) ImageView mDeleteKey;

  /**
   * Converts a raw int from an XML attribute or a parcel into a known constant. Any other value,
   * such as 7 or -1, becomes SPECIAL_NONE, so these paths never hand the ViewAnimator an
   * out-of-range child index.
   */
  public static @SpecialKey int specialFromValue(int value) {
    switch (value) {
      case 1:
        return SPECIAL_DOUBLE_ZERO;
      case 2:
        return SPECIAL_CALL;
      default:
        return SPECIAL_NONE;
    }
  }

  /**
   * Both listeners are optional. While one is null, the taps it would receive do nothing, not even
   * haptic feedback.
   */
  private OnKeypadClickListener mOnKeypadClickListener;
  private OnKeypadLongClickListener mOnKeypadLongClickListener;

  public Keypad(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Passing attachToRoot true adds the layout's views as children of this FrameLayout. This must
    // happen before ButterKnife.bind, which searches those children.
    LayoutInflater.from(context).inflate(R.layout.keypad, this, true);
    ButterKnife.bind(this);

    // setStyle writes to the bound views, so it has to run after binding.
    KeypadStyle style = KeypadStyle.load(context, attrs);
    setStyle(style);
  }

  @OnClick({
      R.id.keypad_button_1, R.id.keypad_button_2, R.id.keypad_button_3, R.id.keypad_button_4,
      R.id.keypad_button_5, R.id.keypad_button_6, R.id.keypad_button_7, R.id.keypad_button_8,
      R.id.keypad_button_9, R.id.keypad_button_0
  })
  void onNumericButtonClick(KeypadButton v) {
    // Feedback comes after the callback, so a disabled keypad or a missing listener produces no
    // vibration.
    if (isEnabled() && mOnKeypadClickListener != null) {
      mOnKeypadClickListener.onKeypadClick(v, v.getKey());
      vibrateTap(v);
    }
  }

  @OnClick(R.id.keypad_button_special)
  void onSpecialButtonClick(View v) {
    if (mSpecialKey.getDisplayedChild() != SPECIAL_NONE
        && isEnabled() && mOnKeypadClickListener != null) {
      mOnKeypadClickListener.onKeypadSpecial(v);
      vibrateTap(v);
    }
  }

  @OnLongClick(R.id.keypad_button_special)
  boolean onSpecialButtonLongClick(View v) {
    // Returning false here lets the click still fire on release. For example, with a special key
    // shown, a click listener set and no long-click listener, a long press ends in
    // onKeypadSpecial.
    if (mSpecialKey.getDisplayedChild() != SPECIAL_NONE
        && isEnabled() && mOnKeypadLongClickListener != null) {
      mOnKeypadLongClickListener.onKeypadSpecialLongClick(v);
      vibratePress(v);
      return true;
    }
    return false;
  }

  @OnClick(R.id.keypad_button_delete)
  void onDeleteButtonClick(View v) {
    if (isEnabled() && mOnKeypadClickListener != null) {
      mOnKeypadClickListener.onKeypadDelete(v);
      vibrateTap(v);
    }
  }

  @OnLongClick(R.id.keypad_button_delete)
  boolean onDeleteButtonLongClick(View v) {
    // The same applies here: with only a click listener set, a long press returns false and the
    // release still reaches onKeypadDelete.
    if (isEnabled() && mOnKeypadLongClickListener != null) {
      mOnKeypadLongClickListener.onKeypadDeleteLongClick(v);
      vibratePress(v);
      return true;
    }
    return false;
  }

  private void vibrateTap(View v) {
    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
  }

  private void vibratePress(View v) {
    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
  }

  public void setColor(@ColorInt int color) {
    // Only the digit text is coloured. The special and delete keys are tinted by their own
    // setters.
    for (int i = 0; i < mNumericKeys.length; i++) {
      mNumericKeys[i].setColor(color);
    }
  }

  public void setShowLabels(boolean showLabels) {
    // The loop stops at length - 1, so the last key (the 0 key) keeps the label visibility it read
    // from its own XML.
    for (int i = 0; i < mNumericKeys.length - 1; i++) {
      mNumericKeys[i].setShowLabel(showLabels);
    }
  }

  /**
   * The int is used directly as the animator's child index, so callers must pass one of the
   * SpecialKey constants.
   */
  public void setSpecialKey(@SpecialKey int specialKey) {
    mSpecialKey.setDisplayedChild(specialKey);
  }

  public void setSpecialTint(@ColorInt int tintColor) {
    if (isInEditMode()) {
      return;
    }

    // Only the currently displayed special view is tinted. That is why setStyle chooses the
    // special key before it applies this tint. SPECIAL_NONE matches no case and changes nothing.
    switch (mSpecialKey.getDisplayedChild()) {
      case SPECIAL_DOUBLE_ZERO:
        mDoubleZeroKey.setTextColor(tintColor);
        break;
      case SPECIAL_CALL:
        // DrawableCompat.wrap returns a drawable that supports setTint on older platform levels.
        // Setting it back on the ImageView makes the wrapped drawable the one that is displayed.
        Drawable callDrawable = DrawableCompat.wrap(mCallKey.getDrawable());
        DrawableCompat.setTint(callDrawable, tintColor);
        mCallKey.setImageDrawable(callDrawable);
        break;
    }
  }

  public void setDeleteTint(@ColorInt int tintColor) {
    if (isInEditMode()) {
      return;
    }

    Drawable deleteDrawable = DrawableCompat.wrap(mDeleteKey.getDrawable());
    DrawableCompat.setTint(deleteDrawable, tintColor);
    mDeleteKey.setImageDrawable(deleteDrawable);
  }

  /**
   * The order matters: setSpecialKey must come before setSpecialTint, which reads the displayed
   * child. A value equal to COLOR_UNSPECIFIED skips its setter and leaves the colour from the
   * layout in place.
   */
  public void setStyle(KeypadStyle style) {
    setShowLabels(style.getShowLabels());
    setSpecialKey(style.getSpecialKey());

    int color = style.getColor();
    if (color != KeypadStyle.COLOR_UNSPECIFIED) {
      setColor(color);
    }

    int specialTint = style.getSpecialTint();
    if (specialTint != KeypadStyle.COLOR_UNSPECIFIED) {
      setSpecialTint(specialTint);
    }

    int deleteTint = style.getDeleteTint();
    if (deleteTint != KeypadStyle.COLOR_UNSPECIFIED) {
      setDeleteTint(deleteTint);
    }
  }

  public void setOnKeypadClickListener(OnKeypadClickListener listener) {
    mOnKeypadClickListener = listener;
  }

  public void setOnKeypadLongClickListener(OnKeypadLongClickListener listener) {
    mOnKeypadLongClickListener = listener;
  }

  public interface OnKeypadClickListener {
    void onKeypadClick(View v, CharSequence key);
    void onKeypadSpecial(View v);
    void onKeypadDelete(View v);
  }

  public interface OnKeypadLongClickListener {
    void onKeypadSpecialLongClick(View v);
    void onKeypadDeleteLongClick(View v);
  }

  /**
   * Gives empty bodies for all five callbacks, so a subclass overrides only what it needs, and one
   * instance can be passed to both listener setters.
   */
  public abstract static class SimpleOnKeypadClickListener
      implements OnKeypadClickListener, OnKeypadLongClickListener {
    @Override public void onKeypadClick(View v, CharSequence key) {}
    @Override public void onKeypadSpecial(View v) {}
    @Override public void onKeypadDelete(View v) {}
    @Override public void onKeypadSpecialLongClick(View v) {}
    @Override public void onKeypadDeleteLongClick(View v) {}
  }

  /**
   * An immutable snapshot of the keypad styling attributes. It is built only by the load methods
   * or from a parcel.
   */
  public static class KeypadStyle implements Parcelable {

    /**
     * The load methods return this value for a missing colour, and setStyle skips any colour equal
     * to it.
     */
    public static final int COLOR_UNSPECIFIED = -1;
    private final @ColorInt int mColor;
    private final boolean mShowLabels;
    private final @SpecialKey int mSpecialKey;
    private final @ColorInt int mSpecialTint;
    private final @ColorInt int mDeleteTint;

    /**
     * Reads the attributes from a style resource instead of a layout element. Recycling in finally
     * returns the TypedArray even if loading throws.
     */
    public static KeypadStyle load(Context context, @StyleRes int style) {
      TypedArray a = context.obtainStyledAttributes(style, R.styleable.Keypad);
      try {
        return loadInternal(a);
      } finally{
        a.recycle();
      }
    }

    public static KeypadStyle load(Context context, AttributeSet attrs) {
      // Both default style arguments are 0, so no default style is applied.
      TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Keypad,0, 0);
      try {
        return loadInternal(a);
      } finally {
        a.recycle();
      }
    }

    private static KeypadStyle loadInternal(TypedArray a) {
      // Attribute indices: color, showLabels, specialKey, specialTint, deleteTint
      int color = a.getColor(0, COLOR_UNSPECIFIED);
      // Labels are off unless the attribute is set.
      boolean showLabels = a.getBoolean(1, false);
      int specialKey = a.getInt(2, SPECIAL_NONE);
      // The tints default to the main colour. If only color is set, both tints equal it. If
      // nothing is set, all three stay COLOR_UNSPECIFIED and setStyle changes no colours.
      int specialTint = a.getColor(3, color);
      int deleteTint = a.getColor(4, color);

      // specialFromValue turns an unknown specialKey value into SPECIAL_NONE.
      return new KeypadStyle(color, showLabels, specialFromValue(specialKey),
          specialTint, deleteTint);
    }

    private KeypadStyle(@ColorInt int color, boolean showLabels, @SpecialKey int special,
                        @ColorInt int specialTint, @ColorInt int deleteTint) {
      mColor = color;
      mShowLabels = showLabels;
      mSpecialKey = special;
      mSpecialTint = specialTint;
      mDeleteTint = deleteTint;
    }

    public @ColorInt int getColor() {
      return mColor;
    }

    public boolean getShowLabels() {
      return mShowLabels;
    }

    public @SpecialKey int getSpecialKey() {
      return mSpecialKey;
    }

    public @ColorInt int getSpecialTint() {
      return mSpecialTint;
    }

    public @ColorInt int getDeleteTint() {
      return mDeleteTint;
    }

    @Override public int describeContents() {
      return 0;
    }

    /**
     * The write order must match the read order in createFromParcel: color, showLabels as a single
     * byte, special key, special tint, delete tint.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.mColor);
      dest.writeByte(this.mShowLabels ? (byte) 1 : (byte) 0);
      dest.writeInt(this.mSpecialKey);
      dest.writeInt(this.mSpecialTint);
      dest.writeInt(this.mDeleteTint);
    }

    public static final Creator<KeypadStyle> CREATOR = new Creator<KeypadStyle>() {
      @Override public KeypadStyle createFromParcel(Parcel in) {
        // Java evaluates arguments left to right, so the values are read in the order they were
        // written. The special key is checked again through specialFromValue.
        return new KeypadStyle(in.readInt(), in.readByte() != 0, specialFromValue(in.readInt()),
            in.readInt(), in.readInt());
      }
      @Override public KeypadStyle[] newArray(int size) {
        return new KeypadStyle[size];
      }
    };

  }
}
