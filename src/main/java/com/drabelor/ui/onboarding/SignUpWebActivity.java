/*
 * Shows SignUpWebFragment for a newly registered user and waits until that user's account is
 * active. The user id extra is required, and the fragment is restored from saved state or created
 * for that id. On each resume the activity joins the bus and asks UserManagerIntentService for the
 * current user. When a UserAvailableEvent reports an active account state, it opens MainActivity
 * with no back stack. Back presses go to the fragment first.
 */
package com.drabelor.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.drabelor.data.SFUser;
import com.drabelor.event.BusProvider;
import com.drabelor.event.UserEvents;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.ui.MainActivity;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.util.ActivityUtils;
import com.squareup.otto.Subscribe;

public class SignUpWebActivity extends SecureBaseFragmentActivity {

    public static final String EXTRA_USER_ID
            = "com.drabelor.ui.extra.USER_ID";
    private static final String EXTRA_FRAGMENT_STATE = "SIGN_UP_STATE";

    private SignUpWebFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        // Both a null and an empty extra fail here, before any fragment is created.
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("Missing required user id extra!");
        }

        FragmentManager fm = getSupportFragmentManager();
        // Reuses the fragment reference saved in onSaveInstanceState, so it is not rebuilt after
        // recreation.
        if (savedInstanceState!=null) {
            mFragment = (SignUpWebFragment) fm.getFragment(savedInstanceState, EXTRA_FRAGMENT_STATE);
        }

        // Instantiate the sign up web fragment
        if (mFragment==null) {
            mFragment = SignUpWebFragment.newInstance(userId);
        }

        // Insert fragment if not already added
        if (!mFragment.isAdded()) {
            FragmentTransaction txn = fm.beginTransaction();
            txn.replace(android.R.id.content, mFragment);
            txn.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before refresh() means this activity is subscribed when the service's answer
        // is posted.
        BusProvider.register(this);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, EXTRA_FRAGMENT_STATE, mFragment);
    }

    @Override
    public void onBackPressed() {
        // The fragment handles Back first. Only when goBack returns false does the activity's
        // default Back run.
        if (!mFragment.goBack()) {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onUserAvailable(UserEvents.UserAvailableEvent event) {
        int state = event.getUser().getAccountState();
        // If the state is not active, nothing happens. The user stays here until a later refresh
        // reports an active account.
        if (SFUser.AccountState.isActive(state)) {
            // Continue on to main
            ActivityUtils.startWithNoBackstack(this, MainActivity.class);
        }
    }

    /**
     * Runs on every resume, so returning to this screen checks the account state again.
     */
    private void refresh() {
        // Request the current user; onUserAvailable continues once the account is active

        final Intent intent = new Intent(this, UserManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_USER");
        startService(intent);
    }
}
