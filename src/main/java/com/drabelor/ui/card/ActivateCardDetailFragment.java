/*
 * Collects the data needed to activate a card through a four-step keypad flow held in mState: the
 * last four digits, the expiration month and year, a new PIN, and then the same PIN again.
 * setState is the only place mState changes, and it also picks the slide direction, the
 * ViewAnimator child, the card highlight and whether the PIN indicator shows. The keypad listeners
 * append to or trim the value of the current step and call setState when a step fills up. PIN
 * checks run through Runnables posted with a short delay on a main-looper Handler. When both PIN
 * entries match, onSubmit posts a CardDetailsSelectedEvent on the bus for the hosting activity.
 */
package com.drabelor.ui.card;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.data.SFCard;
import com.drabelor.event.BusProvider;
import com.drabelor.event.CardEvents;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.util.SecurityUtils;
import com.drabelor.widget.Keypad;
import com.drabelor.widget.PinIndicatorView;
import com.drabelor.widget.SimpleCardActivationView;
import com.drabelor.widget.Zapper;

/**
 * The fragment that displays the card on the activation screen. The display on the card highlights
 * different parts of the card as the user is prompted to enter information with the keypad.
 * The last four digits of the card are entered first, then the expiration date. Finally, a new
 * PIN is entered and confirmed.
 */
public class ActivateCardDetailFragment extends Fragment {
    /**
     * Bundle key for the SFCard Parcelable; only its card holder name is used, to label the card
     * view.
     */
    private static final String ARG_CARD = "card";

    /**
     * Added to the two-digit year typed on the keypad, so an entry of n becomes 2000 + n.
     */
    private static final int BASE_YEAR = 2000;

    /**
     * Values for mState, in the order the user moves through them.
     */
    private static final int STATE_LAST_FOUR = 0;
    private static final int STATE_EXPIRATION = 1;
    private static final int STATE_NEW_PIN = 2;
    private static final int STATE_CONFIRM_PIN = 3;

    /**
     * Child indexes inside mCardDetailAnimator and mPinAnimator respectively.
     */
    private static final int CARD_ANIMATOR_CHILD_LAST_FOUR = 0;
    private static final int CARD_ANIMATOR_CHILD_EXPIRATION = 1;
    private static final int PIN_ANIMATOR_CHILD_NEW = 0;
    private static final int PIN_ANIMATOR_CHILD_CONFIRM = 1;

    /**
     * Forward steps slide content out to the left and in from the right; the reverse pair is used
     * when going back.
     */
    private static final int OUT_ANIMATION = R.anim.slide_out_left;
    private static final int IN_ANIMATION = R.anim.slide_in_right;
    private static final int OUT_ANIMATION_REVERSE = R.anim.slide_out_right;
    private static final int IN_ANIMATION_REVERSE = R.anim.slide_in_left;

    /**
     * Delay before acting on the PIN once its last digit is entered.
     */
    private static final int PIN_ENTRY_DELAY = 300;

    private Animation mErrorAnimation;
    private Vibrator mVibrator;
    /**
     * Bound to the main looper so the delayed PIN Runnables run on the UI thread, where they can
     * touch views; pending ones are dropped in onDestroyView and onBackPressed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private int mState;
    private ViewAnimator mCardDetailAnimator;
    private ViewAnimator mPinAnimator;
    private SimpleCardActivationView mCardView;
    private Keypad mKeypad;
    /**
     * Digits typed for the new PIN and its confirmation; each holds at most four characters, and
     * setState clears both whenever it enters STATE_NEW_PIN.
     */
    private StringBuffer mNewPin;
    private StringBuffer mConfirmPin;
    private Zapper mZapper;
    private PinIndicatorView mPinIndicatorView;

