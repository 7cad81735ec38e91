/*
 * Gathers a four-digit code from an on-screen keypad or from key events the host forwards, mirrors
 * each digit on a pin indicator, and hands the finished code to a listener after a short pause.
 * Digit and delete input from both sources goes through onInputReceived and onDeleteReceived,
 * which share the code buffer and the indicator. Most view-changing methods post their work to a
 * main-looper handler, so it runs on the main thread in the order it was posted. The host drives
 * the header text, loading state and error shake, and showError clears the entry when its
 * animation ends.
 */
package com.drabelor.ui.unlock;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.widget.Keypad;
import com.drabelor.widget.PinIndicatorView;

/**
 * Collects a numeric unlock code from the keypad or hardware keys and hands it to the
 * {@link OnCodeReceivedListener} once complete.
 */
public class UnlockFragment extends Fragment {
    /**
     * The length of the unlock code (herein referred to as MUC).
     */
    private static final int MUC_LENGTH = 4;

    /**
     * Pause in milliseconds between the fourth digit advancing the indicator and the listener
     * being called.
     */
    private static final int PIN_ENTRY_DELAY = 300; // milliseconds

    /**
     * Bound to the main looper, so runnables posted here or through postDelayed run on the UI
     * thread in the order they were posted.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Digits entered so far; its length stays between 0 and MUC_LENGTH, and clear swaps in a fresh
     * builder rather than emptying this one.
     */
    private StringBuilder mUnlockCode = new StringBuilder();

    /**
     * Called from a delayed post once four digits are held, so it must be set before a code can be
     * completed.
     */
    private OnCodeReceivedListener mOnCodeReceivedListener;

    /**
     * System services fetched in onAttach; vibrate checks the ringer mode before using the
     * vibrator.
     */
    private AudioManager mAudioManager;
    private Vibrator mVibrator;

    /**
     * Loaded once per attach and shared by every showError call, each of which replaces its
     * listener.
     */
    private Animation mErrorAnimation;

    private ViewGroup mHeaderGroup;

    private PinIndicatorView mPinIndicatorView;

    private ViewAnimator mPrimaryHeaderAnimatorView;
    private TextView mPrimaryHeaderView;

    private ProgressBar mProgressView;

    /**
     * Creates an instance of this fragment.
     */
    public static UnlockFragment newInstance() {
        return new UnlockFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);

