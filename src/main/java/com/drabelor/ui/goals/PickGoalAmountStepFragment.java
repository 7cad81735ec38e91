/*
 * Shows the goal-amount step and hosts a child PickAmountFragment that does the actual input.
 * Header text comes from the arguments, with defaults. mAmount follows the picker's bus events,
 * and a final selection posts StepCompleted and then NextStepRequested. The views are bound in
 * onCreateView before onActivityCreated writes to them. The bus is registered only between
 * onResume and onPause, so amount events reach this step only while it is resumed.
 */
package com.drabelor.ui.goals;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.data.SFGoal;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.flow.BoundField;
import com.drabelor.flow.FlowEvents;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

public class PickGoalAmountStepFragment extends Fragment {

    /**
     * Argument keys read in onActivityCreated: title and button text fall back to the default
     * resources below, and the subtitle falls back to null.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_BUTTON_TEXT = "button-text";
    public static final String KEY_AMOUNT = "amount";
    public static final String ARG_SUBTITLE = "subtitle";

    private static final int DEFAULT_TITLE_RES = R.string.goals_amount;
    private static final int DEFAULT_BUTTON_TEXT_RES = R.string.btn_text_save;

    /**
     * Last amount reported by the picker, kept under the amount key; while it is null, onResume
     * shows zero instead.
     */
    @BoundField(KEY_AMOUNT) private SFAmount mAmount;

    /**
     * Kept across view recreation, so the picker is looked up or created only when this is still
     * null.
     */
    private PickAmountFragment mPickAmountFragment;
    private Zapper mZapper;
    /**
     * Set by the view binder in onCreateView and nulled in onDestroyView, so these fields are only
     * usable between those two calls.
     */
    @Bind(R.id.primary_header) TextView mHeader;
    @Bind(R.id.secondary_header)
    TextView mSubheader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.goal_create_amount_fragment, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(getActivity()).screen("", "GoalCreateAmount");

        String title, subTitle, buttonText;
        Bundle args = getArguments();
        if (args != null) {
            // The default applies when the key is missing or maps to null. The subtitle has no
            // default, so without one the subheader shows empty text.
            title = args.getString(ARG_TITLE, getString(DEFAULT_TITLE_RES));
            subTitle = args.getString(ARG_SUBTITLE);
            buttonText = args.getString(ARG_BUTTON_TEXT, getString(DEFAULT_BUTTON_TEXT_RES));
        } else {
            title = getString(DEFAULT_TITLE_RES);
            subTitle = null;
            buttonText = getString(DEFAULT_BUTTON_TEXT_RES);
        }

        mHeader.setText(title);
        mSubheader.setText(subTitle);

        // The child picker is created only once per instance, or taken back from the child manager
        // after recreation. Its minimum amount and label are set here every time.
        if (mPickAmountFragment == null) {
            // After recreation the child manager restores the earlier picker into this container,
            // so looking it up first avoids creating a second one.
            mPickAmountFragment = (PickAmountFragment) getChildFragmentManager()
                    .findFragmentById(R.id.pick_amount_fragment);
        }
        if (mPickAmountFragment == null) {
            mPickAmountFragment = PickAmountFragment.newInstance();
        }
        mPickAmountFragment.setMinAmount(SFGoal.MIN_GOAL_AMOUNT);
        mPickAmountFragment.setLabel(buttonText);

        // This keeps a reused or restored picker from being added to the container again.
        if (!mPickAmountFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Dummy animations for every transition of the child fragment.
            transaction.setCustomAnimations(R.anim.dummy, R.anim.dummy, R.anim.dummy, R.anim.dummy);
            transaction.add(R.id.pick_amount_fragment, mPickAmountFragment);
            transaction.commit();
        }

        // A new Zapper is built on every onActivityCreated; onAmountError uses it to show picker
        // errors.
        mZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.register(this);

        // Set the amount when the step is shown.
        mPickAmountFragment.setAmountType(PickAmountFragment.AmountType.NEUTRAL);
        // Pushing the stored amount on every resume means that coming back to this step shows the
        // last reported amount instead of resetting to zero.
        if (mAmount != null) {
            mPickAmountFragment.setAmount(mAmount);
        } else {
            mPickAmountFragment.setAmount(SFAmount.getZero());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Subscribe
    public void onAmountChanged(PickAmountEvents.AmountChanged event) {
        // This only records the value, and the step does not advance. Only AmountSelected
        // completes it.
        mAmount = event.getAmount();
    }

    @Subscribe
    public void onAmountSelected(PickAmountEvents.AmountSelected event) {
        mAmount = event.getAmount();
        // mAmount is assigned before either post, so anything reading it while handling
        // StepCompleted gets the selected amount.
        BusProvider.post(new FlowEvents.StepCompleted(this));
        BusProvider.post(new FlowEvents.NextStepRequested());
    }

    @Subscribe
    public void onAmountError(PickAmountEvents.AmountError event) {
        mZapper.zap(event.getError());
    }
}
