/*
 * Hosts a LinkedAccountNameFragment that edits the friendly name of the SFLinkedAccount passed in
 * EXTRA_ACCOUNT, and reports the outcome to the calling activity. onCreate either adds a new
 * fragment or, after recreation, looks up the restored one through the reference that
 * onSaveInstanceState stored under FRAGMENT_TAG. It then attaches the save listener. On save, an
 * empty value shows an error through the Zapper and keeps the screen open. Any other value sets
 * RESULT_OK with EXTRA_NAME when the name changed, or RESULT_CANCELED when it did not, and then
 * finishes.
 */
package com.drabelor.ui.external_accounts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.ui.pickers.PickTextFragment;
import com.drabelor.widget.Zapper;

/**
 * Activity for picking the friendly name for a linked account.
 */
public class PickLinkedAccountNameActivity extends SecureBaseFragmentActivity {

    /**
     * Name
     */
    public static final String EXTRA_NAME = "name";
    
    /**
     * Account
     */
    public static final String EXTRA_ACCOUNT = "account";

    /**
     * Bundle key for the fragment reference; putFragment in onSaveInstanceState and getFragment in
     * onCreate and onRestoreInstanceState must use the same key.
     */
    private static final String FRAGMENT_TAG = "fragment";
    
    /**
     * The fragment
     */
    private LinkedAccountNameFragment mFragment;
    
    /**
     * The zapper
     */
    private Zapper mZapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if the Activity is being created properly from an Intent...
        SFLinkedAccount account = getIntent().getParcelableExtra(EXTRA_ACCOUNT);
        // Fails before any layout is set, so the screen never opens without an account to rename.
        if (account == null) {
            throw new IllegalArgumentException("Missing required Intent extras!");
        }

        setContentView(R.layout.fragment_container);

        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // from the saved bundle instead of being created and replaced again.
        if (savedInstanceState == null) {
            
            // Create the fragment
            mFragment = LinkedAccountNameFragment.newInstance(account);
            
            // Add the fragment
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.fragment_container, mFragment);
            tx.commit();
        } else {

            // Get the restored fragment
            mFragment =
                    (LinkedAccountNameFragment) getSupportFragmentManager().getFragment(savedInstanceState,
                            FRAGMENT_TAG);
        }
        
        // Add the save listener
        mFragment.setOnSaveListener(mOnSaveListener);
        
        // Setup the zapper
        mZapper = new Zapper.Builder(this, R.layout.zap_error).build();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Re-reads the fragment reference from the same key that onSaveInstanceState wrote.
        super.onRestoreInstanceState(savedInstanceState);
        mFragment =
                (LinkedAccountNameFragment) getSupportFragmentManager().getFragment(savedInstanceState,
                        FRAGMENT_TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a reference to the fragment so the recreated activity can find the same instance
        // by FRAGMENT_TAG.
        getSupportFragmentManager().putFragment(outState, FRAGMENT_TAG, mFragment);
    }
    
    /**
     * Save listener
     */
    private PickTextFragment.OnSaveListener mOnSaveListener = new PickTextFragment.OnSaveListener() {

        @Override
        public void onSave(CharSequence value) {
            // A null or zero-length value shows an error and leaves the activity open for another
            // try.
            if (TextUtils.isEmpty(value)) {
                mZapper.zap(R.string.linked_account_error_name_empty);
            } else {
                
                // Get the account
                SFLinkedAccount account = getIntent().getParcelableExtra(EXTRA_ACCOUNT);
                // The account is re-read from the intent, which onCreate has checked is non-null.
                // TextUtils.equals compares characters, so a value equal to the current name
                // counts as unchanged. For example, if the name is "Savings", saving "Savings"
                // gives RESULT_CANCELED and saving "Rainy day" gives RESULT_OK with "Rainy day" in
                // EXTRA_NAME.
                boolean modified = !TextUtils.equals(value, account.getName());
                if (modified) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_NAME, value);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED);
                }
                
                // Both result branches close the screen; only the empty-value branch stays open.
                finish();
            }
        }
    };
    
}
