/*
 * Adds detours to a linear flow. A ReviewStepRequested event names a review step by tag, and that
 * step is pushed on top of the current one and shown. When the review step asks for the next step,
 * the controller goes back to the step it came from instead of advancing. While mCurrentReviewStep
 * is set it overrides getNextStep and blocks canGoForward, and goBack clears it. The review steps
 * and the active one are kept across instance-state saving.
 */
package com.drabelor.flow;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.drabelor.event.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ReviewFlowController extends LinearFlowController {

    private static final String KEY_CURRENT_REVIEW_STEP = "current-review-step";
    private static final String KEY_REVIEW_STEP_LIST = "review-step-list";
    private Step mCurrentReviewStep;
    private List<Step> mReviewSteps;
    /**
     * A separate handler from the base class's, registered and unregistered alongside it.
     */
    private ReviewEventHandler mEventHandler = new ReviewEventHandler();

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mReviewSteps = new ArrayList<>();
        } else {
            mCurrentReviewStep = (Step) savedInstanceState.getParcelable(KEY_CURRENT_REVIEW_STEP);
            mReviewSteps = savedInstanceState.getParcelableArrayList(KEY_REVIEW_STEP_LIST);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_CURRENT_REVIEW_STEP, mCurrentReviewStep);
        outState.putParcelableArrayList(KEY_REVIEW_STEP_LIST, new ArrayList<>(mReviewSteps));
    }

    public ReviewFlowController addReviewStep(@NonNull Step reviewStep) {
        if (getCurrentStep() != null) {
            throw new IllegalStateException("Cannot add a review step after 'startFlow()'!");
        }
        mReviewSteps.add(reviewStep);
        return this;
    }

    protected void onReviewStep(@NonNull String tag) {
        // Only one review can run at a time; a second request throws.
        if (mCurrentReviewStep != null) {
            throw new IllegalStateException("Already reviewing a step!");
        }
        mCurrentReviewStep = getReviewStepByTag(tag);
        if (mCurrentReviewStep == null) {
            throw new IllegalArgumentException("No review step for tag: " + tag);
        }
        // goForward saves the current fragment's state and then calls getNextStep, which now
        // returns the review step.
        goForward();
    }

    @Override
    protected Step getNextStep() {
        return mCurrentReviewStep != null ? mCurrentReviewStep : super.getNextStep();
    }

    @Override
    protected void onNextStepRequested(Step step) {
        // If we're reviewing a step, go back to previous step in sequence
        if (mCurrentReviewStep != null) {
            // goBack clears the review marker before popping, so the step below is shown and
            // normal advancing resumes.
            goBack();
        // Otherwise, finish as usual
        } else {
            super.onNextStepRequested(step);
        }
    }

    @Override
    public boolean canGoForward() {
        // Returns false during a review, whatever position the linear list is at.
        return mCurrentReviewStep == null && super.canGoForward();
    }

    @Override
    protected void goBack() {
        // Cleared first so that any later getNextStep call resumes the linear order.
        mCurrentReviewStep = null;
        super.goBack();
    }

    @Nullable
    private Step getReviewStepByTag(@NonNull String tag) {
        Step matchingStep = null;
        for (Step review : mReviewSteps) {
            if (TextUtils.equals(tag, review.getTag())) {
                matchingStep = review;
                break;
            }
        }
        return matchingStep;
    }

    private class ReviewEventHandler {

        @Subscribe
        public final void onNotifyReviewStep(FlowEvents.ReviewStepRequested event) {
            onReviewStep(event.getTag());
        }
    }
}
