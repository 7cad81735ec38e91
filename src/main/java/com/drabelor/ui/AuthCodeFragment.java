/*
 * Collects a four-character code from a custom keypad, shows it spaced out in a text view, and
 * posts it on the shared event bus once four characters are held. The keypad listener drives
 * addDigit, removeDigit and reset, which keep mAuthCode and the displayed text in step. A resend
 * button posts a resend event and briefly swaps a second animator to its "resent" child. The
 * fragment is registered on the bus only between onResume and onPause. showProgress and
 * hideProgress switch the entry animator and disable or enable the keypad.
 */
package com.drabelor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.event.AuthCodeEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.util.CustomerSupportUtils;
import com.drabelor.widget.Keypad;
import com.segment.analytics.Analytics;

public class AuthCodeFragment extends Fragment {

    /**
     * Milliseconds the "resent" child stays up before onResend's delayed runnable switches back to
     * the advice child.
     */
    private static final int RESEND_DELAY = 3000;

    /**
     * Child indices for mEntryAnimator: 0 is the code entry, 1 the progress view.
     */
    private static final int CHILD_VIEW_CODE = 0;
    private static final int CHILD_VIEW_PROGRESS = 1;

    /**
     * Child indices for mResendAnimator; they reuse the values 0 and 1 but address a different
     * animator.
     */
    private static final int CHILD_VIEW_ADVICE = 0;
    private static final int CHILD_VIEW_RESENT = 1;

    private ViewAnimator mEntryAnimator;
    private ViewAnimator mResendAnimator;
    private Keypad mKeypadView;
    private View mResendButton;
    private TextView mCodeView;
    /**
     * Characters typed so far, from 0 to 4; it starts empty so the length checks work before any
     * key press.
     */
    private CharSequence mAuthCode = "";

    public static AuthCodeFragment newInstance() {
        return new AuthCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_code_fragment, container, false);
        mEntryAnimator = (ViewAnimator) view.findViewById(R.id.entry_animator);
        mResendAnimator = (ViewAnimator) view.findViewById(R.id.resend_animator);
        mCodeView = (TextView) view.findViewById(R.id.code_entry);
        mResendButton = view.findViewById(R.id.resend);
        mKeypadView = (Keypad) view.findViewById(R.id.keypad);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "AuthCode");
        mResendButton.setOnClickListener(mOnClickListener);

        mKeypadView.setOnKeypadClickListener(mOnKeypadClickListener);
        // The same listener object serves clicks and long clicks, so a long press on delete
        // reaches onKeypadDeleteLongClick.
        mKeypadView.setOnKeypadLongClickListener(mOnKeypadClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairing register here with unregister in onPause keeps the fragment off the bus while it
        // is paused.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onResend();
        }
    };

    private Keypad.SimpleOnKeypadClickListener mOnKeypadClickListener
            = new Keypad.SimpleOnKeypadClickListener() {
        @Override
        public void onKeypadClick(View v, CharSequence text) {
            addDigit(text);
            // The check runs after every key press, so the event is posted whenever a press leaves
            // the code at four characters.
            if (mAuthCode.length() == 4) {
                onCodeEntered(mAuthCode);
            }
        }

        @Override
        public void onKeypadSpecial(View v) {
            CustomerSupportUtils.call(getActivity());
        }

        @Override
        public void onKeypadDelete(View v) {
            removeDigit();
        }

        @Override
        public void onKeypadDeleteLongClick(View v) {
            // A long press on delete clears the whole code and also leaves the progress view.
            reset();
        }
    };

    @SuppressWarnings("unused")
    public void reset() {
        // Clears both the display and the stored code, then hideProgress re-enables the keypad so
        // entry can start over.
        mCodeView.setText("");
        mAuthCode = "";
        hideProgress();
    }

    public void showProgress() {
        mEntryAnimator.setDisplayedChild(CHILD_VIEW_PROGRESS);
        // While the progress child shows, the keypad is disabled so the code cannot change during
        // the check.
        mKeypadView.setEnabled(false);
    }

    @SuppressWarnings("unused")
    public void hideProgress() {
        mEntryAnimator.setDisplayedChild(CHILD_VIEW_CODE);
        mKeypadView.setEnabled(true);
    }

    private void onCodeEntered(CharSequence authCode) {
        // The event holds the sequence as it is now; later edits assign mAuthCode a new String
        // instead of changing this one.
        BusProvider.getInstance().post(new AuthCodeEvents.CodeEntered(authCode));
    }

    private void onResend() {
        BusProvider.getInstance().post(new AuthCodeEvents.ResendCode());
        mResendAnimator.setDisplayedChild(CHILD_VIEW_RESENT);
        // Each tap schedules its own switch back to the advice child after RESEND_DELAY.
        mResendAnimator.postDelayed(new Runnable() {
            @Override
            public void run() {
                mResendAnimator.setDisplayedChild(CHILD_VIEW_ADVICE);
            }
        }, RESEND_DELAY);
    }

    /**
     * Puts the separator before every interval-th character and works backwards, so each insert
     * leaves the earlier positions in place. For "1234" with interval 1, pos starts at (4-1)/1 =
     * 3, and inserts at 3, 2 and 1 give "1  2  3  4". For "" the start is (-1)/1 = 0, which
     * truncates toward zero, so the loop never runs.
     */
    private String interleave(CharSequence s, int interval, CharSequence separator) {
        StringBuilder sb = new StringBuilder(s);
        for(int pos = (s.length()-1)/interval; pos > 0; pos--) {
            sb.insert(pos * interval, separator);
        }
        return sb.toString();
    }

    private void addDigit(CharSequence digit) {
        // Digits past the fourth are dropped.
        if (mAuthCode.length() < 4) {
            mAuthCode = mAuthCode.toString() + digit.toString();
            mCodeView.setText(interleave(mAuthCode, 1, "  "));
        }
    }

    private void removeDigit() {
        // The guard keeps subSequence(0, -1) from being called on an empty code.
        if (mAuthCode.length() != 0) {
            mAuthCode = mAuthCode.subSequence(0, mAuthCode.length()-1);
            mCodeView.setText(interleave(mAuthCode, 1, "  "));
        }
    }
}
