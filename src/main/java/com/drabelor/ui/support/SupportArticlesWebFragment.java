package com.drabelor.ui.support;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabelor.R;
import com.drabelor.ui.AbstractWebViewFragment;
import com.drabelor.util.ActivityUtils;
import com.segment.analytics.Analytics;

import java.util.Locale;

public class SupportArticlesWebFragment extends AbstractWebViewFragment {
    /**
     * The help home page, and the prefix that decides which links stay in the WebView.
     */
    private static final String SUPPORT_BASE_URL = "https://www.bank.example/help";
    private static final String PATH_HELP = "/help";

    private static final String SIMPLE_BASE_URL = "https://www.bank.example";

    private static final String SCHEME_SIMPLE = "simple";
    private static final String HOST_SIMPLE = "bank.example";

    private String mInitialUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreateWebView(@NonNull WebView v) {
        v.getSettings().setJavaScriptEnabled(true);
        v.getSettings().setDomStorageEnabled(true);
        v.setWebViewClient(new SupportArticlesWebViewClient());
        v.setWebChromeClient(new InitialProgressWebChromeClient());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads only on a fresh start; with saved state no URL is requested here.
        if (savedInstanceState == null) {
            if (!TextUtils.isEmpty(mInitialUrl)) {
                load(mInitialUrl);
            } else {
                load();
            }
        }

        Analytics.with(getActivity()).screen("", "SupportArticles");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.support_articles, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_item_open_in_browser:
                openCurrentUrlInBrowser();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onRetryClicked() {
        // Hides the error view and shows loading, then reloads the current URL, or the help home
        // when the WebView has none.
        setErrorViewVisibility(false);
        setLoading(true);

        if (getWebView().getUrl() != null) {
            getWebView().loadUrl(getWebView().getUrl());
        } else {
            load();
        }
    }

    public void loadFromUri(@Nullable Uri uri) {
        if (uri == null) {
            return;
        }

        // Each part is lowercased with Locale.US, so the checks ignore case whatever the default
        // locale; any mismatch throws IllegalArgumentException.
        if (!uri.getScheme().toLowerCase(Locale.US).equals(SCHEME_SIMPLE)) {
            throw new IllegalArgumentException("uri scheme must be " + SCHEME_SIMPLE);
        }

        if (!uri.getHost().toLowerCase(Locale.US).equals(HOST_SIMPLE)) {
            throw new IllegalArgumentException("uri host must be " + HOST_SIMPLE);
        }

        if (!uri.getPath().toLowerCase(Locale.US).startsWith(PATH_HELP)) {
            throw new IllegalArgumentException("uri path must begin with " + PATH_HELP);
        }

        String url = SIMPLE_BASE_URL + uri.getPath();

        // Loads at once when the WebView exists; otherwise the URL waits in mInitialUrl for
        // onActivityCreated.
        if (getWebView() != null) {
            load(url);
        } else {
            mInitialUrl = url;
        }
    }

    private void load(String urlString) {
        getWebView().loadUrl(urlString);
    }

    private void load() {
        load(SUPPORT_BASE_URL);
    }

    /**
     * Opens the current page in an external browser, or the help home when the WebView has no URL
     * yet.
     */
    private void openCurrentUrlInBrowser() {
        String url = getWebView().getUrl();
        if (url != null) {
            ActivityUtils.startBrowser(getActivity(), Uri.parse(url));
        } else {
            ActivityUtils.startBrowser(getActivity(), Uri.parse(SUPPORT_BASE_URL));
        }
    }

    private final class SupportArticlesWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error shows the error view; onRetryClicked hides it again.
            setErrorViewVisibility(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final boolean handled;

            Uri uri = Uri.parse(url);

            if (SCHEME_SIMPLE.equals(uri.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

            if (url.startsWith(SUPPORT_BASE_URL)) {
                handled = false;
            } else {
                ActivityUtils.startBrowser(getActivity(), uri);
                handled = true;
            }

            return handled;
        }
    }

    private final class InitialProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // At the first 100 it clears loading and replaces itself, so this client acts only for
            // the first completed page.
            if (newProgress == 100) {
                setLoading(false);
                view.setWebChromeClient(new IncrementalProgressWebChromeClient());
            }
        }
    }

    private final class IncrementalProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Progress is reported on every change, and loading is cleared at each completed page.
            if (newProgress == 100) {
                setLoading(false);
            }

            setProgress(newProgress);
        }
    }
}
