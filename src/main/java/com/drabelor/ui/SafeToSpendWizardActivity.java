/*
 * Base activity for a multi-step wizard. It hosts step fragments in one container, holds a blinder
 * fragment, can show or hide a SafeToSpendFragment, and drives a helper view that switches between
 * an amount picker, a progress indicator and a button. The helper is moved by the HelperState
 * enum: each constant moves from itself to any other state, either animated or at once, and first
 * writes the target back into mHelperState. Subclasses must call requestPickAmountFragment, and
 * the add must have run, before showWizardAmountPicker. The helper state survives configuration
 * changes through the saved bundle and is applied again once the helper is first laid out.
 */
package com.drabelor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.drabelor.R;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.util.SFLog;

/**
 * Abstract base: subclasses supply the wizard steps and can override onHelperButtonClicked to
 * react to the helper button.
 */
public abstract class SafeToSpendWizardActivity extends SecureBaseFragmentActivity {
    private static final String BLINDER_TAG = "com.drabelor.wizard.BLINDER_TAG";
    /**
     * Child indexes inside mHelperButton (label or progress) and mWizardHelper (amount picker or
     * button); ViewAnimator children are picked by position, so these must match the child order
     * in the layout.
     */
    private static final int BUTTON_CHILD_LABEL = 0, BUTTON_CHILD_PROGRESS = 1;
    private static final int HELPER_CHILD_AMOUNT = 0, HELPER_CHILD_BUTTON = 1;

    /**
     * Bundle keys; the saved helper state is applied only when the flag says the save happened
     * during a configuration change.
     */
    private static final String IS_CHANGING_CONFIGURATIONS = "com.drabelor.wizard.IS_CHANGING_CONFIGURATIONS";
    private static final String HELPER_STATE = "com.drabelor.wizard.HELPER_STATE";

    private Toolbar mToolbar;
    private SafeToSpendFragment mSafeToSpendFragment;
    private BlinderFragment mBlinderFragment;

    private ViewAnimator mWizardHelper, mHelperButton;
    private TextView mHelperButtonLabel;

    private boolean mIsChangingConfigurations;
    private HelperState mHelperState;
    /**
     * mPickAmountHeight is the helper's downward offset when HIDDEN; subtracting
     * mAmountEntryHeight from it gives the offset shared by PROGRESS and BUTTON.
     */
    private float mPickAmountHeight, mAmountEntryHeight;
    private PickAmountFragment mPickAmountFragment;

