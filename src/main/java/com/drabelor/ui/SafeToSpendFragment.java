/*
 * Shows the safe-to-spend amount in a band, fading the text colour between a valid and an invalid
 * shade and pulsing it when the amount changes. On each resume it reads colours from the theme,
 * builds three animators, registers on the event bus and starts the user-manager service to fetch
 * balances; bus events then drive the display. A static BalanceState is shared by every instance
 * and flipped by invalidateBalance and revalidateBalance, which post a bus event only when the
 * state actually changes. The animators' end callbacks chain further animations, so a balance that
 * arrives mid-animation is stored and shown once the running one ends. Tapping the band opens
 * SafeToSpendHomeFragment as a dialog.
 */
package com.drabelor.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelor.R;
import com.drabelor.data.SFBalances;
import com.drabelor.event.BalanceEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.NetworkEvent;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.util.ThemeUtils;
import com.squareup.otto.Subscribe;

public class SafeToSpendFragment extends Fragment {

    /**
     * Fragment-manager tag under which the breakdown dialog is shown.
     */
    private static final String TAG_STS_DIALOG = "STS_DIALOG";

    /**
     * The durations are in milliseconds, and the update pulse runs half as long as the colour
     * fades.
     */
    private static final int IN_ANIMATION_TIME = 500;
    private static final int OUT_ANIMATION_TIME = 500;
    private static final int UPDATE_ANIMATION_TIME = 250;

    @Bind(R.id.safe_to_spend_band) ViewGroup
            mSafeToSpend;

    @Bind(R.id.safe_to_spend_amount) TextView
            mSafeToSpendAmount;

    /**
     * mBalances is the latest balance received, which may not be shown yet; mDisplayedBalances is
     * the one last written to the text. They differ while an update is held back during an
     * animation.
     */
    private SFBalances mBalances;
    private SFBalances mDisplayedBalances;

    private int mValidColor;
    private int mInvalidColor;

    /**
     * These are rebuilt on every resume. onPause strips their listeners and cancels them.
     */
    private Animator mInAnimator;
    private Animator mOutAnimator;
    private Animator mUpdateAnimator;
    /**
     * Blends each ARGB channel separately. Without it, ofInt would step through the raw packed
     * integers and flash unrelated colours.
     */
    private ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    //a little helper to track color state during animations
    private static BalanceState sBalanceState = BalanceState.VALID;
    private enum BalanceState {VALID, INVALID};

    public SafeToSpendFragment newInstance() {
        return new SafeToSpendFragment();
    }