        mErrorAnimation = AnimationUtils.loadAnimation(activity, R.anim.unlock_error);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.unlock_fragment, container, false);

        mHeaderGroup = (ViewGroup)v.findViewById(R.id.header_group);

        mPrimaryHeaderView = (TextView)v.findViewById(R.id.primary_header);
        mPrimaryHeaderAnimatorView = (ViewAnimator)v.findViewById(R.id.primary_header_animator);

        mPinIndicatorView = (PinIndicatorView)v.findViewById(R.id.pin_indicator);

        mProgressView = (ProgressBar)v.findViewById(R.id.loading);

        Keypad keypadView = (Keypad)v.findViewById(R.id.keypad);
        // Short presses feed digits, delete and the special key; a long press on delete wipes the
        // whole entry.
        keypadView.setOnKeypadClickListener(mOnKeypadClickListener);
        keypadView.setOnKeypadLongClickListener(mOnKeypadLongClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume starts from an empty code and a reset indicator.
        clear();
    }

    /**
     * Hardware digits and delete take the same paths as the keypad; the host must forward key
     * events here, and any other key code returns false as unhandled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                onInputReceived("0");
                break;
            case KeyEvent.KEYCODE_1:
                onInputReceived("1");
                break;
            case KeyEvent.KEYCODE_2:
                onInputReceived("2");
                break;
            case KeyEvent.KEYCODE_3:
                onInputReceived("3");
                break;
            case KeyEvent.KEYCODE_4:
                onInputReceived("4");
                break;
            case KeyEvent.KEYCODE_5:
                onInputReceived("5");
                break;
            case KeyEvent.KEYCODE_6:
                onInputReceived("6");
                break;
            case KeyEvent.KEYCODE_7:
                onInputReceived("7");
                break;
            case KeyEvent.KEYCODE_8:
                onInputReceived("8");
                break;
            case KeyEvent.KEYCODE_9:
                onInputReceived("9");
                break;
            case KeyEvent.KEYCODE_DEL:
                onDeleteReceived();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    public void setOnCodeReceivedListener(OnCodeReceivedListener listener) {
        mOnCodeReceivedListener = listener;
    }

    public void clear() {
        // Posted like the other view updates, so a clear called on the main thread takes effect
        // only after the current callback returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Create a new builder to guarantee cleanliness of the previous
                mUnlockCode = new StringBuilder();

                mPinIndicatorView.reset();
            }
        });
    }

    /**
     * Shakes the pin indicator with the error animation and vibrates as it starts; when it ends,
     * the entry is cleared and the optional callback is posted.
     */
    public void showError(@Nullable final Runnable callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mErrorAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // A 100 ms buzz, skipped when the ringer is silent.
                        vibrate(100L);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Unused
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // clear posts its reset before the callback is posted on the same handler,
                        // so the callback runs after the code and indicator are reset.
                        clear();

                        if (callback != null) {
                            runOnUiThread(callback);
                        }
                    }
                });

                mPinIndicatorView.startAnimation(mErrorAnimation);
            }
        });
    }

    public void showError() {
        showError(null);
    }

    public void showPrimaryHeader(final boolean isShown) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPrimaryHeaderView.setVisibility(isShown ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void showPrimaryHeaderAnimator(final boolean isShown) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPrimaryHeaderAnimatorView.setVisibility(isShown ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void animateToCreationMessage() {
        // Does nothing until onCreateView has set the animator view.
        if (mPrimaryHeaderAnimatorView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ViewAnimator v = mPrimaryHeaderAnimatorView;
                    // Slides in from the left to return to child 0, the mirror of the confirmation
                    // transition.
                    v.setInAnimation(v.getContext(), R.anim.slide_in_left);
                    v.setOutAnimation(v.getContext(), R.anim.slide_out_right);
                    v.setDisplayedChild(0);
                    // A focused event lets accessibility services pick up the newly shown message.
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            });
        }
    }

    public void animateToConfirmationMessage() {
        if (mPrimaryHeaderAnimatorView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ViewAnimator v = mPrimaryHeaderAnimatorView;
                    v.setInAnimation(v.getContext(), R.anim.slide_in_right);
                    v.setOutAnimation(v.getContext(), R.anim.slide_out_left);
                    v.setDisplayedChild(1);
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            });
        }
    }

    /**
     * Sets whether the frame is loading or not. When set to {@code true} a loading indicator is
     * shown. When {@code false}, the loading indicator is hidden.
     */
    public void setLoading(boolean isLoading) {
        // Unlike the other setters, this is not posted through the handler, so it must be called
        // on the main thread after onCreateView.
        if (isLoading) {
            mHeaderGroup.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
        } else {
            mHeaderGroup.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
        }
    }

    private void runOnUiThread(Runnable r) {
        // Posting always defers, even on the main thread, which keeps these calls in the order
        // they were made.
        mHandler.post(r);
    }

    private void onInputReceived(CharSequence text) {
        // With four digits held, further input is dropped until a delete or clear shortens the
        // buffer.
        if (MUC_LENGTH == mUnlockCode.length()) return;

        mUnlockCode.append(text);
        mPinIndicatorView.next();

        if (MUC_LENGTH == mUnlockCode.length()) {
            // The code is copied to a String now, so later edits to the buffer do not change what
            // the listener gets; digits 1, 2, 3, 4 send "1234" 300 ms later.
            final String code = mUnlockCode.toString();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOnCodeReceivedListener.onCodeReceived(code);
                }
            }, PIN_ENTRY_DELAY);
        }
    }

    private void onDeleteReceived() {
        // An empty buffer makes this a no-op, so the indicator is never stepped back past its
        // start.
        if (mUnlockCode.length() > 0) {
            mUnlockCode.setLength(mUnlockCode.length() - 1);
            mPinIndicatorView.prev();
        }
    }

    private void vibrate(long milliseconds) {
        // Vibrates in normal and vibrate ringer modes, and stays still in silent mode.
        if (AudioManager.RINGER_MODE_SILENT != mAudioManager.getRingerMode()) {
            mVibrator.vibrate(milliseconds);
        }
    }

    private Keypad.OnKeypadClickListener mOnKeypadClickListener =
            new Keypad.OnKeypadClickListener() {
        @Override
        public void onKeypadClick(View v, CharSequence text) {
            onInputReceived(text);
        }

        @Override
        public void onKeypadSpecial(View v) {
            // The special key starts the support call flow, which offers a call dialog when a
            // dialer exists.
            CustomerSupportUtils.call(getActivity());
        }

        @Override
        public void onKeypadDelete(View v) {
            onDeleteReceived();
        }
    };

    private Keypad.OnKeypadLongClickListener mOnKeypadLongClickListener =
            new Keypad.OnKeypadLongClickListener() {
        @Override
        public void onKeypadSpecialLongClick(View v) {
            // No-op
        }

        @Override
        public void onKeypadDeleteLongClick(View v) {
            clear();
        }
    };

    /**
     * Implemented by the host to receive the four-digit code on the main thread.
     */
    public interface OnCodeReceivedListener {
        void onCodeReceived(String code);
    }
}