    /**
     * Runs on the helper's first layout only, since it removes itself. It caps mPickAmountHeight
     * at the measured height, so a helper laid out at 180 px against a 200 px resource is hidden
     * by 180 px. It then applies any non-HIDDEN state again at once, so offsets use the capped
     * value.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            mPickAmountHeight = Math.min(mPickAmountHeight, bottom - top);
            if (mHelperState != HelperState.HIDDEN) {
                // HIDDEN's immediateTransition serves here as a routine that sets the views for
                // the target state; the target is the current state, so mHelperState keeps its
                // value.
                HelperState.HIDDEN.immediateTransition(SafeToSpendWizardActivity.this, mHelperState);
            }
            mWizardHelper.removeOnLayoutChangeListener(this);
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onHelperButtonClicked();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mWizardHelper = (ViewAnimator) findViewById(R.id.wizard_helper);
        mHelperButton = (ViewAnimator) findViewById(R.id.helper_button);
        mHelperButtonLabel = (TextView) findViewById(R.id.helper_button_label);

        mHelperButton.setOnClickListener(mOnClickListener);
        // Registered before the saved state is applied below, so a state placed using the resource
        // height is corrected once the real height is known.
        mWizardHelper.addOnLayoutChangeListener(mOnLayoutChangeListener);

        mPickAmountHeight = getResources().getDimension(R.dimen.pick_amount_height);
        mAmountEntryHeight = getResources().getDimension(R.dimen.pick_amount_entry_height);

        FragmentManager fm = getSupportFragmentManager();

        // After a recreate the fragment manager has already restored the blinder under its tag, so
        // it is reused and no second copy is added.
        mBlinderFragment = (BlinderFragment) fm.findFragmentByTag(BLINDER_TAG);
        if (mBlinderFragment == null) {
            mBlinderFragment = BlinderFragment.newInstance();
        }

        if (!mBlinderFragment.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.blinder_container, mBlinderFragment, BLINDER_TAG);
            ft.commit();
        }
        // hide() is called on every create, whether the blinder was just made or restored.
        mBlinderFragment.hide();
        // Found by id in the inflated layout; setSafeToSpendEnabled shows or hides this reference.
        mSafeToSpendFragment = (SafeToSpendFragment) fm.findFragmentById(R.id.safe_to_spend_fragment);

        // Every create starts from HIDDEN, so the transition below runs from a known state.
        mHelperState = HelperState.HIDDEN;

        if (savedInstanceState != null) {
            // Only a save taken during a configuration change carries the state over; after any
            // other restore the helper stays HIDDEN.
            if (savedInstanceState.getBoolean(IS_CHANGING_CONFIGURATIONS)) {
                HelperState toState = (HelperState) savedInstanceState.getSerializable(HELPER_STATE);
                SFLog.i(String.format("Immediate transition from %s to %s", mHelperState, toState));
                // HIDDEN to HIDDEN matches no case, so a saved HIDDEN state only turns off the
                // flipper animations.
                mHelperState.immediateTransition(this, toState);
                mIsChangingConfigurations = false;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_CHANGING_CONFIGURATIONS, isChangingConfigurations());
        outState.putSerializable(HELPER_STATE, mHelperState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Home with fragments on the back stack pops to the first step. With an empty back stack
        // the case falls through to default, and the superclass handles it.
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    popToFirst();
                    handled = true;
                    break;
                }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Pops entry 0 and everything above it. Example: step A added with addFragment, then B and C
     * pushed with replaceCurrentFragment, shows A again. An empty back stack leaves everything as
     * it is.
     */
    public void popToFirst() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() != 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Adds with no animation and no back-stack entry, so popping the back stack never removes this
     * fragment.
     */
    public void addFragment(Fragment fragment, String tag) {
        final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.add(R.id.fragment_container, fragment, tag);
        tx.commit();
    }