    /**
     * Creates a new instance of this fragment.
     *
     * @param card the SFCard object that contains card information
     * @return A new fragment instance
     */
    public static ActivateCardDetailFragment newInstance(SFCard card) {
        ActivateCardDetailFragment fragment = new ActivateCardDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CARD, card);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activate_card_detail_fragment, container, false);
        mCardDetailAnimator = (ViewAnimator) view.findViewById(R.id.card_detail_animator);
        mPinAnimator = (ViewAnimator) view.findViewById(R.id.pin_animator);
        mCardView = (SimpleCardActivationView) view.findViewById(R.id.card_view);
        mPinIndicatorView = (PinIndicatorView) view.findViewById(R.id.pin_indicator);
        mKeypad = (Keypad) view.findViewById(R.id.keypad);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final SFCard card = getArguments().getParcelable(ARG_CARD);
        // A missing card argument only leaves the name off the card; the rest of the flow still
        // works.
        if (card != null) {
            mCardView.setNameOnCard(card.getCardHolderName());
        }
        mKeypad.setOnKeypadClickListener(mOnKeypadClickListener);
        mKeypad.setOnKeypadLongClickListener(mOnKeypadLongClickListener);
        // Capacity 4 matches the four-digit PIN length that the keypad listener enforces.
        mNewPin = new StringBuffer(4);
        mConfirmPin = new StringBuffer(4);

        mErrorAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.unlock_error);
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is off for zaps here; the PIN error shake vibrates separately through
        // mVibrator.
        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_error)
                .setVibrateDuration(0)
                .build();

        // Each time the activity is created, the flow restarts at the last-four step with forward
        // animations.
        setState(STATE_LAST_FOUR, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Cancels pending PIN Runnables so none of them runs against views that are being torn
        // down.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Returns true if this fragment consumed the back press event.
     */
    public boolean onBackPressed() {
        // False is returned only from STATE_LAST_FOUR, which lets the activity handle the back
        // press.
        boolean consumed = false;
        // Pending PIN callbacks are dropped first, so a delayed confirm or error cannot move the
        // state after the user has stepped back.
        mHandler.removeCallbacksAndMessages(null);
        switch (mState) {
            case STATE_LAST_FOUR:
                break;

            case STATE_EXPIRATION:
                // Going back from the expiration step also wipes the last four, so the user enters
                // it again from the start.
                mCardView.setLastFour("");
                mCardView.setExpirationMonth("");
                mCardView.setExpirationYear("");
                setState(STATE_LAST_FOUR, true);
                consumed = true;
                break;

            case STATE_NEW_PIN:
                mCardView.setExpirationMonth("");
                mCardView.setExpirationYear("");
                setState(STATE_EXPIRATION, true);
                consumed = true;
                break;

            case STATE_CONFIRM_PIN:
                // Entering STATE_NEW_PIN clears both PIN buffers, so going back from confirmation
                // means typing the new PIN again.
                setState(STATE_NEW_PIN, true);
                consumed = true;
                break;
        }

        return consumed;
    }

    /**
     * Switches to the given state, animating to the left or right.
     *
     * @param goBack True for left, false for right.
     */
    private void setState(int state, boolean goBack) {
        mState = state;

        // Animations are set before the displayed child changes so the switch below uses the
        // chosen direction.
        if (goBack) {
            mCardDetailAnimator.setInAnimation(getActivity(), IN_ANIMATION_REVERSE);
            mCardDetailAnimator.setOutAnimation(getActivity(), OUT_ANIMATION_REVERSE);
            mPinAnimator.setInAnimation(getActivity(), IN_ANIMATION_REVERSE);
            mPinAnimator.setOutAnimation(getActivity(), OUT_ANIMATION_REVERSE);
        } else {
            mCardDetailAnimator.setInAnimation(getActivity(), IN_ANIMATION);
            mCardDetailAnimator.setOutAnimation(getActivity(), OUT_ANIMATION);
            mPinAnimator.setInAnimation(getActivity(), IN_ANIMATION);
            mPinAnimator.setOutAnimation(getActivity(), OUT_ANIMATION);
        }

        switch (state) {
            case STATE_LAST_FOUR: {
                mCardDetailAnimator.setVisibility(View.VISIBLE);
                mCardDetailAnimator.setDisplayedChild(CARD_ANIMATOR_CHILD_LAST_FOUR);

                mCardView.highlightLastFour();

                mPinAnimator.setVisibility(View.GONE);
                mPinIndicatorView.setVisibility(View.GONE);
                break;
            }

            case STATE_EXPIRATION: {
                mCardDetailAnimator.setVisibility(View.VISIBLE);
                mCardDetailAnimator.setDisplayedChild(CARD_ANIMATOR_CHILD_EXPIRATION);

                mCardView.highlightExpirationDate();

                mPinAnimator.setVisibility(View.GONE);
                mPinIndicatorView.setVisibility(View.GONE);
                break;
            }

            case STATE_NEW_PIN: {
                // Both buffers are cleared here, which is how the error path and back navigation
                // restart PIN entry.
                mNewPin.delete(0, mNewPin.length());
                mConfirmPin.delete(0, mConfirmPin.length());

                mCardDetailAnimator.setVisibility(View.GONE);
                mCardView.clearHighlight();

                mPinAnimator.setVisibility(View.VISIBLE);
                // The animator is left alone when the new-PIN page is already shown, as it is
                // after an insecure PIN.
                if (mPinAnimator.getDisplayedChild() != PIN_ANIMATOR_CHILD_NEW) {
                    mPinAnimator.setDisplayedChild(PIN_ANIMATOR_CHILD_NEW);
                }

                mPinIndicatorView.setVisibility(View.VISIBLE);
                mPinIndicatorView.reset();

                break;
            }

            case STATE_CONFIRM_PIN: {
                mCardDetailAnimator.setVisibility(View.GONE);
                mCardView.clearHighlight();

                mPinAnimator.setVisibility(View.VISIBLE);
                mPinAnimator.setDisplayedChild(PIN_ANIMATOR_CHILD_CONFIRM);

                mPinIndicatorView.setVisibility(View.VISIBLE);
                mPinIndicatorView.reset();
                break;
            }
        }
    }

    /**
     * Callback on keypad click.
     */
    private Keypad.OnKeypadClickListener mOnKeypadClickListener = new Keypad.OnKeypadClickListener() {
        @Override
        public void onKeypadClick(View v, CharSequence text) {
            // Each key press is routed by mState, and a step advances as soon as its field is
            // full.
            switch (mState) {
                case STATE_LAST_FOUR: {
                    final String lastfour = mCardView.getLastFour().toString();
                    mCardView.setLastFour(lastfour + text);

                    // lastfour is the text before this key, so a length of 3 means the fourth
                    // digit was just added, e.g. "123" + "4" moves on to the expiration step.
                    if (lastfour.length() == 3) {
                            setState(STATE_EXPIRATION, false);
                    }
                    break;
                }

                case STATE_EXPIRATION: {
                    final String month = mCardView.getExpirationMonth().toString();
                    final String year = mCardView.getExpirationYear().toString();
                    // Keys fill the two-digit month first and then the year.
                    if (month.length() < 2) {
                        String newMonth = month + text;
                        // If user hits this point, validate month.
                        if (newMonth.length() == 2) {
                            // Checked once both digits are in. For example, "1" then "3" gives 13,
                            // which is outside 1..12, so the zap error shows and month and year
                            // are cleared without storing 13. A single digit is never checked, so
                            // "0" then "0" also fails as 0.
                            int expirationMonth = Integer.valueOf(newMonth);
                            if (expirationMonth < 1 || expirationMonth > 12) {
                                mZapper.zap(R.string.card_fail_expiration_month);
                                // Reset the expiration month/year
                                mCardView.setExpirationMonth("");
                                mCardView.setExpirationYear("");
                                break;
                            }
                        }
                        mCardView.setExpirationMonth(newMonth);
                    } else {
                        mCardView.setExpirationYear(year + text);
                        // year is the text before this key, so a length of 1 means the second year
                        // digit completes the date and PIN entry starts.
                        if (year.length() == 1) {
                            setState(STATE_NEW_PIN, false);
                        }
                    }

                    break;
                }

                case STATE_NEW_PIN: {
                    // Keys after the fourth are ignored while the delayed check is pending.
                    if (mNewPin.length() < 4) {
                        mNewPin.append(text);
                        mPinIndicatorView.next();
                        if (mNewPin.length() == 4) {
                            // An insecure PIN gets both the indicator shake, whose end resets to a
                            // fresh new-PIN step, and the invalid-PIN zap; both run after the same
                            // delay.
                            if (SecurityUtils.isPinSecure(mNewPin.toString())) {
                                mHandler.postDelayed(mConfirmRunnable, PIN_ENTRY_DELAY);
                            } else {
                                mHandler.postDelayed(mErrorRunnable, PIN_ENTRY_DELAY);
                                mHandler.postDelayed(mInvalidPinRunnable, PIN_ENTRY_DELAY);
                            }
                        }
                    }
                    break;
                }

                case STATE_CONFIRM_PIN: {
                    if (mConfirmPin.length() < 4) {
                        mConfirmPin.append(text);
                        mPinIndicatorView.next();
                        if (mConfirmPin.length() == 4) {
                            // A mismatch runs the same shake, whose end returns to STATE_NEW_PIN
                            // and clears both PINs, so PIN entry starts over.
                            if (mConfirmPin.toString().compareTo(mNewPin.toString()) == 0) {
                                mHandler.postDelayed(mSubmitRunnable, PIN_ENTRY_DELAY);
                            } else {
                                // PIN's don't locally match.
                                mHandler.postDelayed(mErrorRunnable, PIN_ENTRY_DELAY);
                            }
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onKeypadSpecial(View v) {
            CustomerSupportUtils.call(getActivity());
        }

        @Override
        public void onKeypadDelete(View v) {
            switch (mState) {
                case STATE_LAST_FOUR: {
                    final String lastfour = mCardView.getLastFour().toString();
                    // Math.max keeps substring valid when the field is already empty, in which
                    // case delete changes nothing.
                    mCardView.setLastFour(lastfour.substring(0, Math.max(0, lastfour.length() - 1)));
                    break;
                }

                case STATE_EXPIRATION: {
                    final String month = mCardView.getExpirationMonth().toString();
                    final String year = mCardView.getExpirationYear().toString();
                    // Delete works backwards through the date, removing year digits first and then
                    // month digits.
                    if (year.length() > 0) {
                        mCardView.setExpirationYear(year.substring(0, Math.max(0, year.length() - 1)));
                    } else {
                        mCardView.setExpirationMonth(month.substring(0, Math.max(0, month.length() - 1)));
                    }
                    break;
                }

                case STATE_NEW_PIN: {
                    // The indicator steps back only when a digit was actually removed, which keeps
                    // it in step with the buffer.
                    if (mNewPin.length() > 0) {
                        mNewPin.deleteCharAt(mNewPin.length() - 1);
                        mPinIndicatorView.prev();
                    }
                    break;
                }

                case STATE_CONFIRM_PIN: {
                    if (mConfirmPin.length() > 0) {
                        mConfirmPin.deleteCharAt(mConfirmPin.length() - 1);
                        mPinIndicatorView.prev();
                    }
                    break;
                }
            }
        }
    };

    private Keypad.OnKeypadLongClickListener mOnKeypadLongClickListener = new Keypad.OnKeypadLongClickListener() {
        @Override
        public void onKeypadSpecialLongClick(View v) {
            CustomerSupportUtils.call(getActivity());
        }

        // A long press on delete clears the whole field of the current step instead of one
        // character.
        @Override
        public void onKeypadDeleteLongClick(View v) {
            switch (mState) {
                case STATE_LAST_FOUR: {
                    mCardView.setLastFour("");
                    break;
                }
                case STATE_EXPIRATION: {
                    mCardView.setExpirationMonth("");
                    mCardView.setExpirationYear("");
                    break;
                }
                case STATE_NEW_PIN: {
                    mNewPin.delete(0, mNewPin.length());
                    mPinIndicatorView.reset();
                    break;
                }
                case STATE_CONFIRM_PIN: {
                    mConfirmPin.delete(0, mConfirmPin.length());
                    mPinIndicatorView.reset();
                    break;
                }
            }
        }
    };

    /**
     * Runs after the delay once a secure four-digit PIN has been entered.
     */
    private Runnable mConfirmRunnable = new Runnable() {
        @Override
        public void run() {
            setState(STATE_CONFIRM_PIN, false);
        }
    };

    private Runnable mSubmitRunnable = new Runnable() {
        @Override
        public void run() {
            onSubmit();
        }
    };

    private Runnable mInvalidPinRunnable = new Runnable() {
        @Override
        public void run() {
            mZapper.zap(R.string.card_invalid_pin);
        }
    };

    private Runnable mErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener is set again on each run; when the shake ends, the flow returns to
            // STATE_NEW_PIN, which clears both PIN buffers and resets the indicator.
            mErrorAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // A 100 ms vibration marks the start of the shake.
                    mVibrator.vibrate(100);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setState(STATE_NEW_PIN, true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Ignored.
                }
            });
            mPinIndicatorView.startAnimation(mErrorAnimation);
        }
    };

    /**
     * Called when the confirmed PIN matches the new PIN. Posts the entered
     * card details.
     */
    private void onSubmit() {
        // Month and year are parsed as decimal text from the card view, and both are full by the
        // time submit can run; e.g. a year entry of "05" becomes 5 + BASE_YEAR.
        int expirationMonth = Integer.valueOf(mCardView.getExpirationMonth().toString(), 10);
        int expirationYear = Integer.valueOf(mCardView.getExpirationYear().toString(), 10) + BASE_YEAR;
        BusProvider.getInstance().post(new CardEvents.CardDetailsSelectedEvent(
                expirationMonth,
                expirationYear,
                mCardView.getLastFour().toString(),
                mNewPin.toString()));
    }
}
