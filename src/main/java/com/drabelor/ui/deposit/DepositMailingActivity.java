/*
 * Shows mail-in check instructions: it sets the layout and toolbar, fills the header with a fixed
 * label, and adds a menu whose support item opens the customer support actions.
 */
package com.drabelor.ui.deposit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.util.CustomerSupportUtils;

/**
 * Shows the user information regarding mailing in a physical check.
 */
public class DepositMailingActivity extends SecureBaseFragmentActivity {

    /**
     * Set once in onCreate and not changed afterwards.
     */
    private TextView mPrimaryHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rdc_mailing_instructions);
        setSupportActionBar(R.id.toolbar);

        mPrimaryHeader = (TextView) findViewById(R.id.primary_header);
        mPrimaryHeader.setText(R.string.label_rdc_mailing);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.deposit_mailing_instructions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;

        // The support item is handled here; any other item goes to the superclass, and its result
        // is returned.
        switch (item.getItemId()) {
            case R.id.menu_item_support:
                CustomerSupportUtils.showSupportActions(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
