package com.drabelor.ui.instant;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;

/**
 * An activity to pay an instant contact
 * <p/>
 * The contact id is taken from the last path segment of the data URI of the
 * launching intent. If it is missing, the user is told that the contact was
 * not found and the activity finishes.
 */
public class InstantPayActivity extends SecureBaseFragmentActivity {

    /**
     * Key for storing the reference to the {@link #mFragment fragment}
     */
    private static final String KEY_FRAGMENT = "fragment";

    /**
     * The fragment
     */
    private InstantPayFlowController mFragment;

    //// Overridden methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment's contact id comes from the launching intent's data URI, so it is read only
        // when there is no saved state.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_fragment_container);
        setSupportActionBar(R.id.toolbar);
        // Restore the state or else create the fragment from scratch
        if (savedInstanceState == null) {
            // Obtain the contact id from the intent that launched this
            // activity, finish early if the intent is invalid.
            final Uri uri = getIntent().getData();
            if (uri == null) {
                bailOnNoContact();
                return;
            } else {
                // For a URI ending in "/contacts/42", the contact id is "42".
                final String contactId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(contactId)) {
                    // The return skips the fragment setup below, which needs a non-null mFragment.
                    bailOnNoContact();
                    return;
                }
                // Create the fragment with the correct arguments
                mFragment = InstantPayFlowController.newInstance(contactId);
            }
        } else {
            // After recreation the fragment manager has already restored the fragment, so the same
            // instance is looked up rather than built again.
            mFragment = (InstantPayFlowController) getSupportFragmentManager()
                    .getFragment(savedInstanceState, KEY_FRAGMENT);
        }
        // Add the fragment to the activity if not already added
        if (!mFragment.isAdded()) {
            final FragmentTransaction tx = getSupportFragmentManager()
                    .beginTransaction();
            tx.add(R.id.fragment_container, mFragment);
            tx.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the fragment
        getSupportFragmentManager().putFragment(outState, KEY_FRAGMENT,
                mFragment);
    }

    //// Private methods

    /**
     * Warn the user that the contact was not found and finish the activity
     */
    private void bailOnNoContact() {
        Toast.makeText(this, R.string.instant_error_contact_not_found,
                Toast.LENGTH_LONG).show();
        // The toast stays on screen after the activity has finished.
        finish();
    }
}