    /**
     * Marks the balance stale for every instance. The VALID guard means repeated calls post only
     * one invalidated event until the balance is revalidated.
     */
    public static void invalidateBalance() {
        if (sBalanceState == BalanceState.VALID) {
            sBalanceState = BalanceState.INVALID;
            BusProvider.postOnMainThread(new BalanceEvents.BalancesInvalidatedEvent());
        }
    }
    /**
     * This mirrors invalidateBalance: only a real INVALID-to-VALID change posts an event.
     */
    public static void revalidateBalance() {
        if (sBalanceState == BalanceState.INVALID) {
            sBalanceState = BalanceState.VALID;
            BusProvider.postOnMainThread(new BalanceEvents.BalancesRevalidatedEvent());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.safe_to_spend_fragment, container, false);

        // Fills mSafeToSpend and mSafeToSpendAmount and hooks the band's click handler.
        ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ButterKnife.unbind(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This must precede register and refresh, because every event handler calls isAnimating or
        // starts these animators.
        initColorsAndAnimations();

        // Clearing this makes the next balance event take the initial-display path and lets
        // onNetworkConnected refetch.
        mBalances = null;
        BusProvider.register(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister first, so that no event restarts an animator after it is cancelled below.
        BusProvider.unregister(this);

        // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
        // would run the chaining callbacks and start other animators.
        mInAnimator.removeAllListeners();
        mOutAnimator.removeAllListeners();
        mUpdateAnimator.removeAllListeners();
        mInAnimator.cancel();
        mOutAnimator.cancel();
        mUpdateAnimator.cancel();
    }

    @Subscribe
    public void onNetworkConnected(NetworkEvent e) {
        // Refetch on reconnect only if no balance has arrived since resume.
        if (mBalances == null) {
            refresh();
        }
    }

    @Subscribe
    public void onBalancesInvalidated(BalanceEvents.BalancesInvalidatedEvent e) {
        // only show out animation if we're already showing updated thing, otherwise
        // start in animation on the next balance available
        if (mDisplayedBalances != null && !isAnimating()) {
            // Fades from the valid to the invalid colour; onOutAnimationEnd fades back in if the
            // state has become valid by then.
            mOutAnimator.start();
        }
    }

    @Subscribe
    public void onBalancesRevalidated(BalanceEvents.BalancesRevalidatedEvent e) {
        // only show in animation if we're currently showing invalidated update
        if (mDisplayedBalances != null && !isAnimating()) {
            // When an animation is running this is skipped; the end callbacks read sBalanceState
            // and catch up.
            mInAnimator.start();
        }
    }

    @Subscribe
    public void onBalancesAvailable(BalanceEvents.BalancesAvailableEvent e) {
        SFBalances eventBalance = e.getBalances();
        if (eventBalance == null) { return; }

        if (mBalances == null) {
            // initial display ignores invalidated, but begins to handle it afterwards
            showInitialBalances(eventBalance);
        } else if (isAnimating()) {
            // skip updates during animations
            mBalances = eventBalance;
            // The balance is stored but not drawn; the end callbacks compare it with
            // mDisplayedBalances and show it afterwards. A fresh balance counts as valid, so an
            // out fade that ends next will start the in fade.
            sBalanceState = BalanceState.VALID;
        } else {
            // if we're in an invalidated state, animate back in and all is good
            if (sBalanceState == BalanceState.INVALID) {
                sBalanceState = BalanceState.VALID;
                // Starting the fade makes isAnimating true, so balances arriving during it are
                // held back.
                mInAnimator.start();
            }
            // An equal balance is not redrawn, so repeated identical events cause no pulse.
            if (!eventBalance.equals(mBalances)) {
                showUpdatedBalances(eventBalance);
            }
        }
    }

    // collect the initial holdings and immediately display them - valid or invalid, the user
    // should see their balances
    private void showInitialBalances(SFBalances initialBalances) {
        // The initial colour follows the shared state with no fade, so a balance first shown while
        // invalid appears dimmed straight away.
        showBalanceColor(sBalanceState);
        showBalances(initialBalances);
    }

    // an update came in from a tracked event. Since we're not starting from scratch here,
    // update with the new values, pulsing in the balance
    private void showUpdatedBalances(SFBalances updatedBalances) {
        showBalances(updatedBalances);

        // Deferred to the view's message queue, so the measurements below reflect the view after
        // the new text is set.
        mSafeToSpend.post(new Runnable() {
            @Override
            public void run() {
                // we have asked the safe to spend amount field to animate / scale
                // using an animator defined in XML.  However, the amount
                // may not be centered and changing the string is not enough, we also
                // have to set the pivot point (which it does not automatically
                // update for us)
                final CharSequence text = mSafeToSpendAmount.getText();
                final float textWidth = mSafeToSpendAmount.getPaint().measureText(
                        text, 0, text.length());

                // don't let text overflow the edge of the container, anchor it to the
                // trailing edge but back up on both sides by half of the text to
                // center it
                mSafeToSpendAmount.setPivotX(mSafeToSpendAmount.getWidth()
                        - mSafeToSpendAmount.getPaddingRight() - textWidth / 2);
                // The vertical pivot is taken from the band's height, not from the amount view's.
                mSafeToSpendAmount.setPivotY(mSafeToSpend.getHeight() / 2);

                // When the pulse ends, onUpdateAnimationEnd runs the same follow-up logic as the
                // in fade.
                mUpdateAnimator.start();
            }
        });
    }

    private void showBalanceColor(BalanceState state) {
        if (state == BalanceState.VALID) {
            mSafeToSpendAmount.setTextColor(mValidColor);
        } else {
            mSafeToSpendAmount.setTextColor(mInvalidColor);
        }
    }

    /**
     * Every display goes through here: both balance fields match afterwards, and the band becomes
     * clickable.
     */
    private void showBalances(SFBalances balances) {
        mBalances = balances;
        mDisplayedBalances = mBalances;
        mSafeToSpendAmount.setText(mBalances.getSafeToSpend().format(true));
        mSafeToSpendAmount.setVisibility(View.VISIBLE);
        // Built after mBalances is set, so this gets the full label-plus-amount description.
        mSafeToSpend.setContentDescription(getContentDescription());
        mSafeToSpend.setClickable(true);
    }

    /**
     * Runs after the in fade or the update pulse. An invalidation that arrived meanwhile starts
     * the out fade, unless one is already running; otherwise a held-back balance is pulsed in.
     */
    private void onInAnimationEnd() {
        if (sBalanceState == BalanceState.INVALID &&
                !mOutAnimator.isStarted()) {
            mOutAnimator.start();
        } else if (mBalances != null && !mBalances.equals(mDisplayedBalances)) {
            showUpdatedBalances(mBalances);
        }
    }

    private void onOutAnimationEnd() {
        // Only the valid state continues. If the state is still invalid, the text stays dimmed
        // until a revalidation or a new balance starts the in fade.
        if (sBalanceState == BalanceState.VALID) {
            mInAnimator.start();
            if (!mBalances.equals(mDisplayedBalances)) {
                showUpdatedBalances(mBalances);
            }
        }
    }

    private void onUpdateAnimationEnd() {
        // A finished pulse is handled exactly like a finished in fade.
        onInAnimationEnd();
    }

    private boolean isAnimating() {
        // isStarted is also true for an animator waiting out a start delay.
        return mInAnimator.isStarted() || mOutAnimator.isStarted() || mUpdateAnimator.isStarted();
    }

    private void initColorsAndAnimations() {
        mValidColor = ThemeUtils.getColor(getActivity(), R.attr.textColorPrimary);
        mInvalidColor = ThemeUtils.getColor(getActivity(), R.attr.textColorSecondary);

        // Animates the "textColor" property through setTextColor(int), from the invalid to the
        // valid colour.
        ObjectAnimator inAnimator = ObjectAnimator.ofInt(mSafeToSpendAmount, "textColor",
                new int[] {mInvalidColor, mValidColor});
        inAnimator.setDuration(IN_ANIMATION_TIME);
        inAnimator.setEvaluator(mArgbEvaluator);
        inAnimator.setInterpolator(new DecelerateInterpolator());
        inAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onInAnimationEnd();
            }
        });
        mInAnimator = inAnimator;

