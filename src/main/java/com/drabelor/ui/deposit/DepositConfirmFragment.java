/*
 * Confirms a pending check deposit: it takes the deposit and its limits from bus events, shows the
 * amount and both check thumbnails, lets the user change the amount in a picker screen, and starts
 * an upload service on submit. Thumbnails are decoded on a cached thread pool and then posted to a
 * main-looper handler. An upload-completed event runs the front indicator animation, whose end
 * starts the back one, whose end posts a 350 ms delayed move to the success screen. Upload errors
 * show a dialog and count attempts, and the count survives recreation through saved state. Bus
 * events reach this fragment only between onResume and onPause.
 */
package com.drabelor.ui.deposit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.animation.FadeInAnimation;
import com.drabelor.app.CallSupportDialogFragment;
import com.drabelor.app.DepositErrorDialogFragment;
import com.drabelor.data.SFCheckDeposit;
import com.drabelor.data.SFDepositVelocity;
import com.drabelor.event.BusProvider;
import com.drabelor.event.DepositEvents;
import com.drabelor.service.DepositManagerIntentService;
import com.drabelor.ui.pickers.PickAmountActivity;
import com.drabelor.util.LocationUtils;
import com.drabelor.util.SFAmount;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the check images, the user can accept or edit the check deposit amount.
 * <br /><br />
 * This fragment also starts the upload of the check.
 */
public class DepositConfirmFragment extends Fragment {

    /**
     * Key under which mDepositAttempts is saved and restored across recreation.
     */
    private static final String PARAM_DEPOSIT_ATTEMPTS =
            "com.drabelor.extra.DEPOSIT_ATTEMPTS";

    /**
     * Number of error dialogs shown before the support dialog takes their place; see showError.
     */
    private static final int MAX_DEPOSIT_ATTEMPTS = 4;

    /**
     * Request code matched in onActivityResult.
     */
    private static final int PICK_AMOUNT = 0;

    private TextView mAmountView;
    private ImageView mCheckFront;
    private ImageView mCheckBack;
    private Button mSubmitButton;
    private ProgressBar mLoadingView;

    /**
     * Set only by setDeposit, and only to non-null values; the thumbnail runnables and onSuccess
     * read it, so they rely on a deposit having arrived first.
     */
    private SFCheckDeposit mDeposit;
    /**
     * May stay null, in which case the amount picker falls back to
     * SFCheckDeposit.MAX_DEPOSIT_AMOUNT as its upper bound.
     */
    private SFDepositVelocity mDepositVelocity;

