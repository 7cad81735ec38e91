/*
 * Hosts a SupportConversationListFragment in the display mode given by the launching intent,
 * falling back to UNARCHIVED when the extra is missing. Only the ARCHIVED mode changes the screen
 * title.
 */
package com.drabelor.ui.support;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;

public class SupportConversationListActivity extends SecureBaseFragmentActivity {
    public static final String EXTRA_DISPLAY = "com.drabelor.ui.extra.DISPLAY";

    private SupportConversationListFragment.Display mDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.safe_to_spend_fragment_container);
        setSupportActionBar(R.id.toolbar);

        // A cast of null gives null, so a missing extra reaches the default below instead of
        // failing.
        mDisplay = (SupportConversationListFragment.Display) getIntent().getSerializableExtra(EXTRA_DISPLAY);
        if (mDisplay == null) {
            mDisplay = SupportConversationListFragment.Display.UNARCHIVED;
        }

        switch (mDisplay) {
            case ARCHIVED:
                setTitle(R.string.label_support_archive);
                break;
            default:
                // no-op
        }

        final FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        // replace runs on every onCreate, including recreation, so the restored fragment in the
        // container is replaced by a new one with the same mode.
        txn.replace(R.id.fragment_container, SupportConversationListFragment.newInstance(mDisplay));
        txn.commit();
    }
}
