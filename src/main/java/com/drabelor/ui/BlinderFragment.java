/*
 * Shows a placeholder over a clickable container while something loads: either an indeterminate
 * progress view or a text message. When loading ends, it hides itself and can also reveal a
 * fragment that is already added. The last message text is the state that persists: it is saved,
 * restored in onActivityCreated, and read by onResume to choose between message and progress. Both
 * showMessage and finishProgress stop a running progress animation and then call
 * onProgressAnimationStopping. That method reads mIsFinishing to decide whether to fade the
 * message in or to post a delayed finishBlinder, which hides this fragment in a single
 * transaction.
 */
package com.drabelor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.animation.FadeInAnimation;
import com.drabelor.widget.SimpleIndeterminateProgressView;

/**
 * Provides a loading and error placeholder UI for use with initial activity loads.
 */
public class BlinderFragment extends Fragment {
    /**
     * The fade-in lasts 350 ms. ANIM_OFFSET serves twice: as the fade's start offset and as the
     * delay before finishBlinder runs. Either way, the next step begins 150 ms after the progress
     * stops.
     */
    private static final int ANIM_DURATION = 350;
    private static final int ANIM_OFFSET = 150;

    /**
     * Bundle key under which mMessageText is saved and restored.
     */
    private static final String PARAM_MESSAGE = "com.drabelor.ui.BlinderFragment.MESSAGE";

    private TextView mMessageView;
    private SimpleIndeterminateProgressView mProgressView;
    /**
     * The last message passed to showMessage. A non-empty value makes onResume show the message
     * instead of the progress view.
     */
    private String mMessageText;
    /**
     * Set by transitionTo and shown by finishBlinder in the same transaction that hides this
     * fragment. It is never cleared.
     */
    private Fragment mFragmentToTransition;
    private OnClickListener mOnBlinderClickListener;
    /**
     * True until onResume has chosen its view, and set back to true by onPause. This keeps the
     * progress view set up during resume from animating.
     */
    private boolean mIsStarting = true;
    /**
     * Set by finishProgress and cleared by showMessage. onProgressAnimationStopping reads it to
     * choose between finishing and fading in the message.
     */
    private boolean mIsFinishing = false;
    /**
     * Bound to the main looper, so the delayed finishBlinder runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mFinishBlinderRunnable = new Runnable() {
        @Override
        public void run() {
            finishBlinder();
        }
    };

    /**
     * Create a new instance of the Fragment in the loading state.
     *
     * @return a new instance.
     */
    public static BlinderFragment newInstance() {
        return new BlinderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.blinder, container, false);

        mMessageView = (TextView) view.findViewById(R.id.message);
        mProgressView = (SimpleIndeterminateProgressView) view.findViewById(R.id.loading);

