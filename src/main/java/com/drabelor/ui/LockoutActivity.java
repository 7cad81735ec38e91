package com.drabelor.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drabelor.R;
import com.drabelor.SimpleApplication;
import com.drabelor.data.SFClientSettings;
import com.drabelor.http.BaseApiClient;
import com.drabelor.service.ClientSettingsManagerIntentService;
import com.drabelor.util.SFLog;
import com.crashlytics.android.Crashlytics;
import com.segment.analytics.Analytics;

/**
 * Displays information with a {@link android.webkit.WebView} about locked accounts. This screen
 * is displayed until the client settings no longer report a lock.
 */
public class LockoutActivity extends BaseFragmentActivity {
    private static final String PARAM_LOCKOUT_STATUS = "LOCKOUT_STATUS";

    private static final String SCHEME_MARKET = "market";

    private static final String SCHEME_TEL = "tel";

    /**
     * Every market link opens this fixed listing; the clicked link's own path and query are not
     * used.
     */
    private static final Uri MARKET_URI = Uri.parse(
            "market://details?id=com.drabelor");

    /**
     * Assigned only in onCreate, so later settings updates never replace it. Its lockout URL is
     * both the first page loaded and the base that StrictWebViewClient compares links against.
     */
    private SFClientSettings mLockoutStatus;

    private ProgressBar mProgressView;

    private WebView mWebView;

    private BroadcastReceiver mOnLockoutStatusUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's contents are not read; any broadcast triggers a fresh lock check.
            if (!SimpleApplication.isLocked(LockoutActivity.this)) {
                // The lock is no longer in place. Go back to the launcher activity.
                startActivity(new Intent(LockoutActivity.this, LauncherActivity.class));
                finish();
            }
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.with(this).screen("", "Lockout");
        setContentView(R.layout.webview_fragment);
        mWebView = (WebView) findViewById(R.id.webview);
        mProgressView = (ProgressBar) findViewById(R.id.loading);

        // Setup the WebView
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The WebView sends the same user agent string as the app's API client.
        mWebView.getSettings().setUserAgentString(BaseApiClient.getUserAgent());
        mWebView.setWebViewClient(new StrictWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // This only hides the spinner; nothing shows it again for later page loads.
                if (newProgress == 100) {
                    setLoading(false);
                }
            }
        });

        // First launch: fetch the settings and load the lockout URL, with the spinner shown until
        // progress reaches 100.
        if (savedInstanceState == null) {
            setLoading(true);
            mLockoutStatus = SimpleApplication.getClientSettings(this);
            mWebView.loadUrl(mLockoutStatus.getLockoutUrl());
        } else {
            // On recreation the saved snapshot and WebView history are used, and the page is shown
            // at once instead of reloading.
            mLockoutStatus = savedInstanceState.getParcelable(PARAM_LOCKOUT_STATUS);
            mWebView.restoreState(savedInstanceState);
            setLoading(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(
                "com.drabelor.action.CLIENT_SETTINGS_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mOnLockoutStatusUpdatedReceiver,
                intentFilter);
        // The receiver is registered before the service starts, so a broadcast sent in reply
        // cannot arrive before the receiver exists.
        Intent intent = new Intent(this, ClientSettingsManagerIntentService.class);
        intent.setAction("com.drabelor.action.GET_CLIENT_SETTINGS");
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so lock updates are acted on only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnLockoutStatusUpdatedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(PARAM_LOCKOUT_STATUS, mLockoutStatus);
        // Saves the page history that restoreState in onCreate reads back.
        mWebView.saveState(outState);
    }

    /**
     * Exactly one of the spinner and the WebView is visible at a time.
     */
    private void setLoading(boolean isLoading) {
        mProgressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mWebView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void startMarketActivity() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(MARKET_URI);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
            Toast.makeText(this, R.string.error_google_play_store, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the tel URI filled in and places no call.
     */
    private void startDialerActivity(Uri telUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(telUri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
            Toast.makeText(this, R.string.error_dialer, Toast.LENGTH_LONG).show();
        }
    }

    private class StrictWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the app has dealt with the URL and it must not load
            // it. Only an allowed link on the lockout host sets this to false.
            boolean isHandled = true;
            Uri uri = Uri.parse(url);

            if (SCHEME_MARKET.equals(uri.getScheme())) {
                // Launch the Google Play store intent if the scheme matches "market".
                startMarketActivity();
            } else if (SCHEME_TEL.equals(uri.getScheme())) {
                startDialerActivity(uri);
            } else {
                Uri serverUri = Uri.parse(mLockoutStatus.getLockoutUrl());

                // Only the lockout server's own pages may load in the WebView.
                if (serverUri.getScheme().equals(uri.getScheme())
                        && serverUri.getHost().replaceFirst("^www\\.", "")
                                .equals(uri.getHost().replaceFirst("^www\\.", ""))) {
                    isHandled = false;
                } else {
                    // A blocked link is logged and answered with a short toast, and the current
                    // page stays.
                    SFLog.i(String.format("Failed to handle %s", url));
                    Toast.makeText(LockoutActivity.this, getString(R.string.lockout_url_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

            return isHandled;
        }
    }
}
