/*
 * Hosts a SupportArticlesWebFragment under a toolbar and hands it the URI from each intent it
 * receives. onCreate restores the fragment saved by onSaveInstanceState or creates one, passes it
 * the intent's data, and adds it only if it is not already added. onNewIntent forwards later URIs
 * to the same fragment, and Back steps through the web history before leaving the activity.
 */
package com.drabelor.ui.support;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.drabelor.R;
import com.drabelor.ui.SecureBaseFragmentActivity;

public class SupportArticlesActivity extends SecureBaseFragmentActivity {
    private static final String KEY_FRAGMENT = "fragment";

    private SupportArticlesWebFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_fragment_container);
        setSupportActionBar(R.id.toolbar);

        if (savedInstanceState != null) {
            mFragment = (SupportArticlesWebFragment) getSupportFragmentManager().getFragment(savedInstanceState, KEY_FRAGMENT);
        }

        if (mFragment == null) {
            mFragment = new SupportArticlesWebFragment();
        }

        // Called before the fragment is added; while the fragment has no WebView, loadFromUri
        // keeps the URL as the initial address instead of loading it.
        setUrlFromIntent(getIntent());

        if (!mFragment.isAdded()) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(R.id.fragment_container, mFragment);
            tx.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, KEY_FRAGMENT, mFragment);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setUrlFromIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The activity's default Back handling runs only when goBack returns false.
        if (!mFragment.goBack()) {
            super.onBackPressed();
        }
    }

    private void setUrlFromIntent(Intent intent) {
        if (mFragment != null) {
            mFragment.loadFromUri(intent.getData());
        }
    }
}