        View oContainer = view.findViewById(R.id.blinder_container);
        oContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBlinderClick(v);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // savedInstanceState is null on first creation, which leaves mMessageText null.
        if (savedInstanceState != null) {
            mMessageText = savedInstanceState.getString(PARAM_MESSAGE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the Fragment is set to hidden, don't animate anything.
        if (!isHidden()) {
            if (!TextUtils.isEmpty(mMessageText)) {
                showMessage(mMessageText);
            } else {
                showProgress();
            }
        }

        mIsStarting = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        mIsStarting = true;
        // Drops a finish that finishProgress posted but has not yet run. Pausing inside the 150 ms
        // window therefore leaves the blinder in place, and onResume does not post it again.
        mHandler.removeCallbacks(mFinishBlinderRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The text is saved only after onCreateView has found the views. It may be null.
        if (mProgressView != null && mMessageView != null) {
            outState.putString(PARAM_MESSAGE, mMessageText);
        }
    }

    public void setOnBlinderClickListener(OnClickListener oClickListener) {
        mOnBlinderClickListener = oClickListener;
    }

    /**
     * show and hide do nothing if the fragment is already in the requested state or has no
     * fragment manager. commitAllowingStateLoss lets them run even after state has been saved.
     */
    public void show() {
        if (isHidden()) {
            FragmentManager oFragmentManager = getFragmentManager();
            if (oFragmentManager != null) {
                FragmentTransaction oTransaction = oFragmentManager.beginTransaction();
                oTransaction.show(this);
                oTransaction.commitAllowingStateLoss();
            }
        }
    }

    public void hide() {
        if (!isHidden()) {
            FragmentManager oFragmentManager = getFragmentManager();
            if (oFragmentManager != null) {
                FragmentTransaction oTransaction = oFragmentManager.beginTransaction();
                oTransaction.hide(this);
                oTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Needs the views from onCreateView. If the progress is already animating, the call does
     * nothing. Otherwise it hides the message, restarts the progress and shows the fragment.
     */
    public void showProgress() {
        if (!mProgressView.isAnimating()) {
            mMessageView.clearAnimation();
            mMessageView.setVisibility(View.INVISIBLE);

            mProgressView.clearAnimation();
            mProgressView.setVisibility(View.VISIBLE);
            // If start was called while the activity is initing, don't animate.
            mProgressView.startAnimation(!mIsStarting);

            show();
        }
    }

    public void showMessage(String sMessage) {
        // isShown is true only when the view and all its ancestors are visible. So the same text
        // is shown again if it is currently hidden.
        if (TextUtils.isEmpty(sMessage) || (sMessage.equals(mMessageText) && mMessageView.isShown())) {
            // Nothing to show, or message already shown!
            return;
        }

        mMessageText = sMessage;
        mMessageView.setText(mMessageText);

        // Clearing the flag makes the coming progress stop fade the message in instead of
        // finishing the blinder.
        mIsFinishing = false;

        // The stop-then-fade path runs only while the fragment is on screen. Otherwise the message
        // appears at once, without animation.
        if (isVisible() && mProgressView.isAnimating()) {
            // Stopping the progress animation will trigger the message animation
            mProgressView.stopAnimation();
            onProgressAnimationStopping();
        } else {
            mProgressView.clearAnimation();
            mMessageView.clearAnimation();

            mMessageView.setVisibility(View.VISIBLE);
            show();
        }
    }

    /**
     * Resource-id overload that resolves the string through getString.
     */
    public void showMessage(int sMessage) {
        showMessage(getString(sMessage));
    }

    /**
     * Ignored while hidden. With progress running, it stops the progress and finishBlinder runs
     * 150 ms later through the handler. Otherwise it finishes at once.
     */
    public void finishProgress() {
        if (!isHidden()) {
            if (mProgressView != null && mProgressView.isAnimating()) {
                mIsFinishing = true;
                mProgressView.stopAnimation();
                onProgressAnimationStopping();
            } else {
                finishBlinder();
            }
        }
    }

    /**
     * Specify a Fragment to show when this blinder finishes its progress or user clicks on an error
     * message.
     *
     * @param f the Fragment to show. This is expected to already be added to the FragmentManager.
     */
    public void transitionTo(Fragment f) {
        // finishBlinder can only show a fragment the manager already holds, hence this check.
        if (!f.isAdded()) {
            throw new IllegalStateException("Unable to transition to a Fragment that has not been " +
                    "added!");
        }

        // A hidden blinder ignores the call and does not store the target.
        if (!isHidden()) {
            mFragmentToTransition = f;
            finishProgress();
        }
    }

    private void onBlinderClick(View v) {
        // Clicks are forwarded only while a message is on screen and no progress is running. In
        // practice this means only in the error state.
        if (mOnBlinderClickListener != null && !mProgressView.isAnimating() && mMessageView.isShown()) {
            mOnBlinderClickListener.onClick(v);
        }
    }

    /**
     * With no fragment manager, for example when detached, nothing happens. Otherwise a single
     * faded transaction hides this fragment and shows mFragmentToTransition if one is set.
     */
    private void finishBlinder() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction oTransition = fm.beginTransaction();
            oTransition.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            oTransition.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            oTransition.hide(this);

            // If we have a Fragment to show afterwards, let's go!
            if (mFragmentToTransition != null) {
                oTransition.show(mFragmentToTransition);
            }

            oTransition.commitAllowingStateLoss();
        }
    }

    /**
     * The fade starts 150 ms after this call and ends at 500 ms.
     */
    private void animateIn(View oView) {
        Animation a = new FadeInAnimation(oView);
        a.setDuration(ANIM_DURATION);
        a.setStartOffset(ANIM_OFFSET);
        oView.startAnimation(a);
    }

    /**
     * Called right after stopAnimation. mIsFinishing decides whether the next step is a delayed
     * finish or the message fade-in.
     */
    private void onProgressAnimationStopping() {
        if (mIsFinishing) {
            mHandler.postDelayed(mFinishBlinderRunnable, ANIM_OFFSET);
        } else {
            animateIn(mMessageView);
        }
    }
}
