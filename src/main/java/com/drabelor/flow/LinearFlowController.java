/*
 * Runs steps in the order they were added with addStep, which is allowed only before the flow
 * starts. The next step is found by locating the current step in the list and taking the one after
 * it. The list is saved and restored with instance state.
 */
package com.drabelor.flow;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;

import java.util.ArrayList;
import java.util.List;

public class LinearFlowController extends FlowController {

    private static final String KEY_STEP_LIST = "step-list";

    private List<Step> mSteps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mSteps = new ArrayList<>();
        } else {
            mSteps = savedInstanceState.getParcelableArrayList(KEY_STEP_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(KEY_STEP_LIST, new ArrayList<>(mSteps));
    }

    @Override
    protected int getFragmentContainer() {
        return R.id.fragment_container;
    }

    @Override
    protected Step getNextStep() {
        // indexOf uses Step.equals, which ignores fragment args. With an empty stack,
        // getCurrentStep is null, indexOf gives -1 and the first step (index 0) is returned. With
        // no steps added, get(0) throws IndexOutOfBoundsException.
        return mSteps.get(mSteps.indexOf(getCurrentStep()) + 1);
    }

    @Override
    public boolean canGoForward() {
        // Example: with three steps and the second on top, 1 < 2 gives true; with the third on
        // top, 2 < 2 gives false.
        return mSteps.indexOf(getCurrentStep()) < mSteps.size() - 1;
    }

    public LinearFlowController addStep(@NonNull Step step) {
        if (getCurrentStep() != null) {
            throw new IllegalStateException("Cannot add a step after 'startFlow()'!");
        }
        mSteps.add(step);
        return this;
    }

    protected Step getStepByTag(@NonNull String tag) {
        Step matchingStep = null;
        for (Step step : mSteps) {
            if (TextUtils.equals(tag, step.getTag())) {
                matchingStep = step;
                break;
            }
        }
        return matchingStep;
    }
}
