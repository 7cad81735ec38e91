/*
 * Collects a new four-digit PIN twice on a keypad and posts it on the bus once both entries match.
 * mState selects which buffer keypad edits go to. On the fourth digit, a check decides what is
 * posted on mHandler after PIN_ENTRY_DELAY. A secure new PIN advances to confirmation; an insecure
 * one or a mismatched confirmation plays the error animation, which returns to new-PIN entry with
 * both buffers cleared. A match posts PinSelectedEvent and hides the entry area, and a
 * ResetPinFailedEvent brings it back at the first step.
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
import com.drabelor.widget.SimpleCardView;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

public class CardPinFragment extends Fragment {

    private static final int STATE_NEW_PIN = 0;
    private static final int STATE_CONFIRM_PIN = 1;

    private static final int PIN_ANIMATOR_CHILD_NEW = 0;
    private static final int PIN_ANIMATOR_CHILD_CONFIRM = 1;

    /**
     * Delay in milliseconds applied to every runnable posted after the fourth digit; further
     * keypad input is ignored meanwhile because the buffer is full.
     */
    private static final int PIN_ENTRY_DELAY = 300;

    /**
     * Forward slide animations are used when advancing to confirmation. The reverse pair is used
     * when going back on back press, error or failure.
     */
    private static final int IN_ANIMATION = R.anim.slide_in_right;
    private static final int OUT_ANIMATION = R.anim.slide_out_left;

    private static final int IN_ANIMATION_REVERSE = R.anim.slide_in_left;
    private static final int OUT_ANIMATION_REVERSE = R.anim.slide_out_right;

    private static final String ARG_CARD = "card";

    private View mPinContainer;
    private ViewAnimator mPinAnimator;
    private PinIndicatorView mPinIndicatorView;

    private Keypad mKeypad;

    /**
     * Capacity 4; appends are guarded, so neither buffer ever holds more than four characters.
     */
    private StringBuffer mNewPin;
    private StringBuffer mConfirmPin;

    /**
     * Holds STATE_NEW_PIN or STATE_CONFIRM_PIN and decides which buffer the keypad listeners edit.
     */
    private int mState;

    private Animation mErrorAnimation;
    private Vibrator mVibrator;
    private Zapper mZapper;

    /**
     * Every delayed runnable is posted here, so removeCallbacksAndMessages(null) in onDestroyView
     * can drop any that are pending.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private SimpleCardView mCardView;

    public static CardPinFragment newInstance(SFCard card) {
        CardPinFragment fragment = new CardPinFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CARD, card);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_pin_fragment, container, false);
        mPinContainer = view.findViewById(R.id.pin_container);
        mPinAnimator = (ViewAnimator) view.findViewById(R.id.pin_animator);
        mCardView = (SimpleCardView) view.findViewById(R.id.card_view);
        mPinIndicatorView = (PinIndicatorView) view.findViewById(R.id.pin_indicator);
        mKeypad = (Keypad) view.findViewById(R.id.keypad);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both a missing bundle and a missing card throw before any view is filled.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Missing required fragment arguments!");
        }

        SFCard card = args.getParcelable(ARG_CARD);
        if (card == null) {
            throw new IllegalArgumentException("Missing required fragment arguments!");
        }

        mCardView.setNameOnCard(card.getCardHolderName());
        mCardView.setLastFour(card.getIndent());
        mCardView.setExpirationDate(card.getExpirationDate());
        mCardView.setCardBin(card.getBin());

        mKeypad.setOnKeypadClickListener(mOnKeypadClickListener);
        mKeypad.setOnKeypadLongClickListener(mOnKeypadLongClickListener);

        // The buffers must exist before setState below, which clears them.
        mNewPin = new StringBuffer(4);
        mConfirmPin = new StringBuffer(4);

        mErrorAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.unlock_error);
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_error)
                .setVibrateDuration(0)
                .build();

        // Starts on new-PIN entry with the forward animations.
        setState(STATE_NEW_PIN, false);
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
        // Pending runnables are dropped first, so no delayed step touches the view after it is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    @Subscribe
    public void onFailure(CardEvents.ResetPinFailedEvent event) {
        mZapper.zap(R.string.reset_pin_failed);
        setState(STATE_NEW_PIN, true);

        mPinContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true if the back press was handled by stepping back from PIN confirmation.
     */
    public boolean onBackPressed() {
        // Back is consumed only during confirmation, which returns to new-PIN entry; in the first
        // step it returns false so the caller handles it.
        boolean handled = false;

        switch (mState) {
            case STATE_CONFIRM_PIN:
                setState(STATE_NEW_PIN, true);
                handled = true;
                break;
        }

        return handled;
    }

    private void onSubmit() {
        // The container is hidden after posting and stays hidden unless a ResetPinFailedEvent
        // arrives.
        BusProvider.getInstance().post(new CardEvents.PinSelectedEvent(mNewPin.toString()));
        mPinContainer.setVisibility(View.GONE);
    }

    private void setState(int state, boolean reverse) {
        mState = state;

        // The animations are set before the child switch so the slide direction matches the move.
        if (reverse) {
            mPinAnimator.setInAnimation(getActivity(), IN_ANIMATION_REVERSE);
            mPinAnimator.setOutAnimation(getActivity(), OUT_ANIMATION_REVERSE);
        } else {
            mPinAnimator.setInAnimation(getActivity(), IN_ANIMATION);
            mPinAnimator.setOutAnimation(getActivity(), OUT_ANIMATION);
        }

        switch (state) {
            case STATE_NEW_PIN:
                // Entering the first step clears both buffers. Confirmation keeps mNewPin so the
                // comparison can use it.
                mNewPin.delete(0, mNewPin.length());
                mConfirmPin.delete(0, mConfirmPin.length());

                mPinAnimator.setVisibility(View.VISIBLE);
                if (mPinAnimator.getDisplayedChild() != PIN_ANIMATOR_CHILD_NEW) {
                    mPinAnimator.setDisplayedChild(PIN_ANIMATOR_CHILD_NEW);
                }

                mPinIndicatorView.setVisibility(View.VISIBLE);
                mPinIndicatorView.reset();
                break;

            case STATE_CONFIRM_PIN:
                mPinAnimator.setVisibility(View.VISIBLE);
                mPinAnimator.setDisplayedChild(PIN_ANIMATOR_CHILD_CONFIRM);

                mPinIndicatorView.setVisibility(View.VISIBLE);
                mPinIndicatorView.reset();
                break;
        }
    }

    private Keypad.OnKeypadClickListener mOnKeypadClickListener = new Keypad.OnKeypadClickListener() {
        @Override
        public void onKeypadClick(View v, CharSequence text) {
            switch (mState) {
                case STATE_NEW_PIN:
                    // The fourth digit triggers the check. Example: 1, 2, 3, 4 makes
                    // isPinSecure("1234") decide. If it fails, both the error animation and the
                    // invalid-PIN message are posted with the same delay.
                    if (mNewPin.length() < 4) {
                        mNewPin.append(text);
                        mPinIndicatorView.next();
                        if (mNewPin.length() == 4) {
                            if (SecurityUtils.isPinSecure(mNewPin.toString())) {
                                mHandler.postDelayed(mConfirmRunnable, PIN_ENTRY_DELAY);
                            } else {
                                mHandler.postDelayed(mErrorRunnable, PIN_ENTRY_DELAY);
                                mHandler.postDelayed(mInvalidPinRunnable, PIN_ENTRY_DELAY);
                            }
                        }
                    }
                    break;

                case STATE_CONFIRM_PIN:
                    if (mConfirmPin.length() < 4) {
                        mConfirmPin.append(text);
                        mPinIndicatorView.next();
                        if (mConfirmPin.length() == 4) {
                            // compareTo returning 0 means identical strings. Example: new "2580"
                            // and confirm "2581" differ, so the error animation runs and both
                            // entries must be typed again.
                            if (mConfirmPin.toString().compareTo(mNewPin.toString()) == 0) {
                                mHandler.postDelayed(mSubmitRunnable, PIN_ENTRY_DELAY);
                            } else {
                                mHandler.postDelayed(mErrorRunnable, PIN_ENTRY_DELAY);
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void onKeypadSpecial(View v) {
            CustomerSupportUtils.call(getActivity());
        }

        @Override
        public void onKeypadDelete(View v) {
            switch (mState) {
                case STATE_NEW_PIN:
                    // Removes the last digit and steps the indicator back; an empty buffer is left
                    // alone.
                    if (mNewPin.length() > 0) {
                        mNewPin.deleteCharAt(mNewPin.length() - 1);
                        mPinIndicatorView.prev();
                    }
                    break;

                case STATE_CONFIRM_PIN:
                    if (mConfirmPin.length() > 0) {
                        mConfirmPin.deleteCharAt(mConfirmPin.length() - 1);
                        mPinIndicatorView.prev();
                    }
                    break;
            }
        }
    };

    private Keypad.OnKeypadLongClickListener mOnKeypadLongClickListener = new Keypad.OnKeypadLongClickListener() {
        @Override
        public void onKeypadSpecialLongClick(View v) {
            CustomerSupportUtils.call(getActivity());
        }

        @Override
        public void onKeypadDeleteLongClick(View v) {
            // A long press on delete clears only the buffer of the current state. The indicator is
            // reset in either case.
            switch (mState) {
                case STATE_NEW_PIN:
                    mNewPin.delete(0, mNewPin.length());
                    break;

                case STATE_CONFIRM_PIN:
                    mConfirmPin.delete(0, mConfirmPin.length());
                    break;
            }
            mPinIndicatorView.reset();
        }
    };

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

    /**
     * The listener is reattached on every run. Vibration starts with the shake, and when the
     * animation ends the fragment reverses to new-PIN entry, clearing both buffers.
     */
    private Runnable mErrorRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mVibrator.vibrate(100);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setState(STATE_NEW_PIN, true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mPinIndicatorView.startAnimation(mErrorAnimation);
        }
    };
}
