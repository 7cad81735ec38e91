/*
 * Lets the user type an amount on a keypad, checks it against a minimum and maximum, and posts the
 * outcome on the shared event bus. Each keypad edit changes the AmountTextView, then refreshes the
 * label and posts AmountChanged. The submit button either opens the shortcuts child fragment, when
 * shortcuts exist and the amount is zero, or validates and posts AmountSelected or AmountError.
 * The setters touch views, so they need onCreateView to have run, and syncLabel does nothing until
 * the fragment is resumed. Amount, type, bounds and label go into the saved state and are
 * reapplied in onActivityCreated.
 */
package com.drabelor.ui.pickers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.AmountTextView;
import com.drabelor.widget.Keypad;
import com.squareup.otto.Subscribe;

import java.util.Collection;

public class PickAmountFragment extends Fragment {

    /**
     * Back stack name used when the shortcuts panel is shown; popping that entry hides the panel
     * again.
     */
    public static final String SHORTCUTS_TAG = "SHORTCUTS_TAG";

    /**
     * Picks the keypad style and submit button background in setAmountType.
     */
    public enum AmountType {CREDIT, DEBIT, NEUTRAL}

    public static final String PARAM_LABEL_TEXT = "com.drabelor.extra.LABEL_TEXT";
    public static final String PARAM_AMOUNT = "com.drabelor.extra.AMOUNT";
    public static final String PARAM_AMOUNT_TYPE = "com.drabelor.extra.AMOUNT_TYPE";
    public static final String PARAM_MIN_AMOUNT = "com.drabelor.extra.MIN_AMOUNT";
    public static final String PARAM_MAX_AMOUNT = "com.drabelor.extra.MAX_AMOUNT";

    /**
     * Bounds applied in onActivityCreated only when no bound was set before, and by resetMinAmount
     * and resetMaxAmount.
     */
    private static final SFAmount DEFAULT_MIN_AMOUNT = SFAmount.getZero();
    private static final SFAmount DEFAULT_MAX_AMOUNT = SFAmount.valueOf(9999999900L);

    private static final AmountType DEFAULT_AMOUNT_TYPE = AmountType.CREDIT;

    private View mSubmitButton;
    private AmountTextView mAmountView;
    private TextView mLabelView;
    private Keypad mKeypadView;
    private String mLabel;
    /**
     * Null until set; setAmountType never stores null, so once set it stays non-null.
     */
    private AmountType mAmountType;
    private SFAmount mMinAmount;
    private SFAmount mMaxAmount;
    /**
     * Created lazily by ensureShortcutsFragment; while null, shortcuts count as disabled.
     */
    private PickAmountShortcutsFragment mShortcutsFragment;

