package com.drabelor.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewTreeObserver;

import com.drabelor.R;

public class AtmFinderActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.atm_finder);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // In order to access the measured height of the Toolbar, a GlobalLayoutListener must be
        // added to wait for the layout pass.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The layout must declare this fragment with id atm_finder_fragment. Otherwise the
                // lookup returns null and setTopPadding throws.
                AtmFinderFragment atmFinderFragment = (AtmFinderFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.atm_finder_fragment);
                atmFinderFragment.setTopPadding(toolbar.getHeight());

                // Remove the listener in order to avoid computing this padding value on further
                // layout passes.
                toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }
}