    /**
     * Runs the two thumbnail runnables off the main thread; a cached pool lets the front and back
     * load at the same time.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
    /**
     * Counts error dialogs shown; reset to 0 once the support dialog appears.
     */
    private int mDepositAttempts = 0;
    /**
     * Main-looper handler behind both runOnUiThread helpers; onDestroy clears every pending post
     * on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static DepositConfirmFragment newInstance() {
        return new DepositConfirmFragment();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both the amount view and the submit button, told apart by view
            // id.
            switch (v.getId()) {
                case R.id.amount:
                    // The lower bound is always the fixed minimum; the upper bound is the
                    // velocity's per-check maximum when known, else the fixed maximum.
                    SFAmount minAmount = SFCheckDeposit.MIN_DEPOSIT_AMOUNT;
                    SFAmount maxAmount = SFCheckDeposit.MAX_DEPOSIT_AMOUNT;
                    if (mDepositVelocity != null) {
                        maxAmount = mDepositVelocity.getMaxAmountPerCheck();
                    }

                    Intent intent = new Intent(getActivity(), PickAmountActivity.class);
                    intent.putExtra("com.drabelor.extra.MIN_AMOUNT", minAmount);
                    intent.putExtra("com.drabelor.extra.MAX_AMOUNT", maxAmount);
                    // The current amount preselects the picker; the reply comes back to
                    // onPickAmountResult under this same key.
                    intent.putExtra("com.drabelor.ui.extra.AMOUNT", mDeposit.getAmount());
                    intent.putExtra("com.drabelor.extra.HEADER_PRIMARY",
                            getString(R.string.payment_amount_header_check));
                    intent.putExtra("com.drabelor.extra.HEADER_SECONDARY",
                            getString(R.string.rdc_amount_limit, maxAmount));
                    startActivityForResult(intent, PICK_AMOUNT);
                    break;
                case R.id.submit_button:
                    // Call the deposit manager service so the check is uploaded.
                    setLoading(true);
                    Intent uploadDeposit = new Intent(getActivity(),
                            DepositManagerIntentService.class);
                    // The service gets only the action; no deposit data travels in the intent.
                    uploadDeposit.setAction("com.drabelor.action.UPLOAD_DEPOSIT");
                    getActivity().startService(uploadDeposit);
                    break;
            }
        }
    };

    /**
     * Decodes the front thumbnail on a pool thread, then posts the image to the main thread, since
     * views may only be touched there.
     */
    private Runnable mSetFrontThumbnail = new Runnable() {
        @Override
        public void run() {
            final Bitmap front = mDeposit.getCheckFrontThumbnail();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCheckFront.setImageBitmap(front);
                    // The fade runs only when the view isn't already visible.
                    if (mCheckFront.getVisibility() != View.VISIBLE) {
                        mCheckFront.startAnimation(new FadeInAnimation(mCheckFront));
                    }
                }
            });
        }
    };

    /**
     * Same two-step load as the front, for the rear image.
     */
    private Runnable mSetBackThumbnail = new Runnable() {
        @Override
        public void run() {
            final Bitmap rear = mDeposit.getCheckRearThumbnail();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCheckBack.setImageBitmap(rear);
                    if (mCheckBack.getVisibility() != View.VISIBLE) {
                        mCheckBack.startAnimation(new FadeInAnimation(mCheckBack));
                    }
                }
            });
        }
    };

    private View mCheckFrontIndicator;
    private Animation mCheckFrontIndicatorAnimation;
    /**
     * The front indicator becomes visible when its pop-in starts, and the end of that pop-in
     * starts the back indicator, chaining the two.
     */
    private Animation.AnimationListener mCheckFrontIndicatorListener =
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mCheckFrontIndicator.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCheckBackIndicator.startAnimation(mCheckBackIndicatorAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

    private View mCheckBackIndicator;
    private Animation mCheckBackIndicatorAnimation;
    /**
     * The end of the back indicator's pop-in is the last step of the chain begun in
     * onUploadCompleted.
     */
    private Animation.AnimationListener mCheckBackIndicatorListener =
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mCheckBackIndicator.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posted through mHandler with a 350 ms delay, so onDestroy's
                    // removeCallbacksAndMessages can cancel it before it runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess();
                        }
                    }, 350);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        
        final View v = inflater.inflate(R.layout.deposit_confirm_fragment, container, false);

        mAmountView = (TextView) v.findViewById(R.id.amount);
        mAmountView.setOnClickListener(mOnClickListener);

        // Both indicators are animated later by onUploadCompleted and the front listener.
        mCheckFrontIndicator = v.findViewById(R.id.check_front_indicator);
        mCheckBackIndicator = v.findViewById(R.id.check_back_indicator);

        mCheckFront = (ImageView) v.findViewById(R.id.check_front);
        mCheckBack = (ImageView) v.findViewById(R.id.check_back);
        mSubmitButton = (Button) v.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(mOnClickListener);
        mLoadingView = (ProgressBar) v.findViewById(R.id.loading);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a recreated fragment restores the count; a fresh one starts at 0.
        if (savedInstanceState != null) {
            // Restore the number of deposit attempts.
            mDepositAttempts = savedInstanceState.getInt(PARAM_DEPOSIT_ATTEMPTS);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Load the animations used to show our indicators that the image uploads are completed.
        mCheckFrontIndicatorAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_in);
        // Two separate loads give each indicator its own Animation object, so each listener fires
        // only for its own view.
        mCheckFrontIndicatorAnimation.setAnimationListener(mCheckFrontIndicatorListener);
        mCheckBackIndicatorAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_in);
        mCheckBackIndicatorAnimation.setAnimationListener(mCheckBackIndicatorListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the number of deposit attempts so we might show an 'alternative actions' dialog
        // if the user has tried too many times.
        outState.putInt(PARAM_DEPOSIT_ATTEMPTS, mDepositAttempts);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only PICK_AMOUNT is handled; any other request code is ignored.
        switch (requestCode) {
            case PICK_AMOUNT:
                onPickAmountResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscriptions are live only while resumed.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume.
        BusProvider.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pause before leaving when the screen is rebuilt; the new screen is handed the
        // uploaded deposit and leaves itself.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void onDepositAvailable(DepositEvents.PendingDepositAvailableEvent event) {
        // A null deposit is ignored by setDeposit, which keeps the previous one.
        setDeposit(event.getCheckDeposit());
    }

    @Subscribe
    public void onDepositVelocityAvailable(DepositEvents.VelocityAvailableEvent event) {
        // setDepositVelocity ignores null or unchanged values.
        setDepositVelocity(event.getDepositVelocity());
    }

    /**
     * Only the front animation starts here; the front listener starts the back, and the back's end
     * leads to onSuccess.
     */
    @Subscribe
    public void onUploadCompleted(DepositEvents.UploadCompleted event) {
        // Start the upload animations.
        mCheckFrontIndicator.startAnimation(mCheckFrontIndicatorAnimation);
    }

    @Subscribe
    public void onUploadError(DepositEvents.UploadError event) {
        // Show the user the error and stop loading.
        showError(event.getErrorMessage());
        // Re-enables submit so the user can try again.
        setLoading(false);
    }

    /**
     * Shows the deposit success screen.
     */
    private void onSuccess() {
        // DepositSuccessActivity falls back to a default text when this message is empty.
        Intent intent = new Intent(getActivity(), DepositSuccessActivity.class);
        intent.putExtra(DepositSuccessActivity.EXTRA_MESSAGE, mDeposit.getSuccessMessage());
        startActivity(intent);
        // Finishing the host activity takes the confirm screen off the back stack.
        getActivity().finish();
    }

    /**
     * Sets the deposit in order to update the views with check information.
     */
    private void setDeposit(SFCheckDeposit deposit) {
        // A null deposit changes nothing.
        if (deposit != null) {
            mDeposit = deposit;
            // An already-uploaded deposit goes straight to the success screen without filling any
            // views.
            if (deposit.isUploaded()) {
                onSuccess();
            } else {
                SFAmount amount = deposit.getAmount();
                mAmountView.setText(amount.formatAsCredit(true));
                mAmountView.setContentDescription(amount.getContentDescription());

                // Sample size 2 asks for thumbnails at half width and half height; it is set
                // before both loads are queued.
                deposit.getThumbnailOptions().inSampleSize = 2;
                mThreadPool.execute(mSetFrontThumbnail);
                mThreadPool.execute(mSetBackThumbnail);

                // Location is optional; when none is known, the deposit's coordinates are left
                // unchanged.
                Location location = LocationUtils.getLastKnownLocation(getActivity());
                if (location != null) {
                    mDeposit.setLatitude(location.getLatitude());
                    mDeposit.setLongitude(location.getLongitude());
                }

                // A stored error is shown once, then cleared so a later setDeposit with the same
                // object won't show it again, and the submit button is restored.
                if (deposit.hasErrorMessage()) {
                    showError(deposit.getErrorMessage());
                    deposit.setErrorMessage(null);
                    setLoading(false);
                }
            }
        }
    }

    /**
     * Sets the latest deposit velocity so that we might validate that the user is not going over
     * their deposit limit.
     */
    private void setDepositVelocity(SFDepositVelocity depositVelocity) {
        // Null or equal values leave the current limits in place.
        if (depositVelocity != null && !depositVelocity.equals(mDepositVelocity)) {
            mDepositVelocity = depositVelocity;
        }
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            // Loading state clears the label and disables the button while the progress bar shows;
            // the else branch restores all three.
            mSubmitButton.setText(null);
            mSubmitButton.setEnabled(false);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mSubmitButton.setText(R.string.btn_text_submit);
            mSubmitButton.setEnabled(true);
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an error to the user in a dialog.
     */
    @DebugLog
    private void showError(String message) {
        // With a limit of 4, errors one to four show the error dialog and raise the count to 4;
        // the fifth shows the support dialog and resets it to 0, so the sixth shows the error
        // dialog again.
        if (mDepositAttempts < MAX_DEPOSIT_ATTEMPTS) {
            DepositErrorDialogFragment fragment = DepositErrorDialogFragment.newInstance();
            fragment.setMessage(message);
            fragment.show(getChildFragmentManager(), "ERROR_DIALOG");
            mDepositAttempts++;
        } else {
            CallSupportDialogFragment fragment = CallSupportDialogFragment.newInstance();
            fragment.show(getChildFragmentManager(), "CALL_SUPPORT_DIALOG");
            mDepositAttempts = 0;
        }

        // Clears the deposit's message so setDeposit won't show the same error again.
        if (mDeposit != null) {
            mDeposit.setErrorMessage(null);
        }
    }

    /**
     * Both helpers post to the main-looper handler, so the runnables run on the main thread even
     * when called from pool threads.
     */
    private void runOnUiThread(Runnable r) {
        mHandler.post(r);
    }

    private void runOnUiThread(Runnable r, long delayMillis) {
        mHandler.postDelayed(r, delayMillis);
    }

    private void onPickAmountResult(int resultCode, Intent data) {
        // A cancelled pick, or no deposit yet, leaves the amount alone.
        if (resultCode == Activity.RESULT_OK && mDeposit != null) {
            SFAmount amount = data.getParcelableExtra("com.drabelor.ui.extra.AMOUNT");
            // The new amount is stored on the deposit, and the label and content description are
            // formatted the same way setDeposit does.
            mDeposit.setAmount(amount);

            mAmountView.setText(amount.formatAsCredit(true));
            mAmountView.setContentDescription(amount.getContentDescription());
        }
    }

}
