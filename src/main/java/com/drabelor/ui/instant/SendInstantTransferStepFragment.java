/*
 * Final step of an instant transfer: shows sender and receiver faces and names, embeds a
 * PickAmountFragment keypad, and sends the chosen amount to InstantTransferManagerIntentService.
 * The keypad minimum is 100 cents, and its maximum comes from remaining daily and monthly limits
 * that the service delivers on the bus. While the create request runs, a circular reveal brings up
 * mProgress. A TransferFailed event that arrives during that reveal is held in mPendingFailedEvent
 * and replayed when the reveal ends. mUser and mContact are read in onActivityCreated, so they
 * must be set before it runs.
 */
package com.drabelor.ui.instant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFInstantTransferRequest;
import com.drabelor.data.SFInstantVelocityLimits;
import com.drabelor.data.SFUser;
import com.drabelor.event.BusProvider;
import com.drabelor.event.InstantTransferEvents;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.flow.BoundField;
import com.drabelor.graphics.CircleCropTransformation;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.ui.pickers.PickAmountFragment;
import com.drabelor.util.AnimationUtils;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.Zapper;
import com.segment.analytics.Analytics;
import com.squareup.otto.Subscribe;

/**
 * Fragment for sending an instant transfer
 */
public class SendInstantTransferStepFragment extends Fragment {

    /**
     * Saved-state key for the amount last typed, so the keypad can be refilled after recreation.
     */
    private static final String KEY_AMOUNT = "amount";

    /**
     * Reveal durations in milliseconds for showing and hiding the progress overlay.
     */
    private static final int PROGRESS_IN_DURATION = 600;

    private static final int PROGRESS_OUT_DURATION = 400;

    public static final String KEY_USER = "user";

    public static final String KEY_CONTACT = "contact";

    @BoundField(KEY_USER)
    private SFUser mUser;

    @Bind(R.id.sender_face)
    ImageView mSenderFace;

    @BoundField(KEY_CONTACT)
    private SFInstantContact mContact;

    @Bind(R.id.receiver_face)
    ImageView mReceiverFace;

    @Bind(R.id.sender_name)
    TextView mSenderName;

    @Bind(R.id.receiver_name)
    TextView mReceiverName;

    @Bind(R.id.progress)
    View mProgress;

    private PickAmountFragment mPickAmountFragment;

    /**
     * Null until the first RemainingLimitsAvailable event; onResume uses this to choose between
     * requesting limits and reapplying them.
     */
    private SFInstantVelocityLimits mLimits;

    /**
     * Follows the keypad through AmountChanged events and is saved in onSaveInstanceState.
     */
    private SFAmount mAmount;

    private Zapper mErrorZapper;

    /**
     * Kept so onTransferFailed can tell whether the reveal is still running.
     */
    private Animator mProgressInAnimator;

    /**
     * A failure held back while the reveal runs; it is cleared once the failure is handled.
     */
    private InstantTransferEvents.TransferFailed mPendingFailedEvent;

