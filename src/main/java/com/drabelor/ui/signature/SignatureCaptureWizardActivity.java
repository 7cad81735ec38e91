package com.drabelor.ui.signature;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.app.SignOutDialogFragment;
import com.drabelor.event.BusProvider;
import com.drabelor.service.SignatureCaptureIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.MainActivity;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.util.ActivityUtils;
import com.drabelor.util.SFLog;

import hugo.weaving.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A two-step wizard in one activity. The terms fragment comes first, then the signature card
 * fragment. Both share one header and one negative/positive button pair, and what each button does
 * depends on which fragment is visible.
 */
public class SignatureCaptureWizardActivity extends SecureBaseFragmentActivity {

    private static final String TERMS_FRAGMENT_TAG = "SIGNATURE_TERMS";
    private static final String CAPTURE_FRAGMENT_TAG = "SIGNATURE_CAPTURE";
    private static final String DECLINE_DIALOG_TAG = "DECLINE_DIALOG";

    private TextView mHeaderText;
    private Button mNegativeButton;
    private Button mPositiveButton;
    private SignatureTermsFragment mTermsFragment;
    private SignatureCardFragment mCardFragment;

    /**
     * Both buttons go through this one listener. What a click does is decided at click time by
     * onNegativeButtonClick or onPositiveButtonClick, from whichever fragment is visible.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.negative_button:
                    onNegativeButtonClick();
                    break;
                case R.id.positive_button:
                    onPositiveButtonClick();
                    break;
            }
        }
    };

    /**
     * Keeps the header and buttons in step with the card. Clear and Accept are enabled only while
     * there is ink, and the header is enabled only while the card is empty.
     */
    private SignatureCardFragment.OnSignatureChangeListener mOnSignatureChangeListener =
            new SignatureCardFragment.OnSignatureChangeListener() {
        @Override
        public void onClear() {
            mHeaderText.setEnabled(true);
            mPositiveButton.setEnabled(false);
            mNegativeButton.setEnabled(false);
        }

        @Override
        public void onSigningStart() {
            mHeaderText.setEnabled(false);
            mPositiveButton.setEnabled(true);
            mNegativeButton.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signature_capture_wizard);

        // We need to set the duration of the header text animations before
        // we begin interacting with any of the controls.
        mHeaderText = (TextView) findViewById(R.id.header_text);
        // A duration set on the view's animator carries over to later animate() calls, so these
        // 350 ms apply to both the header's entrance and its exit.
        mHeaderText.animate().setDuration(350);

        // Configure the Negative Button control
        mNegativeButton = (Button) findViewById(R.id.negative_button);
        mNegativeButton.setOnClickListener(mOnClickListener);

        // Configure the Positive Button control
        mPositiveButton = (Button) findViewById(R.id.positive_button);
        mPositiveButton.setOnClickListener(mOnClickListener);

        // Must run after the header and buttons are looked up, because it sets their text and
        // enabled state.
        instantiateFragments(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bus holds this activity only between onResume and onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getScreenOrientation() {
        // Signature capture stays in landscape and may flip either way up by the sensor.
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    @Override
    public void onBackPressed() {
        // If the card step was showing, super pops its back-stack entry and the terms fragment
        // returns. The header and buttons are then reset to match the terms step.
        super.onBackPressed();

        // isShown is false while the header is INVISIBLE, as on the terms step, so this runs only
        // when leaving the card step.
        if (mHeaderText.isShown()) {
            // We only need to handle the case when the header text is showing.
            int translation = mHeaderText.getHeight();

            // Make the header text disappear.
            mHeaderText.animate().setInterpolator(new AccelerateInterpolator());
            // This mirrors the entrance. The header fades out while sliding up by its own height,
            // so a 48 px header ends at -48.
            mHeaderText.animate().alpha(0).translationY(-translation);

            // Modify the negative and positive button text and enable them.
            mNegativeButton.setText(R.string.btn_text_decline);
            mNegativeButton.setEnabled(true);

            mPositiveButton.setText(R.string.btn_text_accept);
            mPositiveButton.setEnabled(true);
        }
    }

    /**
     * Creates or reattaches both fragments, and always starts on the terms step.
     */
    private void instantiateFragments(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction txn = fm.beginTransaction();

        // On recreation the fragment manager has already restored both fragments. Adding new ones
        // here would put duplicates in the container, so they are looked up by tag instead.
        if (savedInstanceState == null) {
            // Create the new signature terms and card fragments if this is a
            // new activity without a saved instance.
            mTermsFragment = SignatureTermsFragment.newInstance();
            mCardFragment = SignatureCardFragment.newInstance();

            // Both fragments share one container and only their visibility changes later, so the
            // card keeps its ink while the terms are shown.
            txn.add(R.id.fragment_group, mCardFragment, CAPTURE_FRAGMENT_TAG);
            txn.add(R.id.fragment_group, mTermsFragment, TERMS_FRAGMENT_TAG);
        } else {
            // We have a saved instance, so get the fragments.
            mTermsFragment = (SignatureTermsFragment) fm.findFragmentByTag(TERMS_FRAGMENT_TAG);
            mCardFragment = (SignatureCardFragment) fm.findFragmentByTag(CAPTURE_FRAGMENT_TAG);
        }

        // The listener is a field, not saved state, so it has to be set on every creation,
        // including after a restore.
        mCardFragment.setOnSignatureChangeListener(mOnSignatureChangeListener);

        // This is the initial step, so hide the card fragment and show the
        // signature terms fragment.
        txn.hide(mCardFragment);
        txn.show(mTermsFragment);

        // Save the changes to the transaction.
        txn.commit();

        // Make the layout widgets modifications for the new state.
        mHeaderText.setVisibility(View.INVISIBLE);
        // On the terms step, negative means Decline and positive means Accept, and both are always
        // enabled.
        mNegativeButton.setText(R.string.btn_text_decline);
        mNegativeButton.setEnabled(true);
        mPositiveButton.setText(R.string.btn_text_accept);
        mPositiveButton.setEnabled(true);
    }

    /**
     * Moves from the terms step to the card step. It does nothing if the card is already showing.
     */
    private void transitionToSignatureCardFragment() {
        FragmentManager fm = getSupportFragmentManager();

        if (mCardFragment.isHidden()) {
            // The signature card fragment is currently hidden, go ahead
            // and transition to it.
            FragmentTransaction txn = fm.beginTransaction();

            // Setup the custom animations.
            txn.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

            // Hide the signature terms fragment, show the signature card.
            txn.hide(mTermsFragment);
            // The animation arguments are enter, exit, popEnter, popExit. The last two play when
            // Back pops this entry, sliding the terms back in from the left.
            txn.show(mCardFragment);

            // Make sure that we can go back.
            txn.addToBackStack(null);

            // Commit the changes.
            txn.commit();

            // Get the height of the header text.
            int translation = mHeaderText.getHeight();

            // Setup the header text for the out and in animations.
            mHeaderText.setAlpha(0);
            // The header starts transparent, one header-height above its final spot, and is
            // animated down into place.
            mHeaderText.setTranslationY(-translation);
            mHeaderText.setVisibility(View.VISIBLE);

            // Animate the header text.
            mHeaderText.animate().setInterpolator(new DecelerateInterpolator());
            mHeaderText.animate().alpha(1).translationY(0);

            // Update the negative and positive buttons.
            mNegativeButton.setText(R.string.btn_text_clear);
            mPositiveButton.setText(R.string.btn_text_accept);

            // The card keeps its ink while hidden, so on returning to the card step the buttons
            // must match whether ink is already there.
            if (mCardFragment.isEmpty()) {
                // Enable the header, disable the Clear/Reset button (negative
                // button) and the Accept button (positive button).
                mHeaderText.setEnabled(true);
                mNegativeButton.setEnabled(false);
                mPositiveButton.setEnabled(false);
            } else {
                // Disable the header, Enable the Clear/Reset button (negative
                // button) and the Accept button (positive button).
                mHeaderText.setEnabled(false);
                mNegativeButton.setEnabled(true);
                mPositiveButton.setEnabled(true);
            }
        }
    }

    private void onDeclineTerms() {
        // Declining does not finish the wizard; it opens a sign-out dialog.
        DialogFragment dialog = SignOutDialogFragment.newInstance(R.string.decline_terms_dialog_text);
        dialog.show(getSupportFragmentManager(), DECLINE_DIALOG_TAG);
    }

    private void onAcceptTerms() {
        transitionToSignatureCardFragment();
    }

    private void onClearSignature() {
        mCardFragment.clear();

    }

    @DebugLog
    private void onAcceptSignature() {
        Session session = SessionManager.getSession(this);
        session.getSessionPreferences().setSignature(true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            Bitmap bitmap = mCardFragment.getSignature();
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] data = baos.toByteArray();

            // Construct/start the intent service, and give it the bitmap.
            Intent serviceIntent = new Intent(this, SignatureCaptureIntentService.class);
            serviceIntent.setAction("com.drabelor.action.UPLOAD_SIGNATURE");
            // The PNG bytes travel to the service as an intent extra.
            serviceIntent.putExtra("com.drabelor.extra.SIGNATURE", data);
            startService(serviceIntent);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the catch below only logs.
                baos.close();
            } catch (IOException e) {
                SFLog.w("Failed to close the ByteArrayOutputStream!", e);
            }
        }

        ActivityUtils.startWithNoBackstack(this, MainActivity.class);
    }

    private void onNegativeButtonClick() {
        // The meaning of the button follows the visible fragment. When neither fragment is
        // visible, the click is logged and dropped.
        if (mTermsFragment.isVisible()) {
            // The decline signature terms button was clicked.
            onDeclineTerms();
        } else if (mCardFragment.isVisible()) {
            // The clear signature button was clicked.
            onClearSignature();
        } else {
            SFLog.d("Ignored negative button click!");
        }
    }

    private void onPositiveButtonClick() {
        if (mTermsFragment.isVisible()) {
            // The accept signature terms button was clicked.
            onAcceptTerms();
        } else if (mCardFragment.isVisible()) {
            // The accept signature button was clicked.
            onAcceptSignature();
        } else {
            SFLog.d("Ignored positive button click!");
        }
    }
}
