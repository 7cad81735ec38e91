/*
 * Shows a signature pad with a sign-here arrow and a two-state sign-here line, and reports signing
 * changes to one listener. The first touch on the signature view flips the line to its signing
 * child, slides the arrow away and calls onSigningStart. The mIsSigning flag makes that happen
 * only once until clear() resets it. clear() wipes a non-empty signature, puts the line and arrow
 * back, and calls onClear. The view fields are only set in onCreateView, so isEmpty, clear and
 * getSignature need the view to have been created first.
 */
package com.drabelor.ui.signature;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.widget.ViewFlipper;

import com.drabelor.R;
import com.drabelor.widget.SignatureView;
import com.segment.analytics.Analytics;

public class SignatureCardFragment extends Fragment {

    public interface OnSignatureChangeListener {
        void onClear();
        void onSigningStart();
    }

    /**
     * These are the ViewFlipper child indexes passed to setDisplayedChild: 0 for the empty state,
     * 1 for the signing state.
     */
    private static final int SIGN_HERE_EMPTY = 0;
    private static final int SIGN_HERE_SIGNING = 1;

    private View mSignHereArrow;
    private ViewFlipper mSignHereLine;
    private SignatureView mSignatureView;
    /**
     * Goes true on the first touch and back to false only in clear(), so later touches in the same
     * signature skip the animations and the listener.
     */
    private boolean mIsSigning = false;

    private OnSignatureChangeListener mOnSignatureChangeListener;

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (!mIsSigning) {
                mIsSigning = true;
                mSignHereLine.setDisplayedChild(SIGN_HERE_SIGNING);

                // The arrow slides left by its own width while fading out; for example, a
                // 120px-wide arrow ends at translationX -120 with alpha 0.
                int translation = mSignHereArrow.getWidth();

                mSignHereArrow.animate().setInterpolator(new AnticipateInterpolator());
                mSignHereArrow.animate().alpha(0).translationX(-translation);

                if (mOnSignatureChangeListener != null) {
                    mOnSignatureChangeListener.onSigningStart();
                }
            }
            // Returning false leaves the touch unconsumed, so the signature view's own touch
            // handling still receives every event and draws the strokes.
            return false;
        }
    };

    public static SignatureCardFragment newInstance() {
        return new SignatureCardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signature_card_fragment, container, false);

        // Get the signature arrow view.
        mSignHereArrow = view.findViewById(R.id.sign_here_arrow);

        // Get the sign here view flipper.
        mSignHereLine = (ViewFlipper) view.findViewById(R.id.sign_here_line);

        // Get the signature view and add the touch listener.
        mSignatureView = (SignatureView) view.findViewById(R.id.signature);
        mSignatureView.setOnTouchListener(mOnTouchListener);

        // Set the duration of the sign here arrow animations.
        mSignHereArrow.animate().setDuration(200);

        // View flipper out animation.
        Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(200);
        out.setFillBefore(true);
        // Filling before and after holds each animation's end alpha, so the outgoing child stays
        // transparent and the incoming one stays opaque.
        out.setFillAfter(true);
        mSignHereLine.setOutAnimation(out);

        // View flipper in animation.
        Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(200);
        in.setFillBefore(true);
        in.setFillAfter(true);
        mSignHereLine.setInAnimation(in);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Track the screen name.
        Analytics.with(getActivity()).screen("", "Signature");
    }

    public SignatureView getSignatureView() { return mSignatureView; }

    public boolean isEmpty() { return mSignatureView.isEmpty(); }

    public void clear() {
        // An empty signature makes this a no-op, so the listener is not told and the arrow and
        // line are left as they are.
        if (!isEmpty()) {
            // We have something to clear, make it so.
            mSignatureView.clear();
            mSignHereLine.setDisplayedChild(SIGN_HERE_EMPTY);

            mSignHereArrow.animate().setInterpolator(new AccelerateDecelerateInterpolator());
            mSignHereArrow.animate().alpha(1).translationX(0);

            // Resetting the flag lets the next touch replay the signing-start animation and
            // callback.
            mIsSigning = false;

            if (mOnSignatureChangeListener != null) {
                mOnSignatureChangeListener.onClear();
            }
        }
    }

    public Bitmap getSignature() {
        return mSignatureView.getBitmap();
    }

    /**
     * Only one listener is held, and a later call replaces it. Passing null is allowed because
     * both callbacks check for null.
     */
    public void setOnSignatureChangeListener(OnSignatureChangeListener listener) {
        mOnSignatureChangeListener = listener;
    }
}
