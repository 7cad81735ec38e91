/*
 * Shows the app's license notices: text read from a bundled asset file, followed by the Google
 * Play services open-source license text. onCreate hides the license container and shows a
 * progress bar. Each onResume hands mLoadLicenseText to a single background thread, which builds
 * the text and then posts mOnFinished to the UI thread to show it and hide the spinner. The built
 * text is kept in mLicenseText, so later resumes skip the asset read. The copy button puts that
 * same text on the clipboard.
 */
package com.drabelor.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabelor.R;
import com.drabelor.util.SFLog;
import com.drabelor.widget.Zapper;
import com.google.android.gms.common.GooglePlayServicesUtil;

import hugo.weaving.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LegalNoticesActivity extends BaseFragmentActivity {
    private static final String LICENSE_FILE = "legal/licenses.txt";

    /**
     * One worker thread runs loads from repeated resumes one after another, so a later run sees
     * mLicenseText already set and only reposts the UI update.
     */
    private final ExecutorService mThreadPool = Executors.newSingleThreadExecutor();

    private ViewGroup mLicenseView;

    private TextView mLicenseTextView;

    private Button mCopyButton;

    private ProgressBar mLoadingView;

    private Zapper mZapper;

    /**
     * Null or empty means not loaded yet; loadLicenseText reads the asset only in that case, so
     * once set the text is never rebuilt.
     */
    private SpannableString mLicenseText;

    /**
     * Runs on the executor thread; the view update is posted with runOnUiThread because views may
     * only be touched from the main thread.
     */
    private Runnable mLoadLicenseText = new Runnable() {
        @Override
        public void run() {
            loadLicenseText();
            runOnUiThread(mOnFinished);
        }
    };

    /**
     * Runs after every resume, including resumes where the text was already cached.
     */
    private Runnable mOnFinished = new Runnable() {
        @Override
        public void run() {
            mLicenseTextView.setText(mLicenseText);
            mLicenseView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.copy_button: {
                    ClipboardManager cm = (ClipboardManager) getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    // "legal" is only the clip's label; the clip content is the loaded license
                    // text.
                    cm.setPrimaryClip(ClipData.newPlainText("legal", mLicenseText));
                    mZapper.zap(R.string.success_copied_text_to_clipboard);
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout
        setContentView(R.layout.legal);
        setSupportActionBar(R.id.toolbar);

        // Views
        mLicenseView = (ViewGroup) findViewById(R.id.license);
        // The container stays hidden and the spinner visible until mOnFinished swaps them.
        mLicenseView.setVisibility(View.GONE);
        mLicenseTextView = (TextView) findViewById(R.id.license_text);
        mCopyButton = (Button) findViewById(R.id.copy_button);
        mCopyButton.setOnClickListener(mOnClickListener);
        mLoadingView = (ProgressBar) findViewById(R.id.loading);
        mLoadingView.setVisibility(View.VISIBLE);

        // Toast
        mZapper = new Zapper.Builder(this, R.layout.zap_success).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Load the license text on background and use runnable to update it on the UI thread.
        mThreadPool.execute(mLoadLicenseText);
    }

    @DebugLog
    private void loadLicenseText() {
        if (TextUtils.isEmpty(mLicenseText)) {
            // Loads the licenses from the asset directory.
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(LICENSE_FILE)));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so each line gets "\n" back; a final line
                    // without one also ends with "\n".
                    builder.append(line).append("\n");
                }
            } catch (IOException e) {
                // The builder keeps any lines read before the failure, and the Play services text
                // is still appended below.
                SFLog.e("Failed to load license text!", e);
            } finally {
                // reader is null when open() itself threw, so there is nothing to close.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // We're closing, ignore.
                    }
                }
            }
            // Append os license info.
            builder.append(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this));
            // The Play services text follows the asset text directly. Because the result is
            // non-empty even after a failed read, that result is kept and the asset is not read
            // again.
            mLicenseText = new SpannableString(builder.toString());
        }
    }
}
