/*
 * Runs the PIN reset for the card passed in EXTRA_CARD. A passphrase screen comes first; when the
 * bus reports the passphrase verified, a PIN screen replaces it. The chosen PIN and the stored
 * passphrase are packed into an SFCardSetPinRequest and sent to CardManagerIntentService. A
 * ResetPinCompletedEvent ends the activity with RESULT_OK. The result starts as RESULT_CANCELED,
 * so any other exit reports a cancel, and onPause finishes the activity, so leaving the screen
 * ends the flow.
 */
package com.drabelor.ui.card;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.drabelor.R;
import com.drabelor.data.SFCard;
import com.drabelor.data.SFCardSetPinRequest;
import com.drabelor.event.BusProvider;
import com.drabelor.event.CardEvents;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.event.UserEvents;
import com.drabelor.service.CardManagerIntentService;
import com.drabelor.ui.PassphraseFragment;
import com.drabelor.ui.SafeToSpendWizardActivity;
import com.squareup.otto.Subscribe;

public class ResetPinWizardActivity extends SafeToSpendWizardActivity {

    public static final String EXTRA_CARD = "card";

    private static final String PASSPHRASE_TAG = "PASSPHRASE_TAG";
    private static final String PIN_TAG = "PIN_TAG";

    private SFCard mCard;
    private String mPassphrase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCard = getIntent().getParcelableExtra(EXTRA_CARD);
        if (mCard == null) {
            // A missing card extra stops creation at once, before any fragment is added.
            throw new IllegalArgumentException("Missing required Intent extras!");
        }

        setResult(RESULT_CANCELED);
        setToolbarEnabled(false);
        setSafeToSpendEnabled(false);

        Fragment fragment = PassphraseFragment.newInstance();
        addFragment(fragment, PASSPHRASE_TAG);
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
        finish();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        // While the PIN screen is current, that fragment gets the back press first and consumes it
        // by returning true. The cast relies on PIN_TAG being used only for CardPinFragment.
        if (fragment == null || !PIN_TAG.equals(fragment.getTag()) || !((CardPinFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onPassphraseVerified(UserEvents.UserVerifyEvent event) {
        // Kept in memory until a PIN is chosen; onPinSelected puts it into the request.
        mPassphrase = event.getPassphrase();

        hideSoftKeyboard();
        replaceCurrentFragment(CardPinFragment.newInstance(mCard), PIN_TAG, false);
    }

    @Subscribe
    public void onPinSelected(CardEvents.PinSelectedEvent event) {
        SFCardSetPinRequest request = new SFCardSetPinRequest.Builder()
                .setPassphrase(mPassphrase)
                .setPin(event.getPin())
                .build();
        Intent intent = new Intent(this, CardManagerIntentService.class);
        intent.setAction("com.drabelor.action.RESET_PIN");
        intent.putExtra("com.drabelor.extra.CARD_PIN_REQUEST", request);
        startService(intent);
    }

    @Subscribe
    public void onSuccess(CardEvents.ResetPinCompletedEvent event) {
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe
    public void onFragmentItemClicked(FragmentItemClicked event) {
        switch (event.getItemId()) {
            case R.id.retry_button:
                // Retry builds a fresh PIN screen and reuses the stored passphrase, so the user is
                // not asked for it again.
                replaceCurrentFragment(CardPinFragment.newInstance(mCard), PIN_TAG, false);
                break;
        }
    }
}
