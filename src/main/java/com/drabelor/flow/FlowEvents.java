/*
 * Event payloads posted on the bus to drive a flow controller. Completion and incompletion events
 * carry the fragment concerned, a next-step request carries nothing, and a review request carries
 * a tag that is looked up among the review steps.
 */
package com.drabelor.flow;

import android.support.v4.app.Fragment;

public class FlowEvents {

    /**
     * Serves only as a namespace for the nested event types.
     */
    private FlowEvents() {}

    public static class StepCompleted {
        private final Fragment mFragment;

        public StepCompleted(Fragment fragment) {
            mFragment = fragment;
        }

        public Fragment getFragment() {
            return mFragment;
        }
    }

    public static class StepIncomplete {
        private final Fragment mFragment;

        public StepIncomplete(Fragment fragment) {
            mFragment = fragment;
        }

        public Fragment getFragment() {
            return mFragment;
        }
    }

    public static class NextStepRequested {}

    public static class ReviewStepRequested {
        private final String mTag;

        public ReviewStepRequested(String tag) {
            mTag = tag;
        }

        public String getTag() {
            return mTag;
        }
    }
}
