package com.drabelor.ui.goals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;

/**
 * Flow step shown when the goal's amount fits in safe-to-spend: move the whole amount now, or
 * save toward it by an end date.
 */
public class PickGoalSaveItNowStepFragment extends Fragment {

    public static final String KEY_SAVE_IT_NOW = "save-it-now";

    @BoundField(KEY_SAVE_IT_NOW)
    private boolean mSaveItNow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.goal_save_it_now_step_fragment, container, false);
        root.findViewById(R.id.save_it_now_button).setOnClickListener(mOnClickListener);
        root.findViewById(R.id.pick_date_button).setOnClickListener(mOnClickListener);
        return root;
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The bound field is set before StepCompleted, so the flow reads the choice.
            mSaveItNow = v.getId() == R.id.save_it_now_button;
            BusProvider.post(new FlowEvents.StepCompleted(PickGoalSaveItNowStepFragment.this));
            BusProvider.post(new FlowEvents.NextStepRequested());
        }
    };
}
