/*
 * Shows one Instant Transfer contact by hosting an InstantContactDetailFragment built from the
 * required "contact" extra. Across recreation, onSaveInstanceState saves the fragment reference
 * and onCreate fetches it back, so the existing instance is reused instead of a second copy being
 * added to the container.
 */
package com.drabelor.ui.instant;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.data.SFInstantContact;
import com.drabelor.ui.SecureBaseFragmentActivity;

/**
 * Activity to show the detail view of an Instant Transfer contact.
 */
public class InstantContactDetailActivity extends SecureBaseFragmentActivity {
    public static final String EXTRA_CONTACT = "contact";
    private static final String KEY_FRAGMENT = "fragment";

    private InstantContactDetailFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SFInstantContact contact = null;

        Bundle extraBundle = getIntent().getExtras();
        if (extraBundle != null) {
            contact = extraBundle.getParcelable(EXTRA_CONTACT);
        }

        // A missing extra, or a bundle without the key, fails fast instead of showing an empty
        // screen.
        if (contact == null) {
            throw new IllegalArgumentException("\"contact\" extra expected by " + getClass().getName());
        }

        setContentView(R.layout.toolbar_fragment_container);
        setSupportActionBar(R.id.toolbar);

        // After recreation the fragment manager has already restored the fragment, so the
        // reference is looked up rather than created.
        if (savedInstanceState != null) {
            mFragment = (InstantContactDetailFragment) getSupportFragmentManager().getFragment(savedInstanceState, KEY_FRAGMENT);
        }
        if (mFragment == null) {
            mFragment = InstantContactDetailFragment.newInstance(contact);
        }
        // A restored fragment is already added, which keeps the add from running twice into
        // fragment_container.
        if (!mFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, mFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the reference under KEY_FRAGMENT for the lookup in onCreate.
        getSupportFragmentManager().putFragment(outState, KEY_FRAGMENT, mFragment);
    }
}
