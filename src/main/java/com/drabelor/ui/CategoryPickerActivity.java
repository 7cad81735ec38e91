/*
 * Lets the user pick a category and returns it to the caller as an RESULT_OK result. Both
 * fragments come from the layout: a BlinderFragment covers the CategoryPickerFragment while
 * categories are fetched. Once the session is ready, the activity starts
 * TransactionManagerIntentService with the GET_CATEGORIES action. The results come back as Otto
 * bus events, which this activity receives only between onResume and onPause. A non-empty list
 * fills the picker and makes the blinder transition to it. An empty list or a failure puts a
 * message on the blinder, and clicking that message repeats the request.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.drabelor.R;
import com.drabelor.data.SFCategory;
import com.drabelor.event.BusProvider;
import com.drabelor.event.TransactionEvents;
import com.drabelor.service.TransactionManagerIntentService;
import com.drabelor.session.Session;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Handles category selection.
 */
public class CategoryPickerActivity extends SecureBaseFragmentActivity {
    /**
     * This Intent extra stores an {@link SFCategory}. If the Intent receives a result, this
     * will contain the category the user selected from the category list.
     */
    public static final String EXTRA_CATEGORY = "com.drabelor.extra.CATEGORY";

    private BlinderFragment mBlinderFragment;
    private CategoryPickerFragment mCategoryPickerFragment;
    private SFCategory mSelectedCategory;
    /**
     * The blinder calls this only while its message is shown. Switching back to progress first
     * lets the user see the retry happening.
     */
    private OnClickListener mOnBlinderClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mBlinderFragment.showProgress();

            // Try again to get the category list
            Intent oIntent = new Intent(getApplicationContext(), TransactionManagerIntentService.class);
            oIntent.setAction("com.drabelor.action.GET_CATEGORIES");
            startService(oIntent);
        }
    };
    /**
     * Returns the chosen category as the EXTRA_CATEGORY extra and closes the activity.
     */
    private CategoryPickerFragment.OnCategorySelectedListener mOnCategorySelectedListener =
            new CategoryPickerFragment.OnCategorySelectedListener() {
                @Override
                public void onCategorySelected(SFCategory category) {
                    Intent oIntent = new Intent();
                    oIntent.putExtra(EXTRA_CATEGORY, category);
                    setResult(RESULT_OK, oIntent);
                    finish();
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_picker);
        setSupportActionBar(R.id.toolbar);

        // The extra is required because the picker is told which category is selected before any
        // categories arrive.
        if (!getIntent().hasExtra(EXTRA_CATEGORY)) {
            throw new IllegalArgumentException(String.format("Missing required extra %s", EXTRA_CATEGORY));
        }

        mSelectedCategory = getIntent().getParcelableExtra(EXTRA_CATEGORY);

        FragmentManager oFragmentManager = getSupportFragmentManager();

        // Both fragments are looked up by id in this activity's layout and cast to their concrete
        // types.
        mBlinderFragment = (BlinderFragment) oFragmentManager.findFragmentById(R.id.blinder_fragment);
        mBlinderFragment.setOnBlinderClickListener(mOnBlinderClickListener);

        mCategoryPickerFragment = (CategoryPickerFragment) oFragmentManager.findFragmentById(R.id.category_picker_fragment);
        mCategoryPickerFragment.setOnCategorySelectedListener(mOnCategorySelectedListener);
        mCategoryPickerFragment.setSelected(mSelectedCategory);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events posted while paused are
        // not delivered to this activity.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // This runs on every resume. If categories are already loaded, for example after returning
        // to the activity, the picker replaces the blinder right away.
        FragmentManager oFragmentManager = getSupportFragmentManager();

        // Hide the picker until categories are known; if they already are, show the picker
        // instead of the blinder.
        if (!mCategoryPickerFragment.hasCategories()) {
            FragmentTransaction oTransaction = oFragmentManager.beginTransaction();
            oTransaction.hide(mCategoryPickerFragment);
            oTransaction.commit();
        } else {
            FragmentTransaction oTransaction = oFragmentManager.beginTransaction();
            oTransaction.hide(mBlinderFragment);
            oTransaction.show(mCategoryPickerFragment);
            oTransaction.commit();
        }
    }

    @Override
    protected void onSessionReady(Session oSession) {
        // Each call starts a new category request, and its outcome reaches the @Subscribe methods
        // below.
        super.onSessionReady(oSession);

        // Start getting the category data for this Activity. What to show the user next will be
        // handled by the response listeners - onCategoryListRequestCompleted(),
        // onCategoryListRequestFailed(), and onCategoriesAvailable().
        Intent oIntent = new Intent(getApplicationContext(), TransactionManagerIntentService.class);
        oIntent.setAction("com.drabelor.action.GET_CATEGORIES");
        startService(oIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onCategoriesAvailable(TransactionEvents.CategoriesAvailable oResponse) {
        List<SFCategory> categories = oResponse.getCategories();

        // An empty list leaves the blinder showing a message. Clicking it triggers
        // mOnBlinderClickListener to retry.
        if (categories.isEmpty()) {
            // We got back an empty category list
            mBlinderFragment.showMessage(R.string.error_no_results_short);
        } else {
            // The picker is filled before transitionTo, so it already has its items when the
            // blinder reveals it. The original selection is passed again so it can be marked.
            mCategoryPickerFragment.setCategories(categories, mSelectedCategory);
            mBlinderFragment.transitionTo(mCategoryPickerFragment);
        }
    }

    @Subscribe
    public void onCategoryListRequestCompleted(TransactionEvents.CategoryListRequestCompleted oResponse) {
        // No UI changes here; the UI is updated once the category data arrives in
        // onCategoriesAvailable().
    }

    @Subscribe
    public void onCategoryListRequestFailed(TransactionEvents.CategoryListRequestFailed response) {
        // isVisible is false once the blinder is hidden, so a failure that arrives after the
        // picker is shown changes nothing.
        if (mBlinderFragment.isVisible()) {
            mBlinderFragment.showMessage(R.string.error_network_short);
        }
    }
}
