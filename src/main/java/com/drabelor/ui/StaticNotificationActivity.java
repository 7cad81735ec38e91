/*
 * Shows one SFStaticNotification passed in the intent, with its subject as the title and its HTML
 * body in a WebView. Every link tap is intercepted. Links to INTERNAL_HOSTS are rewritten to the
 * simple scheme and sent to DispatcherActivity if it accepts them; all other links open in the
 * external browser. The dismiss button passes the notification to
 * StaticNotificationManagerIntentService with the dismiss action and then finishes.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.drabelor.R;
import com.drabelor.data.SFStaticNotification;
import com.drabelor.service.StaticNotificationManagerIntentService;
import com.drabelor.util.ActivityUtils;
import com.segment.analytics.Analytics;

import java.util.Arrays;

public class StaticNotificationActivity extends SecureBaseFragmentActivity {

    public static final String EXTRA_NOTIFICATION = "NOTIFICATION";

    /**
     * Matched exactly against the parsed host with List.contains, so other subdomains do not
     * match.
     */
    public static final String[] INTERNAL_HOSTS = { "bank.example", "www.bank.example" };

    private SFStaticNotification mStaticNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.with(this).screen("", "StaticNotification");

        setContentView(R.layout.static_notification_activity);
        setSupportActionBar(R.id.toolbar);

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(mWebViewClient);

        Button dismissButton = (Button) findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(mOnClickListener);

        // The launching intent must carry this extra, because the subject and body are read from
        // it straight away.
        mStaticNotification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);

        setTitle(mStaticNotification.getSubject());
        // Newlines become spaces before the body is loaded as UTF-8 HTML.
        webView.loadData(mStaticNotification.getBody().replaceAll("\\n", " "),
            "text/html; charset=UTF-8", null);
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            boolean handled = false;

            if (Arrays.asList(INTERNAL_HOSTS).contains(uri.getHost())) {
                // If the host matches one of our retail hosts, transform the URI so that it's a
                // "simple://" deep-link scheme instead of an "http(s)://" scheme
                Uri simpleUri = uri.buildUpon()
                    .scheme("simple")
                    .authority("bank.example")
                    .build();

                // Check if uri can be handled internally
                if (DispatcherActivity.shouldOpenUriInternally(simpleUri)) {
                    Intent intent = new Intent(StaticNotificationActivity.this,
                        DispatcherActivity.class);
                    intent.setData(simpleUri);
                    startActivity(intent);
                    handled = true;
                }
            }

            // Reached for external hosts and for internal links that DispatcherActivity declines.
            if (!handled) {
                ActivityUtils.startBrowser(StaticNotificationActivity.this, uri);
            }

            // Always true, so the WebView itself never navigates away from the notification.
            return true;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(StaticNotificationActivity.this,
                StaticNotificationManagerIntentService.class);
            intent.setAction("com.drabelor.action.DISMISS_NOTIFICATION");
            intent.putExtra("com.drabelor.extra.NOTIFICATION",
                mStaticNotification);
            // The service receives the whole notification object; the screen closes right after
            // without waiting for a result.
            startService(intent);

            finish();
        }
    };

}