    private View.OnClickListener mOnSaveActionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SFAmount amount = getAmount();
            // With shortcuts present and amount 0, the button opens the shortcuts instead of
            // submitting; for example amount 0 shows the list, while amount 5 goes on to
            // validation.
            if (areShortcutsEnabled() && amount.getLong() == 0) {
                // No amount is set, so show shortcuts

                FragmentTransaction tx = getChildFragmentManager().beginTransaction();
                tx.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                        R.anim.slide_in_up, R.anim.slide_out_down);
                // The panel was added hidden by ensureShortcutsFragment, so showing it is enough;
                // the back stack entry lets Back, the close button or a chosen shortcut pop it to
                // hidden again.
                tx.show(mShortcutsFragment);
                tx.addToBackStack(SHORTCUTS_TAG);
                tx.commit();
            } else {

                // Validate the amount before emitting the AmountSelected event
                if (validateAmount()) {
                    BusProvider.getInstance().post(new PickAmountEvents.AmountSelected(amount));
                } // else the error has already been posted
            }
        }
    };

    /**
     * Registered for both clicks and long clicks; every edit runs the same three steps so the
     * label and listeners always see the new amount.
     */
    private Keypad.SimpleOnKeypadClickListener mOnKeypadClickListener =
            new Keypad.SimpleOnKeypadClickListener() {

                @Override
                public void onKeypadClick(View v, CharSequence key) {
                    mAmountView.append(key);
                    syncLabel();
                    notifyAmountChanged();
                }

                @Override
                public void onKeypadSpecial(View v) {
                    // The special key appends two zeros at once.
                    mAmountView.append("00");
                    syncLabel();
                    notifyAmountChanged();
                }

                @Override
                public void onKeypadSpecialLongClick(View v) {
                }

                @Override
                public void onKeypadDelete(View v) {
                    mAmountView.delete();
                    syncLabel();
                    notifyAmountChanged();
                }

                @Override
                public void onKeypadDeleteLongClick(View v) {
                    // A long press on delete clears the whole amount, unlike the single delete
                    // above.
                    mAmountView.clear();
                    syncLabel();
                    notifyAmountChanged();
                }
            };

    public PickAmountFragment() {
        // Required empty public constructor
    }

    public static PickAmountFragment newInstance() {
        PickAmountFragment fragment = new PickAmountFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pick_amount_fragment, container, false);

        mSubmitButton = view.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(mOnSaveActionClickListener);

        mAmountView = (AmountTextView)view.findViewById(R.id.amount);
        mLabelView = (TextView)view.findViewById(R.id.label);
        mKeypadView = (Keypad)view.findViewById(R.id.keypad);
        mKeypadView.setOnKeypadClickListener(mOnKeypadClickListener);
        mKeypadView.setOnKeypadLongClickListener(mOnKeypadClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only null fields get defaults, so values the host set before this point, as
        // PickAmountActivity does in its onCreate, are kept.
        if (savedInstanceState == null) {
            if (mAmountType == null) {
                setAmountType(DEFAULT_AMOUNT_TYPE);
            }
            if (mMinAmount == null) {
                setMinAmount(DEFAULT_MIN_AMOUNT);
            }
            if (mMaxAmount == null) {
                setMaxAmount(DEFAULT_MAX_AMOUNT);
            }
        } else {
            // Restore previous state
            setAmount((SFAmount) savedInstanceState.getParcelable(PARAM_AMOUNT));
            setAmountType((AmountType) savedInstanceState.
                    getSerializable(PARAM_AMOUNT_TYPE));
            setMinAmount((SFAmount)savedInstanceState.getParcelable(PARAM_MIN_AMOUNT));
            setMaxAmount((SFAmount)savedInstanceState.getParcelable(PARAM_MAX_AMOUNT));
            setLabel(savedInstanceState.getString(PARAM_LABEL_TEXT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);

        // Labels requested before resume were skipped by syncLabel, so this is the first refresh
        // that takes effect.
        syncLabel();
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // getAmount falls back to zero if the amount view does not exist yet.
        outState.putParcelable(PARAM_AMOUNT, getAmount());
        outState.putSerializable(PARAM_AMOUNT_TYPE, getAmountType());
        outState.putParcelable(PARAM_MIN_AMOUNT, getMinAmount());
        outState.putParcelable(PARAM_MAX_AMOUNT, getMaxAmount());
        outState.putString(PARAM_LABEL_TEXT, getLabel());
    }

    @Subscribe
    public void onShortcutSelected(PickAmountEvents.ShortcutAmountSelected event) {
        // Unlike keypad edits, a shortcut does not post AmountChanged; setAmount also skips an
        // amount equal to the current one.
        setAmount(event.getAmount());

        // Pop the shortcuts back stack because a shortcut has been chosen
        getChildFragmentManager().popBackStack();
    }

    /* Setters and Getters */
    public void setAmountType(AmountType amountType) {
        // A null type is ignored and the previous type and styling stay in place.
        if (amountType != null) {
            switch (amountType) {
                case CREDIT:
                    mKeypadView.setStyle(Keypad.KeypadStyle.load(getActivity(),
                            R.style.Keypad_Style_Numeric_Credit));
                    mSubmitButton.setBackgroundResource(R.drawable.selectable_item_background_credit);
                    break;
                case DEBIT:
                    mKeypadView.setStyle(Keypad.KeypadStyle.load(getActivity(),
                            R.style.Keypad_Style_Numeric_Debit));
                    mSubmitButton.setBackgroundResource(R.drawable.selectable_item_background_debit);
                    break;
                case NEUTRAL:
                    mKeypadView.setStyle(Keypad.KeypadStyle.load(getActivity(),
                            R.style.Keypad_Style_Numeric));
                    mSubmitButton.setBackgroundResource(R.drawable.button_blue_bg);
                    break;
            }

            mAmountType = amountType;
        }
    }

    public AmountType getAmountType() {
        return mAmountType;
    }

    public void setAmount(SFAmount amount) {
        // Null or unchanged amounts are ignored, so the label refresh only follows a real change.
        if (amount != null && !amount.equals(mAmountView.getAmount())) {
            mAmountView.setAmount(amount);
            syncLabel();
        }
    }

    @NonNull
    public SFAmount getAmount() {
        // Before onCreateView the amount view is null, so zero is returned.
        return mAmountView != null ? mAmountView.getAmount() : SFAmount.getZero();
    }

    public void setMinAmount(@NonNull SFAmount amount) {
        // Only a changed bound triggers a label refresh; the first call always stores it because
        // the field starts as null.
        if (!amount.equals(mMinAmount)) {
            mMinAmount = amount;
            syncLabel();
        }
    }

    public void resetMinAmount() {
        setMinAmount(DEFAULT_MIN_AMOUNT);
    }

    @NonNull
    public SFAmount getMinAmount() {
        return mMinAmount;
    }

    public void setMaxAmount(@NonNull SFAmount amount) {
        if (!amount.equals(mMaxAmount)) {
            mMaxAmount = amount;
            syncLabel();
        }
    }

    public void resetMaxAmount() {
        setMaxAmount(DEFAULT_MAX_AMOUNT);
    }

    @NonNull
    public SFAmount getMaxAmount() {
        return mMaxAmount;
    }

    public void setLabel(String text) {
        // Null or unchanged text is ignored, so a label once set cannot be cleared through this
        // method.
        if (text != null && !text.equals(mLabel)) {
            mLabel = text;
            syncLabel();
        }
    }

    @NonNull
    public String getLabel() {
        return mLabel;
    }

    public void setShortcuts(Collection<Pair<String, SFAmount>> shortcuts) {
        // A non-empty collection attaches the hidden shortcuts panel if needed and copies the list
        // into it; null or empty clears the panel's list and hides it if it is showing.
        if (shortcuts != null && !shortcuts.isEmpty()) {
            ensureShortcutsFragment();
            mShortcutsFragment.setShortcuts(shortcuts);
        } else if (mShortcutsFragment != null) {

            mShortcutsFragment.clearShortcuts();

            if (mShortcutsFragment.isVisible()) {
                FragmentTransaction tx = getChildFragmentManager().beginTransaction();
                tx.hide(mShortcutsFragment);
                tx.commit();
            }
        }

        // Refreshes the label because whether the shortcuts prompt shows depends on whether
        // shortcuts exist.
        syncLabel();
    }

    /**
     * Chooses the label state: with shortcuts and a zero amount it shows the shortcuts prompt at
     * full opacity; otherwise it shows mLabel, fading it in when the amount is within bounds and
     * fading it out to GONE when outside them.
     */
    private void syncLabel() {
        if (isResumed()) {
            SFAmount amount = getAmount();
            if (areShortcutsEnabled() && amount.getLong() == 0) {
                // Cancels any fade that is still running so it cannot leave the prompt transparent
                // or hidden.
                mLabelView.animate().cancel();
                mLabelView.setAlpha(1.0f);
                mLabelView.setVisibility(View.VISIBLE);
                mLabelView.setText(R.string.btn_text_shortcuts);
            } else {
                mLabelView.setText(mLabel);

                if (isValid()) {
                    if (!mLabelView.isShown()) {
                        mLabelView.setVisibility(View.VISIBLE);
                        // Starts from fully transparent so the label fades in, and clears any
                        // listener left by an earlier fade-out.
                        mLabelView.setAlpha(0.0f);
                        mLabelView.animate().alpha(1.0f).setListener(null);
                    } else {
                        // Still shown while a fade-out may be running, so drop its GONE listener
                        // and fade back in.
                        mLabelView.animate().setListener(null).alpha(1.0f);
                    }
                } else {
                    if (mLabelView.isShown()) {
                        // Visibility becomes GONE only once the fade ends, so the label disappears
                        // smoothly instead of at once.
                        mLabelView.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mLabelView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        mLabelView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Checks the amount against both bounds, inclusive, and posts an AmountError with the
     * formatted bound on failure. The maximum is checked first, so with min 10 and max 100 the
     * amount 150 gets the maximum message, 5 gets the minimum message and 100 passes.
     */
    public boolean validateAmount() {
        boolean isValid = false;
        SFAmount amount = getAmount();

        if (amount.getLong() > mMaxAmount.getLong()) {
            String errorMessage = getString(R.string.pick_amount_error_max,
                    mMaxAmount.format(true));
            BusProvider.getInstance().post(new PickAmountEvents.AmountError(errorMessage,
                    amount, getMinAmount(), getMaxAmount()));
        } else if (amount.getLong() < mMinAmount.getLong()) {
            String errorMessage = getString(R.string.pick_amount_error_min,
                    mMinAmount.format(true));
            BusProvider.getInstance().post(new PickAmountEvents.AmountError(errorMessage,
                    amount, getMinAmount(), getMaxAmount()));
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Same inclusive range test as validateAmount but posts nothing; syncLabel uses it to decide
     * whether the label is shown.
     */
    private boolean isValid() {
        SFAmount amount = getAmount();
        return amount.getLong() >= mMinAmount.getLong() &&
                amount.getLong() <= mMaxAmount.getLong();
    }

    private void notifyAmountChanged() {
        BusProvider.getInstance().post(new PickAmountEvents.AmountChanged(mAmountView.getAmount()));

        // Announces the new amount to accessibility services after each keypad edit.
        mAmountView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    /**
     * Creates the panel once and adds it hidden to the shortcuts container;
     * commitAllowingStateLoss lets this run even after the state has been saved.
     */
    private void ensureShortcutsFragment() {
        if(mShortcutsFragment == null) {
            mShortcutsFragment = new PickAmountShortcutsFragment();
        }

        if(!mShortcutsFragment.isAdded()) {
            FragmentTransaction tx = getChildFragmentManager().beginTransaction();
            tx.add(R.id.shortcuts_fragment, mShortcutsFragment);
            tx.hide(mShortcutsFragment);
            tx.commitAllowingStateLoss();
        }
    }

    /**
     * Shortcuts count as enabled only when the panel exists and its list is not empty.
     */
    private boolean areShortcutsEnabled() {
        return mShortcutsFragment != null && mShortcutsFragment.hasShortcuts();
    }

}