    public void replaceCurrentFragment(Fragment fragment, String tag, boolean addToBackStack) {
        final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Enter and exit animations for the forward replace, then the two used when the back stack
        // pops it.
        tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        tx.replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            // The back-stack entry is named by the tag.
            tx.addToBackStack(tag);
        }
        tx.commit();
    }

    /**
     * This overload always adds to the back stack.
     */
    public void replaceCurrentFragment(Fragment fragment, String tag) {
        replaceCurrentFragment(fragment, tag, true);
    }

    /**
     * Whichever fragment now occupies the step container, or null if none.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * GONE rather than INVISIBLE, so the toolbar also gives up its layout space.
     */
    public void setToolbarEnabled(boolean enabled) {
        if (enabled) {
            mToolbar.setVisibility(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Each call commits its own show or hide transaction on the fragment found in onCreate.
     */
    public void setSafeToSpendEnabled(boolean enabled) {
        if (enabled) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.show(mSafeToSpendFragment);
            tx.commit();
        } else {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.hide(mSafeToSpendFragment);
            tx.commit();
        }
    }

    /**
     * Reuses a restored picker or creates one once per activity instance, and adds it only if it
     * is not already added. The commit is asynchronous, so the fragment is not added until the
     * transaction executes.
     */
    public void requestPickAmountFragment() {
        if (mPickAmountFragment == null) {
            // The lookup uses the same id as the container the picker is added to below, so a
            // picker restored into that container is found here.
            mPickAmountFragment = (PickAmountFragment) getSupportFragmentManager().findFragmentById(R.id.pick_amount_fragment);
        }
        if (mPickAmountFragment == null) {
            mPickAmountFragment = new PickAmountFragment();
        }

        if (!mPickAmountFragment.isAdded()) {
            final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(R.id.pick_amount_fragment, mPickAmountFragment);
            tx.commit();
        }
    }

    /**
     * Checks only that a picker was requested, not that its asynchronous add has run;
     * showWizardAmountPicker also requires isAdded().
     */
    public PickAmountFragment getPickAmountFragment() {
        if (mPickAmountFragment == null) {
            throw new IllegalStateException("PickAmountFragment has not been added! Call requestPickAmountFragment()");
        }
        return mPickAmountFragment;
    }

    public void setHelperButtonLabel(CharSequence label) {
        mHelperButtonLabel.setText(label);
    }

    public void setHelperButtonLabel(int labelRes) {
        mHelperButtonLabel.setText(labelRes);
    }

    /**
     * Each show or hide method delegates to the current state's animateTransition. Asking for the
     * current state matches no switch case, so no views change apart from the flipper animation
     * setting.
     */
    public void hideWizardHelper() {
        SFLog.i(String.format("Transitioning from %s to %s", mHelperState, HelperState.HIDDEN));
        mHelperState.animateTransition(this, HelperState.HIDDEN);
    }

    public void showWizardAmountPicker() {
        // Requires the picker to be added, not just requested, because the AMOUNT child shows it.
        if (mPickAmountFragment == null || !mPickAmountFragment.isAdded()) {
            throw new IllegalStateException("PickAmountFragment has not been added! Call requestPickAmountFragment()");
        }
        SFLog.i(String.format("Transitioning from %s to %s", mHelperState, HelperState.AMOUNT));
        mHelperState.animateTransition(this, HelperState.AMOUNT);
    }

    public void showWizardProgress() {
        SFLog.i(String.format("Transitioning from %s to %s", mHelperState, HelperState.PROGRESS));
        mHelperState.animateTransition(this, HelperState.PROGRESS);
    }

    public void showWizardButton() {
        SFLog.i(String.format("Transitioning from %s to %s", mHelperState, HelperState.BUTTON));
        mHelperState.animateTransition(this, HelperState.BUTTON);
    }

    @Deprecated
    public BlinderFragment getBlinderFragment() {
        return mBlinderFragment;
    }

    /**
     * Empty by default. Taps reach it only while the button shows its label, since
     * showHelperProgress makes the button unclickable.
     */
    public void onHelperButtonClicked() {

    }

    /**
     * With animations on, switching children of either ViewAnimator cross-fades; with them off the
     * swap is instant. Every transition sets this before it changes any children.
     */
    private void setViewFlipperAnimationsEnabled(boolean enabled) {
        if (enabled) {
            mWizardHelper.setInAnimation(this, android.R.anim.fade_in);
            mWizardHelper.setOutAnimation(this, android.R.anim.fade_out);
            mHelperButton.setInAnimation(this, android.R.anim.fade_in);
            mHelperButton.setOutAnimation(this, android.R.anim.fade_out);
        } else {
            mWizardHelper.setInAnimation(null);
            mWizardHelper.setOutAnimation(null);
            mHelperButton.setInAnimation(null);
            mHelperButton.setOutAnimation(null);
        }
    }

    /**
     * The button is clickable only while its label shows, so taps during progress do not reach
     * onHelperButtonClicked.
     */
    private void showHelperButton() {
        mHelperButton.setDisplayedChild(BUTTON_CHILD_LABEL);
        mHelperButton.setClickable(true);
    }

    private void showHelperProgress() {
        mHelperButton.setDisplayedChild(BUTTON_CHILD_PROGRESS);
        mHelperButton.setClickable(false);
    }

    /**
     * Lets each enum constant override both methods; the receiving constant is the state being
     * left and toState is the state entered.
     */
    private interface HelperStateInterface {
        void animateTransition(SafeToSpendWizardActivity activity, HelperState toState);

        void immediateTransition(SafeToSpendWizardActivity activity, HelperState toState);
    }

    /**
     * HIDDEN means alpha 0 and moved down by mPickAmountHeight. AMOUNT sits at offset 0 showing
     * the picker. PROGRESS and BUTTON share the offset mPickAmountHeight - mAmountEntryHeight (for
     * example 200 - 56 = 144 px) and differ only in which child of mHelperButton shows.
     */
    private enum HelperState implements HelperStateInterface {
        HIDDEN {
            @Override
            public void animateTransition(SafeToSpendWizardActivity activity, HelperState toState) {
                activity.mHelperState = toState;
                // Flipper fades are off because the whole helper fades in over 300 ms, so the
                // child switch happens at once underneath.
                activity.setViewFlipperAnimationsEnabled(false);
                switch (toState) {
                    case AMOUNT: {
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_AMOUNT);
                        activity.mWizardHelper.animate()
                                .translationY(0)
                                .alpha(1f)
                                .setInterpolator(new DecelerateInterpolator())
                                .setDuration(300);
                        break;
                    }
                    case PROGRESS: {
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_BUTTON);
                        activity.mHelperButton.setClickable(false);
                        activity.showHelperProgress();
                        activity.mWizardHelper.animate()
                                .translationY(activity.mPickAmountHeight - activity.mAmountEntryHeight)
                                .alpha(1f)
                                .setInterpolator(new DecelerateInterpolator())
                                .setDuration(300);
                        break;
                    }
                    case BUTTON: {
                        activity.showHelperButton();
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_BUTTON);
                        activity.mWizardHelper.animate()
                                .translationY(activity.mPickAmountHeight - activity.mAmountEntryHeight)
                                .alpha(1f)
                                .setInterpolator(new DecelerateInterpolator())
                                .setDuration(300);
                        break;
                    }
                }
            }

            @Override
            public void immediateTransition(SafeToSpendWizardActivity activity, HelperState toState) {
                // Immediate transitions set the final alpha and offset directly, with no
                // animation. They are used when state is restored and after the first layout.
                activity.mHelperState = toState;
                activity.setViewFlipperAnimationsEnabled(false);
                switch (toState) {
                    case AMOUNT:
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_AMOUNT);
                        activity.mWizardHelper.setAlpha(1f);
                        activity.mWizardHelper.setTranslationY(0f);
                        break;
                    case PROGRESS:
                        activity.showHelperProgress();
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_BUTTON);
                        activity.mWizardHelper.setAlpha(1f);
                        activity.mWizardHelper.setTranslationY(activity.mPickAmountHeight - activity.mAmountEntryHeight);
                        break;
                    case BUTTON:
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_BUTTON);
                        activity.showHelperButton();
                        activity.mWizardHelper.setAlpha(1f);
                        activity.mWizardHelper.setTranslationY(activity.mPickAmountHeight - activity.mAmountEntryHeight);
                        break;
                }
            }
        }, AMOUNT {
            @Override
            public void animateTransition(SafeToSpendWizardActivity activity, HelperState toState) {
                activity.mHelperState = toState;
                // Fades on: leaving AMOUNT for a button state cross-fades the helper's children
                // while it slides.
                activity.setViewFlipperAnimationsEnabled(true);
                switch (toState) {
                    case HIDDEN: {
                        // Slides down by the full mPickAmountHeight while fading out.
                        activity.mWizardHelper.animate()
                                .translationY(activity.mPickAmountHeight)
                                .alpha(0f)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setDuration(300);
                        break;
                    }
                    case PROGRESS: {
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_BUTTON);
                        activity.showHelperProgress();
                        activity.mHelperButton.setClickable(false);
                        // No duration or alpha is set here, so the animator's default duration
                        // applies and alpha keeps its current value.
                        activity.mWizardHelper.animate()
                                .translationY(activity.mPickAmountHeight - activity.mAmountEntryHeight)
                                .setInterpolator(new AccelerateDecelerateInterpolator());
                        break;
                    }
                    case BUTTON: {
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_BUTTON);
                        activity.showHelperButton();
                        activity.mWizardHelper.animate()
                                .translationY(activity.mPickAmountHeight - activity.mAmountEntryHeight)
                                .setInterpolator(new AccelerateDecelerateInterpolator());
                        break;
                    }
                }
            }

            @Override
            public void immediateTransition(SafeToSpendWizardActivity activity, HelperState toState) {
                activity.mHelperState = toState;
                activity.setViewFlipperAnimationsEnabled(false);
                switch (toState) {
                    // Same end values as the animated move to HIDDEN: alpha 0 and offset
                    // mPickAmountHeight.
                    case HIDDEN:
                        activity.mWizardHelper.setAlpha(0f);
                        activity.mWizardHelper.setTranslationY(activity.mPickAmountHeight);
                        break;
                    case PROGRESS:
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_BUTTON);
                        activity.mWizardHelper.setAlpha(1f);
                        activity.mWizardHelper.setTranslationY(activity.mPickAmountHeight - activity.mAmountEntryHeight);
                        activity.showHelperProgress();
                        activity.mHelperButton.setClickable(false);
                        break;
                    case BUTTON:
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_BUTTON);
                        activity.mWizardHelper.setAlpha(1f);
                        activity.mWizardHelper.setTranslationY(activity.mPickAmountHeight - activity.mAmountEntryHeight);
                        activity.showHelperButton();
                        activity.mHelperButton.setClickable(true);
                        break;
                }
            }
        }, PROGRESS {
            @Override
            public void animateTransition(SafeToSpendWizardActivity activity, HelperState toState) {
                activity.mHelperState = toState;
                activity.setViewFlipperAnimationsEnabled(true);
                // From PROGRESS, HIDDEN uses an accelerating exit, while returning to AMOUNT
                // decelerates into offset 0.
                switch (toState) {
                    case HIDDEN: {
                        activity.mWizardHelper.animate()
                                .translationY(activity.mPickAmountHeight)
                                .alpha(0f)
                                .setInterpolator(new AccelerateInterpolator())
                                .setDuration(300);
                        break;
                    }
                    case AMOUNT: {
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_AMOUNT);
                        activity.mWizardHelper.animate()
                                .translationY(0)
                                .alpha(1f)
                                .setInterpolator(new DecelerateInterpolator())
                                .setDuration(300);
                        break;
                    }
                    // PROGRESS and BUTTON share one offset, so only the button's child changes,
                    // cross-fading because animations are on.
                    case BUTTON: {
                        activity.showHelperButton();
                        break;
                    }
                }
            }

            @Override
            public void immediateTransition(SafeToSpendWizardActivity activity, HelperState toState) {
                activity.mHelperState = toState;
                activity.setViewFlipperAnimationsEnabled(false);
                switch (toState) {
                    case HIDDEN:
                        activity.mWizardHelper.setAlpha(0f);
                        activity.mWizardHelper.setTranslationY(activity.mPickAmountHeight);
                        break;
                    case AMOUNT:
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_AMOUNT);
                        activity.mWizardHelper.setAlpha(1f);
                        activity.mWizardHelper.setTranslationY(0f);
                        break;
                    // Only the button child changes; the helper keeps its current alpha and
                    // offset.
                    case BUTTON:
                        activity.showHelperButton();
                        break;
                }
            }
        }, BUTTON {
            @Override
            public void animateTransition(SafeToSpendWizardActivity activity, HelperState toState) {
                activity.mHelperState = toState;
                activity.setViewFlipperAnimationsEnabled(true);
                switch (toState) {
                    case HIDDEN: {
                        activity.mWizardHelper.animate()
                                .translationY(activity.mPickAmountHeight)
                                .alpha(0f)
                                .setInterpolator(new AccelerateInterpolator())
                                .setDuration(300);
                        break;
                    }
                    case AMOUNT: {
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_AMOUNT);
                        activity.mWizardHelper.animate()
                                .translationY(0)
                                .alpha(1f)
                                .setInterpolator(new DecelerateInterpolator())
                                .setDuration(300);
                        break;
                    }
                    // Mirrors PROGRESS to BUTTON: only the button flips to its progress child and
                    // becomes unclickable.
                    case PROGRESS: {
                        activity.showHelperProgress();
                        break;
                    }
                }
            }

            @Override
            public void immediateTransition(SafeToSpendWizardActivity activity, HelperState toState) {
                activity.mHelperState = toState;
                activity.setViewFlipperAnimationsEnabled(false);
                switch (toState) {
                    case HIDDEN:
                        activity.mWizardHelper.setAlpha(0f);
                        activity.mWizardHelper.setTranslationY(activity.mPickAmountHeight);
                        break;
                    case AMOUNT:
                        activity.mWizardHelper.setDisplayedChild(HELPER_CHILD_AMOUNT);
                        activity.mWizardHelper.setAlpha(1f);
                        activity.mWizardHelper.setTranslationY(0f);
                        break;
                    // Helper position stays where BUTTON left it.
                    case PROGRESS:
                        activity.showHelperProgress();
                        break;
                }
            }
        };
    }
}
