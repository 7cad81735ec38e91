package com.drabelor.ui.goals;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;

/***
 * Activity hosting the Goals List fragment.
 */
public class GoalsListActivity extends SecureBaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_to_spend_fragment_container);
        setSupportActionBar(R.id.toolbar);

        FragmentManager fm = getSupportFragmentManager();
        // Add the fragment only on a fresh start. After recreation the FragmentManager restores
        // the existing one.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(R.id.fragment_container, GoalsListFragment.newInstance())
                    .commit();
        }
    }
}