    public static SendInstantTransferStepFragment newInstance() {
        return new SendInstantTransferStepFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The restored amount is pushed into the keypad in onResume.
            mAmount = savedInstanceState.getParcelable(KEY_AMOUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.instant_transfer_create, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.with(this.getActivity()).screen("", "InstantContactTransfer");

        mErrorZapper = new Zapper.Builder(getActivity(), R.layout.zap_error).build();

        // The existing child is looked up first because the child fragment manager restores it
        // after recreation; adding a new one unconditionally would put a second keypad in the
        // container.
        mPickAmountFragment = (PickAmountFragment)getChildFragmentManager()
                .findFragmentById(R.id.keypad_container);
        if (mPickAmountFragment == null) {
            mPickAmountFragment = PickAmountFragment.newInstance();
        }
        if (!mPickAmountFragment.isAdded()) {
            FragmentTransaction tx = getChildFragmentManager().beginTransaction();
            tx.setCustomAnimations(
                    R.anim.dummy, R.anim.dummy,
                    R.anim.dummy, R.anim.dummy);
            tx.add(R.id.keypad_container, mPickAmountFragment);
            tx.commit();
        }

        loadUser();
        loadContact();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.register(this);

        // The keypad is configured on every resume as a debit, with a minimum of 100 cents and the
        // Send label.
        mPickAmountFragment.setAmountType(PickAmountFragment.AmountType.DEBIT);
        mPickAmountFragment.setMinAmount(SFAmount.valueOfCents(100L));
        mPickAmountFragment.setLabel(getString(R.string.btn_text_send));
        if (mAmount != null) {
            mPickAmountFragment.setAmount(mAmount);
        }

        // Limits are requested only once; later resumes reapply the cached values to the keypad.
        if (mLimits == null) {
            Intent intent =
                    new Intent(getActivity(), InstantTransferManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_REMAINING_LIMITS");
            getActivity().startService(intent);
        } else {
            loadLimits();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_AMOUNT, mAmount);
    }

    /***** Event Bus Subscriptions *****/

    @Subscribe
    public void onAmountSelected(PickAmountEvents.AmountSelected event) {
        // The request uses the bound contact's id and the amount carried by the event, not
        // mAmount.
        SFInstantTransferRequest.Builder builder = new SFInstantTransferRequest.Builder();
        builder.setContactId(mContact.getId());
        builder.setAmount(event.getAmount());

        Intent intent = new Intent(getActivity(), InstantTransferManagerIntentService.class);
        intent.setAction("com.drabelor.action.CREATE_TRANSFER");
        intent.putExtra("com.drabelor.extra.TRANSFER_REQUEST", builder.build());
        getActivity().startService(intent);

        showProgress();
    }

    @Subscribe
    public void onAmountChanged(PickAmountEvents.AmountChanged event) {
        mAmount = event.getAmount();
    }

    @Subscribe
    public void onAmountError(PickAmountEvents.AmountError event) {
        mErrorZapper.zap(event.getError());
    }

    @Subscribe
    public void onTransferFailed(InstantTransferEvents.TransferFailed event) {
        // For example, a failure 200 ms into the 600 ms reveal is stored here, and the reveal's
        // end listener passes it back to this method.
        if (mProgressInAnimator != null && mProgressInAnimator.isRunning()) {
            mPendingFailedEvent = event;
        } else {
            // Clearing it first stops the end listener from replaying the same failure.
            mPendingFailedEvent = null;
            mErrorZapper.zap(R.string.instant_error_generic);
            hideProgress();
        }
    }

    @Subscribe
    public void onLimitsAvailable(InstantTransferEvents.RemainingLimitsAvailable event) {
        // The keypad maximum is updated only when the limits change; on the first event mLimits is
        // null, and equals(null) is false, so it always applies.
        if (!event.getLimits().equals(mLimits)) {
            mLimits = event.getLimits();
            loadLimits();
        }
    }

    /***** Helpers *****/

    private void loadUser() {
        FaceHelper faceHelper = FaceHelper.getInstance(getActivity());
        faceHelper.loadUserFace(mUser, 1)
                .fit().centerCrop()
                .transform(CircleCropTransformation.getInstance())
                .placeholder(R.drawable.face_default)
                .into(mSenderFace);
        mSenderName.setText(mUser.getDisplayName());
    }

    private void loadContact() {
        FaceHelper faceHelper = FaceHelper.getInstance(getActivity());
        // The receiver face is looked up by the user id together with the contact id.
        faceHelper.loadContactFace(mUser.getId(), mContact.getId(), 1)
                .fit().centerCrop()
                .transform(CircleCropTransformation.getInstance())
                .placeholder(R.drawable.face_default)
                .into(mReceiverFace);
        mReceiverName.setText(mContact.getName());
    }

    private void loadLimits() {
        // Requires mLimits to be non-null, which both callers ensure; the daily limit is combined
        // with the monthly limit through SFAmount.min.
        mPickAmountFragment.setMaxAmount(mLimits.getDailyLimit().min(mLimits.getMonthlyLimit()));
    }

    private void showProgress() {
        // The radius grows from 0 to the larger side of the view; for a 400 by 300 view it ends at
        // 400.
        mProgressInAnimator = AnimationUtils.createCircularReveal(mProgress,
                ( mProgress.getLeft() + mProgress.getRight() ) / 2,
                ( mProgress.getTop() + mProgress.getBottom() ) / 2,
                0,
                Math.max(mProgress.getWidth(), mProgress.getHeight()));
        mProgressInAnimator.setDuration(PROGRESS_IN_DURATION);
        mProgressInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A failure that arrived while this animation was running is handled
                // now that the animation has finished.
                if (mPendingFailedEvent != null) {
                    onTransferFailed(mPendingFailedEvent);
                }
            }
        });
        // The view is made visible before the reveal starts so the animation is drawn.
        mProgress.setVisibility(View.VISIBLE);
        mProgressInAnimator.start();
    }

    private void hideProgress() {
        // The same reveal runs in reverse, and its end listener sets the view to INVISIBLE, so it
        // keeps its layout space.
        Animator progressOutAnimator = AnimationUtils.createCircularReveal(mProgress,
                ( mProgress.getLeft() + mProgress.getRight() ) / 2,
                ( mProgress.getTop() + mProgress.getBottom() ) / 2,
                Math.max(mProgress.getWidth(), mProgress.getHeight()),
                0);
        progressOutAnimator.setDuration(PROGRESS_OUT_DURATION);
        progressOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgress.setVisibility(View.INVISIBLE);
            }
        });
        progressOutAnimator.start();
    }

    /**
     * Sets the receiver directly as well as through the KEY_CONTACT bound field; it must be called
     * before onActivityCreated for loadContact to use it.
     */
    public void setContact(SFInstantContact contact) {
        mContact = contact;
    }

}
