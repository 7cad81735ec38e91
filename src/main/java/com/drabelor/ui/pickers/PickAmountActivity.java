/*
 * Runs a full-screen amount picker and returns the chosen amount to the caller as an activity
 * result. On first creation it reads the title, header texts, starting amount, bounds and amount
 * type from the launching intent and pushes them into the PickAmountFragment looked up by id after
 * setContentView inflates the layout. It listens on the shared event bus only between onResume and
 * onPause. An AmountSelected event ends the screen with RESULT_OK, and an AmountError event shows
 * its error through a zapper.
 */
package com.drabelor.ui.pickers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.event.BusProvider;
import com.drabelor.event.PickAmountEvents;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.util.SFAmount;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

public class PickAmountActivity extends SecureBaseFragmentActivity {

    /**
     * Optional header extras; when present, the title also becomes the activity title even though
     * the action bar is hidden below.
     */
    public static final String EXTRA_TITLE = "com.drabelor.extra.TITLE";
    public static final String EXTRA_HEADER_PRIMARY = "com.drabelor.extra.HEADER_PRIMARY";
    public static final String EXTRA_HEADER_SECONDARY =
            "com.drabelor.extra.HEADER_SECONDARY";

    /**
     * EXTRA_AMOUNT is read as the starting amount and is also the key under which the result
     * amount is returned.
     */
    public static final String EXTRA_AMOUNT = "com.drabelor.ui.extra.AMOUNT";
    public static final String EXTRA_AMOUNT_TYPE = "com.drabelor.ui.extra.AMOUNT_TYPE";
    public static final String EXTRA_MINIMUM_AMOUNT = "com.drabelor.extra.MIN_AMOUNT";
    public static final String EXTRA_MAXIMUM_AMOUNT = "com.drabelor.extra.MAX_AMOUNT";

    private PickAmountFragment mPickAmountFragment;

    /**
     * Shows the messages carried by AmountError events; built once in onCreate from the zap_error
     * layout.
     */
    private Zapper mErrorZapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String title = null;
        String primaryHeaderText = null;
        String secondaryHeaderText = null;

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_TITLE)) {
            title = intent.getStringExtra(EXTRA_TITLE);
            setTitle(title);
        }

        if (intent.hasExtra(EXTRA_HEADER_PRIMARY)) {
            primaryHeaderText = intent.getStringExtra(EXTRA_HEADER_PRIMARY);
        }

        if (intent.hasExtra(EXTRA_HEADER_SECONDARY)) {
            secondaryHeaderText = intent.getStringExtra(EXTRA_HEADER_SECONDARY);
        }

        setContentView(R.layout.pick_amount_activity);

        // The action bar is hidden, so the layout's own header views replace it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        TextView primaryHeader = (TextView)findViewById(R.id.primary_header);
        // When the extra is absent the text is null, which a TextView shows as empty.
        primaryHeader.setText(primaryHeaderText);

        TextView secondaryHeader = (TextView)findViewById(R.id.secondary_header);
        // A missing or empty secondary header is removed from layout with GONE rather than left as
        // a blank line.
        if (TextUtils.isEmpty(secondaryHeaderText)) {
            secondaryHeader.setVisibility(View.GONE);
        } else {
            secondaryHeader.setText(secondaryHeaderText);
            secondaryHeader.setVisibility(View.VISIBLE);
        }

        mErrorZapper = new Zapper.Builder(this, R.layout.zap_error).build();

        // Runs after setContentView because the fragment is found by id in the inflated layout.
        instantiateFragments(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with the unregister in onPause, so bus events reach this activity
        // only while it is in the foreground.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onAmountSelected(final PickAmountEvents.AmountSelected event) {

        // The result carries only the amount under EXTRA_AMOUNT; the bounds and type are not
        // echoed back.
        Intent data = new Intent();
        data.putExtra(EXTRA_AMOUNT, event.getAmount());
        setResult(RESULT_OK, data);

        finish();
    }

    @Subscribe
    public void onAmountError(final PickAmountEvents.AmountError event) {
        mErrorZapper.zap(event.getError());
    }

    private void instantiateFragments(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();

        if (savedInstanceState == null) {
            // Only read the values from the intent when the activity has just been created.
            // Otherwise the fragment is looked up from the saved state.

            // Set the amounts and amount type from the intent extras
            SFAmount amount = getIntent().getParcelableExtra(EXTRA_AMOUNT);
            SFAmount minAmount = getIntent().getParcelableExtra(EXTRA_MINIMUM_AMOUNT);
            SFAmount maxAmount = getIntent().getParcelableExtra(EXTRA_MAXIMUM_AMOUNT);
            PickAmountFragment.AmountType amountType =
                    (PickAmountFragment.AmountType)getIntent().
                            getSerializableExtra(EXTRA_AMOUNT_TYPE);

            // The setters write straight into the fragment's views, so this relies on the
            // fragment's view already existing; an absent amount or type extra gives null, which
            // setAmount and setAmountType ignore.
            mPickAmountFragment = (PickAmountFragment)fm.findFragmentById(R.id.pick_amount_fragment);
            mPickAmountFragment.setAmount(amount);
            mPickAmountFragment.setMinAmount(minAmount);
            mPickAmountFragment.setMaxAmount(maxAmount);
            mPickAmountFragment.setAmountType(amountType);

            // The label shown under the amount is the 'done' button text.
            mPickAmountFragment.setLabel(getString(R.string.btn_text_done));

        } else {
            // On recreation the fragment restores amount, bounds, type and label from its own
            // saved state, so the intent values are not applied again.
            mPickAmountFragment = (PickAmountFragment) fm.findFragmentById(
                    R.id.pick_amount_fragment);
        }
    }
}
