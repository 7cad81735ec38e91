/*
 * Runs an image crop through a CropFragment, set up by CropSettings taken from the intent extras,
 * from saved state or from defaults. When the settings have no source URI, onResume opens an image
 * chooser, and onActivityResult copies the picked URI into the settings. The next onResume then
 * finds or creates the fragment and attaches it. The fragment reports through mCallback, which
 * toggles the loading indicator and the buttons and finishes the activity with a result.
 */
package com.simple.android.cutter;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.simple.android.cutter.crop.CropSettings;

/**
 * Perform some simple image manipulation.
 *
 * If no source image is given, the user is asked to pick one.
 *
 * == Return Codes ==
 * RESULT_OK - image crop and save complete.
 * RESULT_CANCELED - crop not complete.
 */
public class CropActivity extends Activity {
    @SuppressWarnings("unused")
    private static final String LOGTAG = "CropActivity";

    /**
     * Bundle key under which the current settings, including a picked source URI, survive activity
     * recreation.
     */
    private static final String STATE_CROP_SETTINGS = "STATE_CROP_SETTINGS";

    private CropSettings mCropSettings;
    private CropFragment mCropFragment;
    private View mLoadingIndicator;
    private View mSaveButton;
    private View mCancelButton;
    private View mFlipButton;

    /**
     * Request code for the chooser, checked in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;

    /**
     * Attached to the fragment on every onResume; a load or save failure shows a toast and
     * finishes with the RESULT_CANCELED set in onCreate.
     */
    private CropCallback mCallback = new CropCallback() {
        @Override
        public void onImageLoadStart() {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onImageLoadFailed() {
            Toast.makeText(CropActivity.this, R.string.cannot_load_image,
                    Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onImageLoadDone() {
            mLoadingIndicator.setVisibility(View.GONE);
            // Flip and save are enabled only once an image has loaded; onResume disables them
            // while no source is set.
            mFlipButton.setEnabled(true);
            mSaveButton.setEnabled(true);
        }

        @Override
        public void onImageSaveStart() {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onImageSaveFailed() {
            Toast.makeText(CropActivity.this, R.string.cannot_save_image,
                    Toast.LENGTH_LONG).show();
            finish();
        }

        // Returns the output URI, or the source URI when no output URI was given.
        @Override
        public void onImageSaveDone() {
            /* return the URI to the image we just saved */
            setResult(RESULT_OK,
                    new Intent().setData(mCropSettings.getOutputUri() == null ?
                            mCropSettings.getSourceUri() : mCropSettings.getOutputUri()));
            finish();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* process the intent */
        Intent intent = getIntent();

        // Set first so that leaving the activity by any path other than a finished save reports a
        // cancel.
        setResult(RESULT_CANCELED, new Intent());

        // Null here means the intent carried no crop extras.
        mCropSettings = CropSettings.getExtrasFromIntent(intent);
        if (mCropSettings == null) {
            // Without extras the defaults are used, and onResume asks for an image.
            mCropSettings = new CropSettings.Builder().build();
        }

        setContentView(R.layout.crop_activity);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The rotationAnimation window attribute exists only from API level 18.
        if (Build.VERSION.SDK_INT >= 18) {
            setRotationAnimation();
        }

        mLoadingIndicator = findViewById(R.id.loading);

        mCancelButton = findViewById(R.id.btn_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        mSaveButton = findViewById(R.id.btn_done);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back through mCallback's save methods.
                mCropFragment.saveCrop();
            }
        });

        mFlipButton = findViewById(R.id.btn_flip);
        mFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                    mCropFragment.flipImage();
                }
            });

        // Saved settings take priority over the intent's, so a source URI picked before recreation
        // is kept.
        if(savedInstanceState != null) {
            mCropSettings = savedInstanceState.getParcelable(STATE_CROP_SETTINGS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // onActivityResult runs before onResume, so the next onResume sees the new source URI and
        // attaches the fragment.
        if(resultCode == RESULT_OK && requestCode == SELECT_PICTURE) {
            mCropSettings = new CropSettings.Builder(mCropSettings)
                    .setSourceUri(intent.getData()).build();
        }
        else {
            // A chooser that was dismissed or returned no success ends the activity as canceled.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no source the fragment is not created, and the chooser is opened instead.
        if(mCropSettings.getSourceUri() == null) {
            mFlipButton.setEnabled(false);
            mSaveButton.setEnabled(false);
            pickImage();
        }
        else {
            FragmentManager fm = getFragmentManager();

            // After recreation the FragmentManager may already hold the fragment, so it is reused
            // instead of added a second time.
            mCropFragment = (CropFragment) fm.findFragmentById(R.id.fragment);
            if(mCropFragment == null) {
                mCropFragment = CropFragment.newInstance(mCropSettings);
            }

            // Set again on each resume because the fragment may be a restored instance without a
            // callback.
            mCropFragment.setCallback(mCallback);

            /* attach the fragment, if it isn't yet */
            if (!mCropFragment.isAdded()) {
                FragmentTransaction tx = getFragmentManager().beginTransaction();
                tx.add(R.id.fragment, mCropFragment);
                tx.commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the settings that onCreate restores, keeping any picked source URI.
        outState.putParcelable(STATE_CROP_SETTINGS, mCropSettings);
    }

    /** Uses a crossfade rotation animation. */
    @TargetApi(18)
    private void setRotationAnimation() {
        final int ROTATION_ANIMATION_CROSSFADE = 1;

        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.rotationAnimation = ROTATION_ANIMATION_CROSSFADE;
        win.setAttributes(winParams);
    }

    /**
     * Asks for any image type through a chooser; the answer returns to onActivityResult with
     * SELECT_PICTURE.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
                Intent.createChooser(
                        intent, getString(R.string.select_image)),
                            SELECT_PICTURE);
    }
}
