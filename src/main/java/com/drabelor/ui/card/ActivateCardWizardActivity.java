/*
 * Hosts the card activation wizard as a chain of fragments driven by bus events: a passphrase
 * check first, then the card-detail keypad, then the confirmation screen that sends the request.
 * Each event handler swaps in the next fragment, and mPassphrase holds the passphrase from the
 * first step until the card details arrive. The result stays RESULT_CANCELED unless an
 * ActivateCardCompletedEvent arrives, which sets RESULT_OK. Events are received only while the
 * activity is resumed, and pausing it finishes the whole wizard.
 */
package com.drabelor.ui.card;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.drabelor.R;
import com.drabelor.data.SFCard;
import com.drabelor.data.SFCardActivationRequest;
import com.drabelor.event.BusProvider;
import com.drabelor.event.CardEvents;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.event.UserEvents;
import com.drabelor.ui.MainActivity;
import com.drabelor.ui.PassphraseFragment;
import com.drabelor.ui.SafeToSpendWizardActivity;
import com.drabelor.util.ActivityUtils;
import com.squareup.otto.Subscribe;

/**
 * Parent wizard activity for the card activation flow. This activity
 * inflates the wizard fragments, and listens for card activated responses
 * and finishes if successful.
 */
public class ActivateCardWizardActivity extends SafeToSpendWizardActivity {

    public static final String EXTRA_CARD = "card";
    /**
     * When true, success opens MainActivity with no back stack instead of just finishing.
     */
    public static final String EXTRA_CONTINUE_TO_MAIN_ACTIVITY =
            "com.drabelor.extra.CONTINUE_TO_MAIN_ACTIVITY";

    /**
     * Fragment tags; onBackPressed uses CARD_DETAIL_TAG to find the keypad fragment.
     */
    private static final String PASSPHRASE_TAG = "PASSPHRASE_TAG";
    private static final String CARD_DETAIL_TAG = "CARD_DETAILS_TAG";
    private static final String CONFIRM_TAG = "CONFIRM_TAG";

    /**
     * The passphrase the customer gives to do user verification during the card
     * activation flow.
     */
    private String mPassphrase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up front so that any exit other than a completed activation reports cancellation to
        // the caller.
        setResult(Activity.RESULT_CANCELED);

        final Fragment passphraseFragment = PassphraseFragment.newInstance();
        addFragment(passphraseFragment, PASSPHRASE_TAG);
        setToolbarEnabled(false);
        setSafeToSpendEnabled(false);
    }


    @Override
    protected void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);
    }


    @Override
    protected void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);

        // Leaving the activity ends the flow, so the user restarts from the passphrase step.
        finish();
    }

    @Override
    public void onBackPressed() {
        final Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && CARD_DETAIL_TAG.equals((currentFragment.getTag()))) {
            // The detail fragment first steps back through its own keypad steps, and the activity
            // handles the back press only when that fragment is at its first step.
            if (((ActivateCardDetailFragment) currentFragment).onBackPressed()) {
                // consumed
                return;
            }
        }

        super.onBackPressed();
    }

    @Subscribe
    public void onPassphraseVerified(UserEvents.UserVerifyEvent event) {
        mPassphrase = event.getPassphrase();

        // The card passed in by the caller is used only to label the detail screen with the card
        // holder name.
        final SFCard card = getIntent().getParcelableExtra(EXTRA_CARD);
        replaceCurrentFragment(ActivateCardDetailFragment.newInstance(card),
                CARD_DETAIL_TAG, false);
    }

    @Subscribe
    public void onCardDetailsSelected(CardEvents.CardDetailsSelectedEvent event) {
        // Combines the passphrase stored by onPassphraseVerified with the keypad details; the PIN
        // and expiration come straight from the event.
        final SFCardActivationRequest activation = new SFCardActivationRequest.Builder()
                .setPassphrase(mPassphrase)
                .setIndent(event.getIndent())
                .setExpirationMonth(event.getExpirationMonth())
                .setExpirationYear(event.getExpirationYear())
                .setPin(event.getPin())
                .build();
        replaceCurrentFragment(ActivateCardConfirmFragment.newInstance(activation), CONFIRM_TAG);
    }

    @Subscribe
    public void onActivateSuccess(CardEvents.ActivateCardCompletedEvent event) {
        // Set before either branch so the caller sees success whether the wizard opens
        // MainActivity or finishes.
        setResult(Activity.RESULT_OK);

        if (getIntent().getBooleanExtra(EXTRA_CONTINUE_TO_MAIN_ACTIVITY, false)) {
            // Continue on to the main activity.
            ActivityUtils.startWithNoBackstack(this, MainActivity.class);

        } else {
            // Otherwise just finish.
            finish();
        }
    }

    @Subscribe
    public void onFragmentItemClicked(FragmentItemClicked event) {
        switch (event.getItemId()) {
            case R.id.retry_button:
                // Retry from the confirmation screen is handled by popping the fragment back
                // stack.
                getSupportFragmentManager().popBackStack();
                break;

            default:
                break;
        }
    }
}
