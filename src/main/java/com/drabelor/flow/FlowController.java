/*
 * Hosts a multi-step flow in a child fragment container and keeps a stack of Step objects whose
 * top is the step on screen. Subclasses pick the next step through getNextStep and decide whether
 * forward movement is allowed. goForward, goBack and popToFirst push or pop the stack, then
 * displayStep builds the step's fragment, restores its saved state, injects bound fields from this
 * controller and swaps the fragment in. Bus events from the displayed fragment pull bound values
 * back and drive the next step; they are handled only between onResume and onPause. The stack and
 * the saved fragment states are kept across instance-state saving.
 */
package com.drabelor.flow;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.AnimRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Stack;

public abstract class FlowController extends Fragment {

    private static final String KEY_FLOW_STACK = "flow_stack";
    private static final String KEY_FRAGMENT_STATE = "fragment_state";

    /**
     * The top is the displayed step. The stack size also forms part of the state key, so a step's
     * position decides which saved fragment state it gets.
     */
    private Stack<Step> mStack = new Stack<>();
    /**
     * Maps getStateKey results to Fragment.SavedState. It is created in onActivityCreated, so
     * saving and restoring fragment state depend on that method having run.
     */
    private Bundle mFragmentState;
    private FlowEventHandler mEventHandler = new FlowEventHandler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            mFragmentState = new Bundle();
        } else {
            ArrayList<Step> steps = savedInstanceState.getParcelableArrayList(KEY_FLOW_STACK);
            if (steps != null) {
                mStack.addAll(steps);
            }
            mFragmentState = savedInstanceState.getBundle(KEY_FRAGMENT_STATE);
            // After recreation, re-injects bound values into whatever fragment the container
            // holds, using the top step's bindings.
            Fragment f = getDisplayedFragment();
            if (f != null) {
                Step s = getCurrentStep();
                if (s != null) {
                    Syringe.inject(this, f, s.getBindings());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.register(mEventHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(mEventHandler);
    }

    protected abstract Step getNextStep();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment f = getDisplayedFragment();
        if (f != null) {
            saveFragmentInstanceState(f);
        }
        ArrayList<Step> steps = new ArrayList<>();
        steps.addAll(mStack);
        outState.putParcelableArrayList(KEY_FLOW_STACK, steps);
        outState.putBundle(KEY_FRAGMENT_STATE, mFragmentState);
    }

    public abstract boolean canGoForward();

    protected void onStepCompleted(Step step) {}

    protected void onStepIncomplete(Step step) {}

    public void startFlow() {
        // Only an empty stack gets a first step, so calling this again after a restore keeps the
        // restored stack and, with a fragment already shown, displays nothing.
        if (mStack.empty()) {
            mStack.push(getNextStep());
        }
        // If we're already in a flow, don't start from scratch
        if (getDisplayedFragment() == null) {
            Step currentStep = getCurrentStep();
            if (currentStep != null) {
                displayStep(currentStep, 0, 0);
            } else {
                throw new IllegalStateException("Failed to start flow: no steps to display!");
            }
        }
    }

    protected void onNextStepRequested(Step step) {
        // A final step, or one with nothing after it, ends the flow through onFlowCompleted
        // instead of pushing a new step.
        if (!step.isFinal() && canGoForward()) {
            Step nextStep = getNextStep();
            mStack.push(nextStep);
            displayStep(nextStep, R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            onFlowCompleted();
        }
    }

    protected Step getCurrentStep() {
        return mStack.empty() ? null : mStack.peek();
    }

    @Nullable
    protected Fragment getDisplayedFragment() {
        return getChildFragmentManager().findFragmentById(getFragmentContainer());
    }

    protected void goForward() {
        Fragment currentFragment = getDisplayedFragment();
        // Keeps the outgoing fragment's state under its stack position and class, for restoring
        // when that step is shown again.
        saveFragmentInstanceState(currentFragment);
        Step nextStep = getNextStep();
        mStack.push(nextStep);
        displayStep(nextStep, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void goBack() {
        // Requires canGoBack(). With a single step, the pop empties the stack and getCurrentStep()
        // yields null for displayStep.
        onStepAborted(mStack.pop());
        displayStep(getCurrentStep(), R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected abstract int getFragmentContainer();

    public boolean popToFirst() {
        if (canGoBack()) {
            // Every step, including the displayed one, is popped and reported as aborted.
            // getNextStep is then asked with an empty stack, which in LinearFlowController yields
            // the first step.
            while (!mStack.empty()) {
                onStepAborted(mStack.pop());
            }
            mStack.push(getNextStep());
            displayStep(getCurrentStep(), R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }

        return false;
    }

    public boolean canGoBack() {
        // At least two steps are needed, because going back pops the top and shows the one below
        // it.
        return mStack.size() > 1;
    }

    protected void onStepDisplayed(Step step) {
    }

    protected void onStepAborted(Step step) {
    }

    protected void onFlowCompleted() {
    }

    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        Fragment displayedFragment = getDisplayedFragment();
        if (displayedFragment != null) {
            displayedFragment.onActivityResult(requestCode, responseCode, intent);
        }
    }

    private void displayStep(@NonNull Step step, @AnimRes int enterAnim, @AnimRes int exitAnim) {
        // Get the step's Fragment instance
        Fragment fragment = Fragment.instantiate(getActivity(),
                step.getFragmentClass().getName(),
                step.getFragmentArgs());
        // Saved state must be set on the new instance before the transaction adds it. The key uses
        // the current stack size, which callers update before calling this method.
        restoreFragmentInstanceState(fragment);
        // Fields are injected before commit, so the fragment already holds its bound values when
        // its own lifecycle starts. An animation id of 0 on both sides, as startFlow passes, means
        // no custom animation.
        Syringe.inject(this, fragment, step.getBindings());
        // Swap out the current fragment with the step's
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        if (enterAnim != 0 || exitAnim != 0) {
            tx.setCustomAnimations(enterAnim, exitAnim);
        }
        tx.replace(getFragmentContainer(), fragment);
        tx.commit();
        // Perform callback
        onStepDisplayed(step);
    }

    private void saveFragmentInstanceState(Fragment fragment) {
        if (fragment != null) {
            Fragment.SavedState state = getChildFragmentManager().saveFragmentInstanceState(fragment);
            // Overwrites any earlier state stored under the same position and class.
            mFragmentState.putParcelable(getStateKey(fragment), state);
        }
    }

    private void restoreFragmentInstanceState(@NonNull Fragment fragment) {
        Fragment.SavedState state = (Fragment.SavedState) mFragmentState.getParcelable(getStateKey(fragment));
        fragment.setInitialSavedState(state);
    }

    private String getStateKey(@NonNull Fragment fragment) {
        // Example: with two steps on the stack and a fragment of class com.example.A, the key is
        // "2:com.example.A". goForward saves before pushing and displayStep restores after
        // pushing, so each position keeps its own state.
        return mStack.size() + ":" + fragment.getClass().getName();
    }

    /**
     * Each handler acts on whichever step is currently on top of the stack.
     */
    private class FlowEventHandler {

        @Subscribe
        public final void onNotifyStepCompleted(FlowEvents.StepCompleted event) {
            // Copies values from the event's fragment back into this controller's fields before
            // subclasses are told that the step completed.
            Syringe.extract(event.getFragment(), FlowController.this, getCurrentStep().getBindings());
            onStepCompleted(getCurrentStep());
        }

        @Subscribe
        public final void onNotifyStepIncomplete(FlowEvents.StepIncomplete event) {
            onStepIncomplete(getCurrentStep());
        }

        @Subscribe
        public final void onNotifyNextStep(FlowEvents.NextStepRequested event) {
            onNextStepRequested(getCurrentStep());
        }
    }

}