        ObjectAnimator outAnimator = ObjectAnimator.ofInt(mSafeToSpendAmount, "textColor",
                new int[] {mValidColor, mInvalidColor});
        outAnimator.setDuration(OUT_ANIMATION_TIME);
        outAnimator.setEvaluator(mArgbEvaluator);
        outAnimator.setInterpolator(new DecelerateInterpolator());
        outAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onOutAnimationEnd();
            }
        });
        mOutAnimator = outAnimator;

        // setDuration below replaces whatever durations the XML gives.
        Animator updateAnimation = AnimatorInflater.loadAnimator(
                getActivity(), R.animator.pop_in_out);
        updateAnimation.setDuration(UPDATE_ANIMATION_TIME);
        // Targets the amount text, whose pivot showUpdatedBalances sets before each start.
        updateAnimation.setTarget(mSafeToSpendAmount);
        updateAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onUpdateAnimationEnd();
            }
        });
        mUpdateAnimator = updateAnimation;
    }

    private CharSequence getContentDescription() {
        // Uses the generic band label until a balance exists, and after that the label plus the
        // spoken amount.
        return mBalances != null ? getString(R.string.safe_to_spend_description,
                mBalances.getLabel(getResources()),
                mBalances.getSafeToSpend().getContentDescription())
                : getString(R.string.safe_to_spend_label);
    }

    /**
     * The fragment learns of the result only through its bus subscribers, chiefly
     * onBalancesAvailable.
     */
    private void refresh() {
        Intent intent = new Intent(getActivity(), UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_BALANCES");
        getActivity().startService(intent);
    }

    @OnClick(R.id.safe_to_spend_band)
    protected void onClickSafeToSpend() {
        // A new dialog instance is created on every click.
        SafeToSpendHomeFragment stsFragment = SafeToSpendHomeFragment.newInstance();
        stsFragment.show(getFragmentManager(), TAG_STS_DIALOG);
    }
}
