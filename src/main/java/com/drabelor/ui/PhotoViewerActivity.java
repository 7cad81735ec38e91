/*
 * Shows the image at the launching Intent's data URI, with pinch-zoom from PhotoViewAttacher, and
 * offers download and delete actions from the toolbar menu. Picasso loads the image scaled down to
 * the device's largest bitmap size and refreshes the attacher when it finishes; a load error shows
 * a toast and closes the screen. Download hands the URI to the system DownloadManager and disables
 * its menu item until a download-complete broadcast, received only while resumed, enables it
 * again. The result stays RESULT_CANCELED unless delete sets RESULT_DELETED before finishing.
 */
package com.drabelor.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.widget.Zapper;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Displays a photo retrieved by the URI in the launching Intent's data.
 *
 * This activity should be launched for a result; it returns RESULT_DELETED when the user
 * chooses to "delete" the photo.
 */
public class PhotoViewerActivity extends SecureBaseFragmentActivity {
    public static final String EXTRA_TITLE = "com.drabelor.extra.TITLE";
    /**
     * RESULT_FIRST_USER is the first code free for app-defined results, so it can't collide with
     * RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_DELETED = RESULT_FIRST_USER;

    private String mTitle;
    private ImageView mPhotoView;
    private Uri mPhotoUri;
    private PhotoViewAttacher mAttacher;
    private Zapper mZapper;
    private Toolbar mToolbar;
    private MenuItem mDownloadMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mPhotoUri = getIntent().getData();
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        // Falls back to the generic attachment label when no title extra was passed.
        if (mTitle == null) {
            mTitle = getString(R.string.attach_photo_attachment);
        }
        setTitle(mTitle);

        mPhotoView = (ImageView) findViewById(R.id.photo);
        mAttacher = new PhotoViewAttacher(mPhotoView);

        // A missing data URI throws here, after the view and attacher are set up but before any
        // load starts.
        if (mPhotoUri == null) {
            throw new IllegalArgumentException("Failed to include required Intent data!");
        }
        loadUri(mPhotoUri);
        mZapper = new Zapper.Builder(this, R.layout.zap_success).build();

        // Default to a canceled result unless the user deletes the photo
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is active only between onResume and onPause, so a completion while paused
        // is missed and the item stays disabled. Any completed download, not only this photo,
        // enables the item again.
        registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mDownloadReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer, menu);
        mDownloadMenuItem = menu.findItem(R.id.menu_item_download);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_item_download:
                downloadPhoto(mPhotoUri);
                break;
            case R.id.menu_item_delete:
                setResult(RESULT_DELETED);
                finish();
                break;
            default:
                // Items not handled here, such as up navigation, go to the superclass, and its
                // answer is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void loadUri(Uri photoUri) {
        // Both bounds are set to maxSize, centerInside keeps the aspect ratio and onlyScaleDown
        // leaves smaller images as they are. For example, with 4096 a 6000x3000 image becomes
        // 4096x2048, and NO_CACHE keeps it out of Picasso's memory cache.
        int maxSize = CompatibilityUtils.getMaximumBitmapSize(this);

        Picasso.with(this)
            .load(photoUri)
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .resize(maxSize, maxSize).centerInside().onlyScaleDown()
            .into(mPhotoView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // The attacher must recompute its zoom matrix once the loaded drawable is in
                    // place.
                    mAttacher.update();
                }

                @Override
                public void onError() {
                    Toast.makeText(PhotoViewerActivity.this, R.string.error_photo_not_found,
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            });
    }

    private void downloadPhoto(Uri photoUri) {
        // Disabled so the same photo can't be queued twice before a completion broadcast arrives.
        mDownloadMenuItem.setEnabled(false);
        mZapper.zap(R.string.attach_download_started);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(photoUri);
        // Saves to Pictures/<app name>/<name guessed from the URI>, passing null for both the
        // content disposition and the MIME type.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                getString(R.string.app_name) + "/" + URLUtil.guessFileName(photoUri.toString(), null, null));
        request.setTitle(mTitle);
        request.setDescription(getString(R.string.attach_photo_attachment));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Lets the media scanner index the finished file, so it shows up in gallery apps.
        request.allowScanningByMediaScanner();
        dm.enqueue(request);
    }

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDownloadMenuItem.setEnabled(true);
        }
    };
}
